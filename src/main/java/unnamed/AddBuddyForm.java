package unnamed;

import java.util.Enumeration;

/**
 * The add-buddy form and its group selection menu. This class manages and display the
 * group selection controls and properties. The list contains a list of all
 * groups.
 */
public final class AddBuddyForm 
    extends AddBuddyScreen {
    private String[] labels = null;   //list of group names
    /**
     * Group entries hold their own slot number, so labels[id] gives that group's name. The
     * optional first entry holds 1056, and the last entry holds 9998.
     */
    private int[] ids = null;         //list of indices into labels or reference nums

    /**
     * buildMenu runs first so that groupMenu and groupName are set before the base class's
     * onCreate runs.
     */
    public final void onCreate(){
        this.buildMenu();
        super.onCreate();
    }

    /**
     * Retrieve or create the group particulars field.
     * 
     * @return
     */
    private PrefixedTextCell getGroupChooser(String label){
        // The field is created once. Its label and text are applied only then; later changes come
        // through setText in onNameChanged and onCommand.
        if(this.groupChooser == null){
            this.groupChooser = new PrefixedTextCell( null, null);
            this.groupChooser.setPrefix( label);           
            this.groupChooser.setText( this.groupName);
        }
        return this.groupChooser;
    }        
    
    public final String getSectionTitle(TableView model, int tableSection){
        String value = null;
        if( tableSection == 0){
            value = LocalStrings.getString(11);
        }else if( tableSection == 1){
            value = LocalStrings.getString(1024);
        }else if(tableSection == 2){
            value = LocalStrings.getString(1027);
        }
        return value;
    }

    public final int getErrorCode(){ return 1164;}

    public final int getSectionCount(TableView model){ return 3;}

    /**
     * Section 0 has 2 rows when enabled and 1 otherwise. The other sections always have 1.
     */
    public final int getRowCount(TableView model, int tableSection){
        int count = 0;
        if( tableSection == 0){
            count = 1;
            if(super.enabled)
                count++;
        }else if( tableSection == 1){
            count = 1;
        }else if(tableSection == 2){
            count = 1;
        }
        return count;
    }

    /**
     * Every row is 52 high except section 0, the first row of section 1, and section 2, which are
     * 58.
     */
    public final int getRowHeight(TableView model, int tableSection, int i){
        int height = 52;
        if( tableSection == 0){
            height = 58;
        }else if( tableSection == 1 && i == 0){
            height = 58;
        }else if(tableSection == 2){
            height = 58;
        }
        return height;
    }

    public final TableCell createCell(TableView model, int tableSection, int i){
        TableCell value = null;
        if( tableSection == 0){
            switch(i){
                case 0:
                    value = this.getNameField(LocalStrings.getString(1069));
                    break;
                case 1:
                    value = this.getNicknameField(LocalStrings.getString(1098));
                    break;
            }
        }else if( tableSection == 1){
            switch(i){
                case 0:
                    value = this.getGroupChooser(LocalStrings.getString(1139));
                    break;
            }
        }else if(tableSection == 2){
            switch(i){
                case 0:
                    value = this.getMessageField(LocalStrings.getString(1038));
                    break;
            }
        }
        return value;
    }

    public final void onCellChosen(TableCell ctl, TableView model, int tableSection, int i){
        if( tableSection == 1){
            if(i == 0)
                this.groupMenu.show(this.getScreen(), (this.getScreen().getHeight() / 4));
        }
    }

    public final boolean onCellClick(TableView model, int tableSection, int i){
        return true;
    }

    public final void onCellChanged(TableView model, int tableSection, int i){}

    public final int getCellWidth(TableView model, int tableSection, int i){
        return 0;
    }

    /**
     * Builds the group choice list.
     */
    private void buildMenu(){
       
        // contact grouping
        GroupDatabase db = app.groupDatabase;
        Enumeration e = app.groupDatabase.elements();
        // There is one extra slot for the trailing 9998 entry and another for the no-group entry.
        // For example, 3 groups with noGroupOption gives [none, g0, g1, g2, new]. size() must be
        // at least the number of non-null groups.
        int maxSize = db.size();
        int size = 0;
        boolean firstAdd = true;

        ContactGroup g;

        if(Config.noGroupOption){
            this.labels = new String[maxSize + 2];
            this.ids = new int[maxSize + 2];
            //no grouping value
            this.labels[size] = LocalStrings.getString(1056);
            this.ids[size] = 1056;
            size++;
        }else{
            this.labels = new String[maxSize + 1];
            this.ids = new int[maxSize + 1];
        }

        while(e.hasMoreElements()){
            g = (ContactGroup)e.nextElement();

            if(g != null){
                this.labels[size] = g.name;
                this.ids[size] = size;
                //set default uninitialized group name to first group added
                if(firstAdd){
                    this.groupName = this.labels[size];
                    firstAdd = false;
                }

                size++;
            }
        }

        this.labels[size] = LocalStrings.getString(1138);
        this.ids[size]    = 9998;

        this.groupMenu = new PopupMenu(null, this, this.ids, this.labels, 1);
        this.groupMenu.selectionMode = 2;

        // A name set through onNameChanged before the menu was built overrides that default.
        if (this.pendingGroupName != null){
            this.groupName = this.pendingGroupName;
            this.pendingGroupName = null;           
        }
    }

    /** A group made from the form: it is chosen, and the chooser is built again to list it. */
    public final void onNameChanged(String name){
        this.pendingGroupName = name;
        if( this.groupChooser != null){
            this.groupChooser.setText(this.pendingGroupName);
        }
        this.buildMenu();
    }
    
    public final void onEvent(PopupMenu menu, int id){
        super.onEvent(menu, id);
        if(menu == this.groupMenu){
            // 9998 opens another screen, and 1056 leaves groupName unchanged. Any other id is a
            // slot index into labels.
            if (id == 9998) super.presentModal(ManagerRegistry.getNewGroupScreen(this.serviceId));
            else if (id != 1056 && id >= 0){
                this.groupName = this.labels[id];
                if(this.groupChooser != null)
                    this.groupChooser.setText(this.groupName);
            }
        }
    }
}
