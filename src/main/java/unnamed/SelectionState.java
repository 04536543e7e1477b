package unnamed;

import java.util.Vector;

/**
 * Popup menu. Styles 0 and 3 add a bottom button bar, style 2 adds soft keys, and style 1 is
 * positioned relative to the item that opened it. Style 3 shows two items per row.
 */
public final class SelectionState extends BaseWidget implements TableSource, KeyHandler, ResultListener
{
    private TableView menuView = null;
    private String errorText = null;
    public ScreenListener listener = null;
		private Vector itemLabels = null;
    private Vector itemIds = null;
    public boolean visible;    
    /** How the menu marks its pick, as the group chooser sets it (2). */
    public int selectionMode = 0;
    private ButtonBar titleBar = new ButtonBar( this );
    private ButtonBar bottomBar = null;
    private SoftKeyScreen optionsMenu = null;
    private BasePage savedFocus = null;

    private int cellIcon = 0;
    private int cellLayout = 1;
    private int menuOffset = 0;
    private int menuStyle = 0;

    public SelectionState(String title, ScreenListener screenListener, int itemIds[], String alternateLabels[], int menuStyle )
    {
    		int itemCount = 0;

        titleBar.layout = 9;
        titleBar.setAlignment(2);
        titleBar.mode = 2;
        titleBar.addButton( -1, 0 );
        titleBar.addButton( -1, 1 );

        // Without legacy menus every instance uses style 2, whatever the argument.
        if( !AppConfig.legacyMenu )
        	menuStyle = 2;

        this.menuStyle = menuStyle;
        listener = screenListener;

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
            bottomBar = new ButtonBar();
            bottomBar.setListener((ResultListener)this );
            bottomBar.mode = 2;
            bottomBar.addButton( 20, 0);
            bottomBar.addButton( 20, 1);
            bottomBar.build();
            addChild(bottomBar);
            cellLayout = 1;
        }
        else if( menuStyle == 2 )
        {
        	menuView.setBackground( 0xffffff, (byte) 0xff );
        	
            optionsMenu = new SoftKeyScreen( this );
            optionsMenu.setLeftCommand(  1011 );
            optionsMenu.setRightCommand( 1012);
            addChild(optionsMenu);
            
            cellLayout = 1;
        }
        else if(menuStyle == 1)
        {
            setFocus(2);
            preferredHeight = 38 - 12;
        }

        // A null id array gives an empty menu.
        if( itemIds != null )
        	itemCount = itemIds.length;
        
        itemLabels = new Vector(itemCount);
        this.itemIds = new Vector(itemCount);

