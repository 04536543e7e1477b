/*
 * Shows a list of command items as a popup over the current screen and reports the chosen command
 * id to a MenuListener. The constructor builds a backdrop ButtonBar, a TableView that this class
 * feeds as its TableSource, and style-specific bars, then fills parallel label and id vectors.
 * show attaches the backdrop to the screen, records the anchor offset and runs layout, which sizes
 * the menu from the row count. dismiss restores focus, clears the backdrop and passes on the item
 * id, or -1 for a cancel. When legacy menus are off, every menu is forced to style 2.
 */
package unnamed;

import java.util.Vector;

/**
 * Popup menu. Styles 0 and 3 add a cancel bar above the list, style 2 adds soft keys, and style 1 is
 * positioned relative to the item that opened it. Style 3 shows two items per row.
 */
public final class PopupMenu extends BaseWidget implements TableSource, KeyHandler, ResultListener
{
    private TableView menuView = null;
    private String errorText = null;
    public MenuListener listener = null;
		/**
		 * Parallel to itemIds: index i in both vectors describes the same item.
		 */
		private Vector itemLabels = null;
    private Vector itemIds = null;
    public boolean rightColumnFocused;    
    /** How the menu marks its pick, as the group chooser sets it (2). */
    public int selectionMode = 0;
    /**
     * Screen-sized layer that hosts the menu; a tap on it reaches handleResult and dismisses with
     * -1.
     */
    private ButtonBar backdrop = new ButtonBar( this );
    private ButtonBar cancelBar = null;
    private SoftKeyBar softKeys = null;
    /**
     * Screen focus captured by show when legacy menus are off and restored by dismiss; with legacy
     * menus it stays null.
     */
    private BasePage savedFocus = null;

    private int cellTextSize = 0;
    private int cellTextStyle = 1;
    /**
     * Vertical screen position of the anchor, computed in show and used by layout to place the
     * menu.
     */
    private int menuOffset = 0;
    private int menuStyle = 0;

    public PopupMenu(String title, MenuListener menuListener, int itemIds[], String alternateLabels[], int menuStyle )
    {
    		int itemCount = 0;

        backdrop.layout = 9;
        backdrop.setAlignment(2);
        backdrop.mode = 2;
        backdrop.addButton( -1, 0 );
        backdrop.addButton( -1, 1 );

        // Replacing the argument here means the rest of the constructor, and layout later, see
        // style 2.
        if( !AppConfig.legacyMenu )
        	menuStyle = 2;

        this.menuStyle = menuStyle;
        listener = menuListener;

        menuView = new TableView(this, this, true);

        if( menuStyle == 2)
        {
        	System.out.println("style options meny style required");
        	menuView.optionsHandler = this;
        }

        menuView.rowOffset = 0;
        menuView.colOffset = -128;
        menuView.flags = 0;
        addChild(menuView);
        if(menuStyle == 0 || menuStyle == 3 )
        {
            cancelBar = new ButtonBar();
            cancelBar.setListener(this );
            cancelBar.mode = 2;
            cancelBar.addButton( 20, 0);
            cancelBar.addButton( 20, 1);
            cancelBar.build();
            addChild(cancelBar);
            cellTextStyle = 1;
        }
        else if( menuStyle == 2 )
        {
        	menuView.setBackground( 0xffffff, (byte) 0xff );
        	
            softKeys = new SoftKeyBar( this );
            softKeys.setLeftCommand(  1011 );
            softKeys.setRightCommand( 1012);
            addChild(softKeys);
            
            cellTextStyle = 1;
        }
        else if(menuStyle == 1)
        {
            setFocus(2);
            preferredHeight = 38 - 12;
        }

        if( itemIds != null )
        	itemCount = itemIds.length;
        
        itemLabels = new Vector(itemCount);
        this.itemIds = new Vector(itemCount);

        for( int i = 0; i < itemCount; i++)
        {
            // A null array, a null entry or an empty label falls back to the localized string for
            // the item id; a given alternateLabels must be at least as long as itemIds.
            if( alternateLabels == null || alternateLabels[i] == null ||
            						alternateLabels[i].length() <= 0)
            	addItem( null, itemIds[i], false);
            else
                addItem( alternateLabels[i], itemIds[i], false);
        }
    }

    /**
     * Appends to both vectors together so they stay aligned, and returns the new index; the
     * constructor passes false, so the view is not invalidated during construction.
     */
    private int addItem( String menuLabel, int menuId, boolean invalidateList)
    {
        if(menuLabel == null)
            menuLabel = LocalStrings.getString(menuId);
        int index = 0;
        itemLabels.addElement(menuLabel);
        itemIds.addElement(new Integer(menuId));
        index = itemLabels.size() - 1;

        if(invalidateList == true && menuView != null)
            menuView.invalidate();
        updateLayout();
        return index;
    }

    public final void layout()
    {
        super.layout();
        
        BasePage screen = DisplayManager.getInstance().screen;
        backdrop.layoutIn( screen.getBounds());        
        Rect backdropBounds = backdrop.getBounds();
        
        int menuWidth = backdropBounds.size.width;
        // Row heights per style are 46 for styles 0 and 3, 42 for style 1 with a fixed width of
        // 227, and 30 for style 2, the same values getRowHeight returns.
        int menuHeight = 42;

        if(menuStyle == 0 || menuStyle == 3)
            menuHeight = 46;
        else if(menuStyle == 1)
            menuWidth = 227;
        else if(menuStyle == 2 )
        {
            menuHeight = 30;
            System.out.println("Height of opions menu is :: "+ menuHeight);
            softKeys.setSize( menuWidth, 49);
        }
        //  menuHeight is the height of a subView
        int listHeight = menuHeight * Math.min( 5, getItemRows());
        // At most five rows are sized. Example: style 0 with 7 items gives 46 * 5 = 230 for the
        // list, plus the cancel bar height, capped at the backdrop height.
        int viewHeight = listHeight;
        
        if( cancelBar != null)
        	viewHeight += cancelBar.getHeight();
        if( softKeys != null)
        	viewHeight += softKeys.getHeight();
        
        viewHeight = Math.min(viewHeight, backdropBounds.size.height );
                
        int x1 = 0;
        int y1 = 0;
        
        // Style 1 sits 12 pixels above the anchor, or is centred and also raised 12 when it would
        // run past the bottom. Other styles sit menuOffset above the bottom, clamped at 0;
        // example: backdrop 320 tall, view 200, offset 0 gives y1 = 120.
        if(menuStyle == 1)
        {
            if( (menuOffset + viewHeight) > backdropBounds.size.height )
                y1 = (backdropBounds.size.height - viewHeight) / 2 - 12;
            else
                y1 = menuOffset - 12;
        }
        else
        {
            y1 = Math.max(0, backdropBounds.size.height - viewHeight - menuOffset);
        }
        
        // Centred horizontally; when the menu is as wide as the backdrop this gives 0.
        x1 = (backdropBounds.size.width - menuWidth) / 2;
        int listTop = 0;
        if( menuStyle == 0 || menuStyle == 3)
        {  	
            cancelBar.setPosition(0, 0);
            cancelBar.setSize( menuWidth, cancelBar.getHeight() );
            listTop = cancelBar.getHeight();
        }
        else if( menuStyle == 2)
        {
        	// The soft keys sit at the bottom of the view, below the list.
        	softKeys.setPosition( 0, viewHeight - softKeys.getHeight() );
        }
        else if(menuStyle == 1)
        {
            // Style 1 adds 6 pixels of height and starts the list 2 pixels down.
            viewHeight += 6;
            listTop = 2;
        }

        setBounds(x1, y1, menuWidth, viewHeight);
        menuView.setBounds(0, listTop, menuWidth, listHeight);
    }