        for( int i = 0; i < itemCount; i++)
        {
            // A null or empty label falls back to the message for the id. A non-null
            // alternateLabels must be at least as long as itemIds.
            if( alternateLabels == null || alternateLabels[i] == null ||
            						alternateLabels[i].length() <= 0)
            	addItem( null, itemIds[i], false);
            else
                addItem( alternateLabels[i], itemIds[i], false);
        }
    }

    /**
     * Labels and ids are kept parallel, so the returned index addresses both.
     */
    private int addItem( String menuLabel, int menuId, boolean skipAdd)
    {
        if(menuLabel == null)
            menuLabel = LocalStrings.getString(menuId);
        int index = 0;
        itemLabels.addElement(menuLabel);
        itemIds.addElement(new Integer(menuId));
        index = itemLabels.size() - 1;

        if(skipAdd == true && menuView != null)
            menuView.invalidate();
        updateLayout();
        return index;
    }

    /**
     * Row heights here must match getRowHeight. The list shows at most 5 rows: style 0 with 7
     * items gives 46*5 = 230, plus the bar height, capped at the screen height.
     */
    public final void layout()
    {
        super.layout();
        
        BasePage screen = DisplayManager.getInstance().screen;
        Rect mainScreen = null;
        mainScreen = screen.getBounds();
        
        titleBar.layoutIn( mainScreen);        
        Rect titleBounds = titleBar.getBounds();
        
        int menuWidth = titleBounds.size.width;
        int menuHeight = 42;

        if(menuStyle == 0 || menuStyle == 3)
            menuHeight = 46;
        else if(menuStyle == 1)
            menuWidth = 227;
        else if(menuStyle == 2 )
        {
            menuHeight = 30;
            System.out.println("Height of opions menu is :: "+ menuHeight);
            // The options bar is fixed at 49 high, independent of the row height.
            optionsMenu.setSize( menuWidth, 49);
        }
        //  menuHeight is the height of a subView
        int listHeight = menuHeight * Math.min( 5, getItemRows());
        int viewHeight = listHeight;
        
        if( bottomBar != null)
        	viewHeight += bottomBar.getHeight();
        if( optionsMenu != null)
        	viewHeight += optionsMenu.getHeight();
        
        viewHeight = Math.min(viewHeight, titleBounds.size.height );
                
        int x1 = 0;
        int y1 = 0;
        
        if(menuStyle == 1)
        {
            // Style 1 is centered when it would run off the bottom. For example, with a height of
            // 320, a view of 200 and an offset of 150, 350 > 320, so y1 = 60 - 12 = 48.
            if( (menuOffset + viewHeight) > titleBounds.size.height )
                y1 = (titleBounds.size.height - viewHeight) / 2 - 12;
            else
                y1 = menuOffset - 12;
        }
        else
        {
            // Other styles sit menuOffset above the bottom edge, but never above the top.
            y1 = Math.max(0, titleBounds.size.height - viewHeight - menuOffset);
        }
        
        x1 = (titleBounds.size.width - menuWidth) / 2;
        int titleHeight = 0;
        if( menuStyle == 0 || menuStyle == 3)
        {  	
            // The bar sits at the top and the list starts below it.
            bottomBar.setPosition(0, 0);
            bottomBar.setSize( menuWidth, bottomBar.getHeight() );
            titleHeight = bottomBar.getHeight();
        }
        else if( menuStyle == 2)
        {
        	optionsMenu.setPosition( 0, viewHeight - optionsMenu.getHeight() );
        }
        else if(menuStyle == 1)
        {
            // Style 1 gets 6 extra pixels of height, and the list starts 2 pixels down.
            viewHeight += 6;
            titleHeight = 2;
        }

        setBounds(x1, y1, menuWidth, viewHeight);
        menuView.setBounds(0, titleHeight, menuWidth, listHeight);
    }

    /**
     * Only style 1 keeps the caller's offset. menuOffset must be set before layout runs, because
     * layout positions the menu from it.
     */
    public final void handleResult(BasePage itemModel, int selectedOffset)
    {
    	Point menuOffset;
    	
    	if( itemModel == null)
            return;
        if(menuStyle != 1)
            selectedOffset = 0;
        menuOffset = new Point(0, selectedOffset);
        
        BasePage screen = DisplayManager.getInstance().screen;
        this.menuOffset = screen.layoutItem(menuOffset, itemModel).y;
        
        titleBar.clear();
        titleBar.setParent(this);
        screen.addChild(titleBar);
        
        activate();
        if(!AppConfig.legacyMenu)
        {
            // dismiss restores this focus. In legacy mode it keeps its earlier value.
            savedFocus = screen.focusedChild;
            menuView.reset();
        }
        layout();
        menuView.invalidate();
    }

    /**
     * Style 3 rounds up: 5 items give 2 + 1 = 3 rows.
     */
    public final int getItemRows()
    {
    	int itemCount = itemLabels.size();
        if(menuStyle == 3 )
            return (itemCount / 2 ) + (itemCount % 2);
        else
            return itemCount;
    }

    /**
     * -1 means cancel. The listener is called last, after focus is restored.
     */
    public final void dismiss( int itemId)
    {
        DisplayManager.getInstance().screen.setFocusedChild(savedFocus);
        titleBar.clear();
        unsetFocus();
        if(listener != null)
            listener.onEvent( this, itemId );
    }

    public final boolean activate()
    {
        boolean flag = false;
        flag = super.activate();
        return flag;
    }

    public final boolean handleKey(int keyCode, int keyEvent)
    {
        boolean keyConsumed = false;
        switch( keyEvent )
        {
	        case 4:
	        case 5:
	        case 21:
		    case 0:
		    case 1:
		        if(menuView != null)
		        {
		            // Event 5 is passed to the list as event 4.
		            if(keyEvent == 5)
		                keyEvent = 4;
		            keyConsumed = menuView.handleKey(keyCode, keyEvent);
		        }
		        break;

		    // These events always cancel the menu.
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

    public final void onCellChosen(TextItem2 cellRenderer, TableView account, int row, int col)
    {
        // Passes the menu id stored in createCell, not the row.
        dismiss( cellRenderer.cellIndex);
    }

    public final int getHeaderHeight(TableView account, int section)
    {
        int height = 0;
        if(errorText != null && errorText.length() > 0)
        	height = 20;
        return height;
    }

    public final void handleResult( BasePage itemModel )
    {    
        // Cells of style 3 dismiss with their own index.
        if(itemModel == bottomBar )
            dismiss( -1 );
        else
        if(itemModel.parent.parent instanceof ModeSwitchLayer)
            dismiss(((ButtonBar) itemModel).offset);
        else
        if( itemModel == titleBar )
            dismiss( -1 );
        else
        if( optionsMenu != null && itemModel == optionsMenu.leftKey)
        {
        	if( menuView != null)
        	{
        		menuView.handleKey( 0, 4);
        	}
        }
        else
        if( optionsMenu != null && itemModel == optionsMenu.rightKey)
        {
        	dismiss( -1 );
        }
    }

    public final int getCellType(TableView account, int row, int col)
    {
        int type = -1;
        if(menuStyle == 1)
        {
            // In style 1, a first row with id 1056 gets type 88, the last row 7 and the others 8.
            // Style 2 gets -1.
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

    public final TextItem2 createCell(TableView account, int section, int row)
    {
        TextItem2 cellRenderer = null;
        ModeSwitchLayer modeSwitchLayer = null;
        
        if(menuStyle == 3)
        {
            modeSwitchLayer = (ModeSwitchLayer) account.findCell( "CenterMenuTableViewCell" );
            if( modeSwitchLayer == null)
            {
                modeSwitchLayer = new ModeSwitchLayer( "CenterMenuTableViewCell", this, this );
            }
            // Row r shows items 2r and 2r+1. Row size/2 is reached only with an odd count: for 5
            // items, row 2 shows item 4 alone.
            int i = row * 2;
            if(row == itemLabels.size() / 2)
            {
                modeSwitchLayer.showPrimary((String)itemLabels.elementAt(i));
                modeSwitchLayer.setPrimaryOffset(((Integer)itemIds.elementAt(i)).intValue());
            } else
            {
                modeSwitchLayer.showPair((String)itemLabels.elementAt( i ), (String)itemLabels.elementAt( i + 1) );
                modeSwitchLayer.setOffsets(((Integer)itemIds.elementAt(i)).intValue(), ((Integer)itemIds.elementAt(i + 1)).intValue());
            }
            return modeSwitchLayer;
        }
        
        // Reused cells are configured only when first created. Style-1 colors, text and id are set
        // on every call because a reused cell may show another row.
        cellRenderer = account.findCell( "menuItemCell" );
        if(cellRenderer == null)
        {
            cellRenderer = new TextItem2( "menuItemCell" );
            if( AppConfig.roundedCells )
            	cellRenderer.setTextMargin( 2 );
            else
            	cellRenderer.setTextMargin( 0 );
            cellRenderer.setTextSize(cellIcon);
            cellRenderer.setTextStyle( cellLayout);
            cellRenderer.setIconSize( 8 );
            cellRenderer.setWidth( -2 );
            if( menuStyle == 0)
            {
            	cellRenderer.focusColor = 24;
            	cellRenderer.setBorderStyle(3);
            	cellRenderer.setSpacing(2);
            }
            else
            {
            	cellRenderer.setBorderStyle( 1 );
                cellRenderer.setTextSize( 0 );
                cellRenderer.setIconSize( 10 );
            }
        }
        if(menuStyle == 1)
        {
        	cellRenderer.setBorderStyle(3);
            if(row == 0 && ((Integer)itemIds.elementAt( row)).intValue() == 1056)
            {
            	cellRenderer.focusColor = 89;
            }
            else
            if( row == itemLabels.size() - 1)
            {
            	cellRenderer.focusColor = 18;
            }
            else
            {
            	cellRenderer.focusColor = 19;
            }
        }
        
        cellRenderer.setText( (String)itemLabels.elementAt(row));
        cellRenderer.cellIndex = ((Integer)itemIds.elementAt( row));
        
        return cellRenderer;
    }

    /**
     * Must match menuHeight in layout, or the list height will not fit its rows.
     */
    public final int getRowHeight(TableView account, int section, int row)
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

    public final int getRowCount(TableView account, int section)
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