    public final void show(BasePage anchor, int offset)
    {
    	Point anchorPoint;
    	
    	// A null anchor shows nothing. Only style 1 keeps the caller's offset; other styles anchor
    	// at the item's top.
    	if( anchor == null)
            return;
        if(menuStyle != 1)
            offset = 0;
        anchorPoint = new Point(0, offset);
        
        BasePage screen = DisplayManager.getInstance().screen;
        this.menuOffset = screen.pointFromItem(anchorPoint, anchor).y;
        
        // The backdrop is emptied and refilled with this menu before it is added to the screen;
        // layout runs after activation so the bounds reflect the current screen.
        backdrop.clear();
        backdrop.setContent(this);
        screen.addChild(backdrop);
        
        activate();
        if(!AppConfig.legacyMenu)
        {
            savedFocus = screen.focusedChild;
            menuView.reset();
        }
        layout();
        menuView.invalidate();
    }

    public final int getItemRows()
    {
    	// Style 3 puts two items per row, rounding up: 5 items give 2 + 1 = 3 rows.
    	int itemCount = itemLabels.size();
        if(menuStyle == 3 )
            return (itemCount / 2 ) + (itemCount % 2);
        else
            return itemCount;
    }

    public final void dismiss( int itemId)
    {
        // Focus is restored before the listener is called, so the listener runs with the previous
        // screen focus; an itemId of -1 means cancelled.
        DisplayManager.getInstance().screen.setFocusedChild(savedFocus);
        backdrop.clear();
        unsetFocus();
        if(listener != null)
            listener.onEvent( this, itemId );
    }

    public final boolean activate()
    {
        return super.activate();
    }

    public final boolean handleKey(int keyCode, int action)
    {
        boolean keyConsumed = false;
        // Navigation actions 0, 1, 4, 5 and 21 go to the list, with 5 turned into 4; actions 6 to
        // 9 cancel. Any other action is not consumed and triggers no refresh.
        switch( action )
        {
	        case 4:
	        case 5:
	        case 21:
		    case 0:
		    case 1:
		        if(menuView != null)
		        {
		            if(action == 5)
		                action = 4;
		            keyConsumed = menuView.handleKey(keyCode, action);
		        }
		        break;

		    case 6:
		    case 7:
		    case 8:
		    case 9:
		        keyConsumed = true;
		        dismiss( -1 );
		    	break;
        }
        if( keyConsumed )
            refresh();
        return keyConsumed;
    }

    public final void onCellChosen(TableCell cell, TableView list, int row, int col)
    {
        // The chosen cell's command id is the item's id.
        dismiss( cell.commandId);
    }

    public final int getHeaderHeight(TableView list, int section)
    {
        int height = 0;
        // The header gets 20 pixels only when errorText is non-empty.
        if(errorText != null && errorText.length() > 0)
        	height = 20;
        return height;
    }

    public final void handleResult( BasePage button )
    {    
        // Tested in order: the cancel bar, then a button inside a ButtonPairCell (style 3) whose
        // commandId is passed on, then the backdrop, then the soft keys. A button that reaches the
        // second test needs a parent and a grandparent. The left soft key sends action 4 to the
        // list, the same action handleKey forwards, instead of dismissing.
        if(button == cancelBar )
            dismiss( -1 );
        else
        if(button.parent.parent instanceof ButtonPairCell)
            dismiss(((ButtonBar) button).commandId);
        else
        if( button == backdrop )
            dismiss( -1 );
        else
        if( softKeys != null && button == softKeys.leftKey)
        {
        	if( menuView != null)
        	{
        		menuView.handleKey( 0, 4);
        	}
        }
        else
        if( softKeys != null && button == softKeys.rightKey)
        {
        	dismiss( -1 );
        }
    }

    public final int getCellType(TableView list, int row, int col)
    {
        int type = -1;
        // In style 1 the id test on row 0 comes before the last-row test, so a one-item menu whose
        // id is 1056 gets type 88. Style 2 gets -1.
        if(menuStyle == 1)
        {
            if(row == 0 && ((Integer)itemIds.elementAt( row)).intValue() == 1056)
                type = 88;
            else
            if(row == itemLabels.size() - 1)
                type = 7;
            else
                type = 8;
        } else if(menuStyle == 0 || menuStyle == 3)
        {
            type = 21;
        }
        return type;
    }

    public final TableCell createCell(TableView list, int section, int row)
    {
        TableCell cell = null;
        ButtonPairCell pairCell = null;
        
        if(menuStyle == 3)
        {
            // Cells are looked up by identifier for reuse before a new one is built.
            pairCell = (ButtonPairCell) list.findCell( "CenterMenuTableViewCell" );
            if( pairCell == null)
            {
                pairCell = new ButtonPairCell( "CenterMenuTableViewCell", this, this );
            }
            // Row r shows items 2r and 2r + 1; when the count is odd, the row at size / 2 holds
            // only the last item. Example: with 5 items, row 2 shows item 4 alone.
            int i = row * 2;
            if(row == itemLabels.size() / 2)
            {
                pairCell.showPrimary((String)itemLabels.elementAt(i));
                pairCell.setPrimaryCommandId(((Integer)itemIds.elementAt(i)).intValue());
            } else
            {
                pairCell.showPair((String)itemLabels.elementAt( i ), (String)itemLabels.elementAt( i + 1) );
                pairCell.setCommandIds(((Integer)itemIds.elementAt(i)).intValue(), ((Integer)itemIds.elementAt(i + 1)).intValue());
            }
            return pairCell;
        }
        
        cell = list.findCell( "menuItemCell" );
        // Margins, text, icon and border setup run only when a new cell is created; the per-row
        // focus colour, text and command id are applied on every call.
        if(cell == null)
        {
            cell = new TableCell( "menuItemCell" );
            if( AppConfig.roundedCells )
            	cell.setTextMargin( 2 );
            else
            	cell.setTextMargin( 0 );
            cell.setTextSize(cellTextSize);
            cell.setTextStyle( cellTextStyle);
            cell.setIconSize( 8 );
            cell.setWidth( -2 );
            if( menuStyle == 0)
            {
            	cell.focusColor = 24;
            	cell.setBorderStyle(3);
            	cell.setSpacing(2);
            }
            else
            {
            	cell.setBorderStyle( 1 );
                cell.setTextSize( 0 );
                cell.setIconSize( 10 );
            }
        }
        if(menuStyle == 1)
        {
        	cell.setBorderStyle(3);
            if(row == 0 && ((Integer)itemIds.elementAt( row)).intValue() == 1056)
            {
            	cell.focusColor = 89;
            }
            else
            if( row == itemLabels.size() - 1)
            {
            	cell.focusColor = 18;
            }
            else
            {
            	cell.focusColor = 19;
            }
        }
        
        cell.setText( (String)itemLabels.elementAt(row));
        cell.commandId = ((Integer)itemIds.elementAt( row));
        
        return cell;
    }

    public final int getRowHeight(TableView list, int section, int row)
    {
        int height = 0;
        if(menuStyle == 1)
            height = 42;
        else
        if(menuStyle == 0 || menuStyle == 3)
            height = 46;
        else
            height = 30;
        return height;
    }

    public final int getRowCount(TableView list, int section)
    {
        return getItemRows();
    }

    public final boolean hasSectionHeader(TableView table, int sectionRow)
    {
        return false;
    }

    public final int getSectionCount(TableView table)
    {
    	return 1;
    }

    public final String getSectionTitle(TableView table, int sectionRow)
    {
        return errorText;
    }

    public final boolean isCellSelectable(TableView table, int row, int col)
    {
        return true;
    }

    public final boolean onCellClick(TableView table, int row, int col)
    {
        return true;
    }

    public final void onCellChanged(TableView table, int row, int col)
    {
    }

    public final int getDefaultIndex()
    {
        return 0;
    }
}
