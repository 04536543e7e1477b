package unnamed;

import java.util.Vector;

/**
 * @description : BuddyViewController.java gives information about Buddy List
 */

public final class BuddyViewController extends BaseViewController implements TableSource, KeyHandler, Listener2, AppEventHandler, MenuListener, TimerListener {
    /**
     * keyRepeatCount: Counter for the number of successive times that auto-repeat
     * scroll keys are received.
     */
    private int keyRepeatCount = 0;

    /**
     * Menu item IDs for the offline buddy list menu.
     */
    private static final int[] offlineMenuIds = {
            1022,
            1013,
            1016,
            1008,
    };

    /**
     * the Default MenuIds
     */
    private static final int[] defaultMenuIds = {
            1037,
            1021,
            1052,
            1026,
            1229,
            1022,
            1013,
            1016,
            1008,
    };

    /**
     * Menu item IDs when the selected contact is not a buddy.
     */
    private static final int[] nonBuddyMenuIds = {
            1037,
            1021,
            1032,
            1052,
            1026,
            1022,
            1013,
            1016,
            1008,
    };

    /**
     * Menu item IDs for the online buddy list menu when no buddy is selected.
     */
    private static final int[] noSelectionMenuIds = {
            1037,
            1021,
            1026,
            1022,
            1013,
            1016,
            1008,
    };

    /**
     * Menu item IDs for the online buddy list menu when no buddy is selected.
     */
    private static final int[] noSelectionAltMenuIds = {
            1037,
            1021,
            1026,
            1229,
            1022,
            1013,
            1016,
            1008,
    };

    /**
     * Menu item IDs when the selected contact is a buddy.
     */
    private static final int[] selectedBuddyMenuIds = {
            1037,
            1021,
            1033,
            1052,
            1026,
            1022,
            1013,
            1016,
            1008,
    };

    /**
     * Pop-up menu for a selected contact that is not a buddy.
     */
    public PopupMenu nonBuddyMenu = null;

    /**
     * Pop-up menu for a selected buddy.
     */
    public PopupMenu buddyMenu = null;

    /**
     * Pop-up menu IDs for a contact that is not a buddy.
     */
    private static final int[] menuIdsWithNonBuddy = {
            1056,
            1027,
            1052,
            1032
    };

    /**
     * Pop-up menu IDs for a buddy.
     */
    private static final int[] menuIdsWithBuddy = {
            1056,
            1027,
            1052,
            1033
    };


    /**
     * Basic pop-up menu IDs.
     */
    private static final int[] menuIdsBasic = {
            1056,
            1027,
            1052
    };

    /**
     * The Contact object representing the currently selected Buddy object.
     */
    public ContactEntry selectedBuddy = null;

    /**
     * Formatter of the app taken when the buddy was selected.
     */
    public TextFormatter textFormatter = null;

    /**
     * Constructor for the BuddyViewController.java
     */
    public BuddyViewController() {
    }

    /**
     * Builds the contents for this screen's view.
     *
     * @return <code>true</code> if the layout was built successfully, <code>false</code> otherwise.
     */
    public final boolean buildLayout() {
        // Builds the page: one buddy list with dividers and no scroll bar, its own item page, and
        // the pop-up menus for the current service.
        super.buildLayout();
        // -------------------------------------------------------------------------------------------------------------
        // create widget hierarchy
        // -------------------------------------------------------------------------------------------------------------
        BasePage rootPage = getRootView();
        TableView list = new TableView(this, this);
        // The buddy list is registered under item id 302. refreshMenu, relayoutList, refreshCells,
        // updateSelectedBuddy, the key handler and event 24 all look it up by this id, so they
        // must stay in step.
        list.id = 302;
        list.setTextColor(16777215);
        list.focusIndex = -1;
        list.drawDividers = true;
        list.dividerColor = 11184810;
        list.setBorderColor(16777215, (byte) -1);
        list.listener = this;
        list.showScrollBar = false;
        // The list draws its rows into its own page, which relayoutList re-lays out to the full
        // page width.
        BasePage itemPage = new BasePage();
        itemPage.setBackground(16777215, (byte) -1);
        list.page = itemPage;
        rootPage.addItem(list);
        // -------------------------------------------------------------------------------------------------------------
        // menu
        // -------------------------------------------------------------------------------------------------------------
        if (serviceId == 10005) {
            // Mode 10005 splits the pop-up in two. nonBuddyMenu offers 1032 for contacts that
            // are not buddies, and buddyMenu offers 1033 for buddies.
            nonBuddyMenu = new PopupMenu(null, this, menuIdsWithNonBuddy, null, 1);
            buddyMenu = new PopupMenu(null, this, menuIdsWithBuddy, null, 1);
        } else if (serviceId == 10001) {
            // In mode 10001 both fields point to one basic menu, so show() opens the same
            // menu whatever isBuddy is. In any other mode both stay null.
            nonBuddyMenu = new PopupMenu(null, this, menuIdsBasic, null, 1);
            buddyMenu = nonBuddyMenu;
        }

        return true;
    }

    /*
    * @description : refreshMenu() sets the soft key commands for the current state.
    */
    public final void refreshMenu() {
        // Offline gets fixed left and right commands. Online, the center key opens buddy options
        // (1027) only while the list's current cell is a BuddyCell; otherwise it is command 2.
        if (AppConfig.offlineMode) {
            setLeftCommand(1);
            setRightCommand(2);
        } else {
            setOptionsCommand(1118);
            int centerCommandId = 2;
            BasePage rootView = getRootView();
            TableView list =
                    (TableView) rootView.getItem(302);
            if (list != null) {
                TableCell focusedCell = list.getCell();

                if (focusedCell instanceof BuddyCell) {
                    centerCommandId = 1027;
                }
            }
            setCenterSoftKey(centerCommandId);
        }
    }

    /**
     * Relayout the items in the specified item page based on the available
     * width.
     *
     * @param page   the item page which may be scrollable or not.
     */
    public final void relayoutList(BasePage page) {
        super.relayoutList(page);
        // The list sits below the title strip: it starts at y = its height and takes the rest of
        // the page. For example, a 240x320 page with a 30 high strip gives the list position (0,30)
        // and size 240x290.
        Rect bounds = page.getBounds();
        int barHeight = getHeaderBarHeight();
        TableView list =
                (TableView) page.getItem(302);
        if (list != null) {
            Rect listBounds = list.getBounds();
            listBounds.position.x = 0;
            listBounds.position.y = barHeight;
            listBounds.size.width = bounds.size.width;
            listBounds.size.height = bounds.size.height - barHeight;
            list.setBounds(listBounds);
            BasePage itemPage = list.page;
            if (itemPage != null) {
                itemPage.relayout(bounds.size.width, font);
            }
            list.setHeaderFont(font);
        }
        // Kept equal to the list's y offset above.
        headerHeight = barHeight;
        refreshCells();
    }

    /*
     * @description :  Called when the page is shown.
     */
    public final void onAppear() {
        System.out.println("***************susauparna viewWillAppear***************");
        // Home is opened before the base class shows the page, unless the context is
        // marked changed.
        if (!context.changed) {
            openHome();
        }
        super.onAppear();
        // Runs only on the first start with an empty contact list, because firstStart is cleared
        // at once. The context is marked changed, and timer 1023 is started and also scheduled
        // with period 900000; onTimerFired opens home each time it fires.
        if (app.getContactList().getCount() == 0) {
            if (AppFlags.firstStart) {
                AppFlags.firstStart = false;
                context.changed = true;
                startTimer(1023);
                AppConfig.timer.schedule(this, 1023, 900000L);
            }
        }
        headerBar.setIcon(47, 0);
        footerBar.setIcon(43, 0);
        refreshCells();
        // These four registrations must match the four unregistrations in onDisappear, or a
        // registration outlives the page.
        EventBus.subscribe(this, 22, app);
        EventBus.subscribe(this, 23, app);
        EventBus.subscribe(this, 26, app);
        EventBus.subscribe(this, 45, app);
        ManagerRegistry.getListenerRegistry(serviceId).register(this);

        boolean chatShown = false;
        // A pending selection whose key is still in the app reopens the chat for that contact.
        // The chat is reset and given the contact's name before it is presented.
        SavedSelection selectedContact = (SavedSelection) context.selection;
        if (selectedContact.pending) {
            selectedContact.pending = false;
            String key = selectedContact.key;
            if (app.contains(key)) {
                openHome();
                chatShown = true;
                String buddyName =
                        app.getName(key);
                ViewController chat =
                        ManagerRegistry.getChat(serviceId);
                ((ChatController) chat).resetChat();
                ((ChatController) chat).setBuddyId(buddyName);
                presentModal(chat);
            }
        }
        // Home is opened again after presenting the chat, or whenever the context is not marked
        // changed.
        if (chatShown || !context.changed) {
            openHome();
        }

    }

    public final void onRefresh() {
        onRefreshCells();
    }

    /**
     * @description : Returns the buddy list item, or null when offline.
     */
    public final BasePage findBuddyList() {
        // Offline there is no buddy list to return, so the result is null.
        BasePage pane = null;
        if (!AppConfig.offlineMode) {
            pane = getContentPage().getItem(302);
        }
        return pane;
    }


    /*
     * @description :  When page will Disappear this method will call.
     * @param           null
     * return           null
     */
    public final void onDisappear() {
        super.onDisappear();
        EventBus.unsubscribe(this, 22, app);
        EventBus.unsubscribe(this, 23, app);
        EventBus.unsubscribe(this, 26, app);
        EventBus.unsubscribe(this, 45, app);
        ManagerRegistry.getListenerRegistry(serviceId).unregister(this);
        openHome();
        System.out.println("***************susauparna viewWillDisAppear***************");
    }

    /**
     * @description : create view for buddies sections.
     */
    public final TableCell createCell(TableView list, int section, int row) {
        // A single cell named "buddyCell" is reused for every row. Each call rebinds it to the
        // contact of the requested row.
        BuddyCell buddyCell =
                (BuddyCell) list.findCell("buddyCell");
        if (buddyCell == null) {
            buddyCell = new BuddyCell("buddyCell", this);
        }

        if (app != null) {
            GroupDatabase groups = app.groupDatabase;
            ContactGroup group = groups.getByIndex(section);
            if (group != null) {
                ContactEntry item;
                Vector keys = group.getKeys();
                // getItemCount may count group names instead of items, so a row can lie past the
                // key list. Such rows get a placeholder contact named by message 1023.
                if (keys != null && row < keys.size()) {
                    int key = ((Integer) keys.elementAt(row)).intValue();
                    ContactList contacts = app.getContactList();
                    item = contacts.getEntry(key);
                } else {
                    item = new ContactEntry();
                    item.setDisplayName(LocalStrings.getString(1023));
                }
                buddyCell.app = app;
                buddyCell.context = ManagerRegistry.getContext(serviceId);
                if (item != null) {
                    buddyCell.setContact(item);
                    return buddyCell;
                }
            }
        }

        // Null when there is no app, when no group exists for the section, or when the entry
        // lookup gives null.
        return null;
    }

    /**
     * returns the height of the list item view for the  specified section and row.
     *
     * @param listPage the list page.
     * @param section  the section number.
     * @param row      the row number.
     * @return the height of the list item.
     */
    public final int getRowHeight(TableView listPage, int section, int row) {
        // Always 43, the larger of the two constants.
        return Math.max(43, 42);
    }

    /**
     * @description : Method for return the number of rows in a section.
     */
    public final int getRowCount(TableView listPage, int section) {
        // Counts the group's items. An empty group falls back to its names, but only when the
        // app shows all contacts.
        int itemCount = 0;
        if (app != null) {
            GroupDatabase groups = app.groupDatabase;
            ContactGroup group = groups.getByIndex(section);
            if (group != null) {
                Vector items = group.getKeys();
                if (items != null) {
                    itemCount = items.size();

                }
                if (itemCount == 0) {
                    if (app.showsAllContacts()) {
                        items = group.getNames();
                        itemCount = items.size();
                    }
                }
            }
        }
        return itemCount;
    }

    /**
     * @description : Method for to or more sections (groups) in the buddy list
     */
    public final int getSectionCount(TableView listPage) {
        int sectionCount = 1;
        if (app != null) {
            GroupDatabase groups = app.groupDatabase;
            sectionCount = groups.size();
        }
        // At least one section is reported even with no app or zero groups.
        return Math.max(sectionCount, 1);
    }

    /*
     * @description : Returns the header text of the given section with its online and total counts.
     */
    public final String getSectionTitle(TableView list, int section) {
        // The header reads name + " (online/total)". For example, 3 online and 7 offline gives
        // "Family (3/10)". The name is cut to fit the section width minus the width of the count
        // text, so the counts stay whole.
        String headerText = null;
        if (app != null) {
            GroupDatabase groups = app.groupDatabase;
            ContactGroup group = groups.getByIndex(section);
            if (group != null) {
                int offlineCount = app.getContactList().getOfflineCount(group);
                int onlineCount = app.getContactList().getOnlineCount(group);
                String countText = Strings.format(" (%s/%s)", new String[]{
                        String.valueOf(onlineCount),
                        String.valueOf(onlineCount + offlineCount)
                });
                int countLength = Dimens.getWidth(countText, list.getHeaderFont());
                int sectionWidth = list.getWidth(section);
                int availableWidth = sectionWidth - countLength;
                String name;
                // In mode 10007, English locales show the fixed label "Friends" instead of the
                // group name. The language code must have at least two characters, or substring
                // throws.
                if (serviceId == 10007) {
                    String language = LocaleInfo.getInstance().getLanguage();
                    if (language.substring(0, 2).equals("en")) {
                        name = Dimens.fit("Friends", availableWidth, 1, list.getHeaderFont());
                    } else {
                        name = Dimens.fit(group.name, availableWidth, 1, list.getHeaderFont());
                    }
                } else {
                    name = Dimens.fit(group.name, availableWidth, 1, list.getHeaderFont());
                }
                headerText = new StringBuffer(String.valueOf(name)).append(countText).toString();
            }
        }

        return headerText;
    }

    /*
     * @description : used to get the width of the specified item in pixels.
     * @param retun width of specified item in pixels.
     * return
     */
    public final int getItemWidth(TableView listPage, int section, int row) {
        return -1;
    }

    /**
     * Opens the chat screen for the contact of the given cell.
     *
     * @param cell    the chosen cell.
     * @param list    the buddy list.
     * @param section the section number.
     * @param row     the row number.
     */
    public final void onCellChosen(TableCell cell, TableView list, int section, int row) {
        // This opens the chat for the cell's contact. Contacts without a username are ignored.
        if (cell != null && cell instanceof BuddyCell) {
            ContactEntry contact = ((BuddyCell) cell).contact;
            if (contact != null) {
                ViewController chat = ManagerRegistry.getChat(serviceId);
                if (chat != null) {
                    String username = null;
                    if (contact.getUsername() != null) {
                        username = contact.getUsername();
                        MessageStore messageStore = app.getMessageStore();
                        MessageState messageState = messageStore.getMessage(username);
                        MessageState currentState = context.selected;
                        // The chat is reset unless the stored thread for this username has the
                        // same id as the context's current thread. A missing thread on either side
                        // counts as different.
                        boolean differentThread = true;
                        if (currentState != null && messageState != null) {
                            if (currentState != null && messageState != null) {
                                if (currentState.id != messageState.id) {
                                    differentThread = true;
                                } else {
                                    differentThread = false;
                                }
                            }
                        }
                        if (differentThread) {
                            ((ChatController) chat).resetChat();
                        }
                        context.setSelected(contact);
                        context.selected = messageState;
                        presentModal(chat);
                    }
                }

            }
        }
    }

    /**
     * returns the height of a section's header.
     *
     * @param listPage the list page.
     * @param sectionIndex the section number.
     * @return the header height.
     */
    public final int getHeaderHeight(TableView listPage, int sectionIndex) {
        return 30;
    }

    /**
     * @description : to do specified action when action is click on button like campose etc..
     */
    public final void onActionClick(PopupMenu sender, int id) {
        super.onActionClick(sender, id);
        System.out.println(new StringBuffer("buttonId ").append(id).toString());
        // The ids match the menu id arrays above.
        switch (id) {
            case 1008: {
                System.out.println(" im am exit from buddyview controller.java");
                exit(this);
                break;
            }

            case 1013: {
                presentModal(ManagerRegistry.getSettingsForm(serviceId));
                break;
            }

            case 1016: {
                System.out.println("  i m in signout case of buddyviewcontroller");
                signOut();
                break;
            }

            case 1021: {
                presentModal(ManagerRegistry.getAddBuddyForm(serviceId));
                break;
            }

            // Makes the session visible, marks the context changed and starts timer 1023, which
            // opens home when it fires.
            case 1022: {
                ImSession session =
                        context.getSession();
                session.setVisible(true);

                context.changed = true;
                startTimer(1023);
                break;
            }

            case 1026: {
                openAddBuddy();
                break;
            }

            case 1027: {
                // Offline, the options open without a selection. Online, a contact picked through
                // the pop-up is required, and openBuddyOptions re-reads the selection from the
                // list anyway.
                if (AppConfig.offlineMode) {
                    openBuddyOptions();
                } else {
                    if (selectedBuddy != null) {
                        openBuddyOptions();
                    }
                }
                break;
            }


            case 1032: {
                // The selection is re-read from the list, and without one nothing is added. Only a
                // contact that is not yet a buddy is added, so repeating the command does nothing.
                updateSelectedBuddy();
                ImSession session =
                        ManagerRegistry.getContext(serviceId).getSession();

                if (selectedBuddy == null || selectedBuddy.friend) {
                    break;
                }

                session.addBuddy(selectedBuddy);
                break;
            }


            case 1033: {
                // The selection is re-read from the list, and without one nothing is removed. Only
                // a current buddy is removed, so repeating the command does nothing.
                updateSelectedBuddy();

                ImSession session =
                        ManagerRegistry.getContext(serviceId).getSession();

                if (selectedBuddy == null || !selectedBuddy.friend) {
                    break;
                }

                session.removeBuddy(selectedBuddy);
                break;
            }

            case 1037: {
                presentModal(ManagerRegistry.getStatusForm(serviceId));
                break;
            }

            // The conversation list.
            case 1229: {
                presentModal(ManagerRegistry.getConversationList(serviceId));
                break;
            }

            // Same rule as command 1027: offline always, online only with a selected contact.
            case 1052: {
                if (AppConfig.offlineMode) {
                    openDeleteDialog();
                } else {
                    if (selectedBuddy != null) {
                        openDeleteDialog();
                    }
                }

                break;
            }

        }
    }

    /**
     * @description : Listener callback when menu open adding value for the
     *              <code>notification Buddy</code>.
     */
    public final void handleResult(BasePage item) {
        super.handleResult(item);
        try {

            // Item 211 opens the profile and ends handling.
            if (item == getRootView().getItem(211)) {
                System.out.println("siso sonam getting myprofile controller");
                presentModal(ManagerRegistry.getStatusForm(serviceId));

                return;
            }

            int commandId = item.id;
            // Only item id 8127644 leads to a pop-up, and its grandparent must be a BuddyCell.
            if (commandId != 8127644) {
                return;
            }

            BasePage commandSource = item.parent.parent;
            if (commandSource == null) {
                return;
            }

            if (!(commandSource instanceof BuddyCell)) {
                return;
            }

            BuddyCell selectedCell = (BuddyCell) commandSource;


            // The contact and formatter are kept so that the pop-up's later commands act on this
            // contact.
            selectedBuddy = selectedCell.contact;
            textFormatter = app.textFormatter;

            if (selectedBuddy.friend) {

                // Buddies get buddyMenu and other contacts get nonBuddyMenu, both shown at a quarter
                // of the page height.
                buddyMenu.show(getRootView(), getRootView().getHeight() / 4);
            } else {

                nonBuddyMenu.show(getRootView(), getRootView().getHeight() / 4);

            }


        } catch (Exception e) {
            System.out.println(" siso sonam Exception in BuddyViewController ");
            e.printStackTrace();
        }
    }

    /**
     * Opens the settings screen.
     */
    public final void onMenuKey() {
        presentModal(ManagerRegistry.getSettingsForm(serviceId));
    }

    /**
     * open option menu
     */
    public final void openOptions() {
        presentModal(ManagerRegistry.getAddBuddyForm(serviceId));
    }

    /*
    * @description : opens the options of the selected buddy.
    */
    public final void showSelectedBuddyOptions() {

        // Delegates to openBuddyOptions, which re-reads the selection from the list first.
        openBuddyOptions();
    }

    /**
     * to open the Dialog Add buddy UI screen
     */
    public final void openAddBuddyDialogInternal() {

        openAddBuddy();
    }

    /**
     * private void openAddBuddy() invoked when you click on Add Buddy from
     */
    private void openAddBuddy() {
        presentModal(ManagerRegistry.getAddBuddyForm(serviceId));

    }

    /**
     * private void openBuddyOptions() invoked when you click on buddy option Button
     */
    private void openBuddyOptions() {
        // Nothing is shown unless both a contact and its formatter were found.
        updateSelectedBuddy();
        if (selectedBuddy != null && textFormatter != null) {

            BuddyOptionsScreen options = ManagerRegistry.getBuddyOptions(serviceId);
            options.setBuddy(selectedBuddy, textFormatter);
            presentModal(options);
        }
    }

    /**
     * Takes the selected buddy and its formatter from the buddy list.
     */
    public final void updateSelectedBuddy() {
        System.out.println("BuddyViewController prepareSelected");
        // Offline, the previous selection is kept untouched. Online, it is cleared first, so a
        // list with no selected BuddyCell leaves both fields null.
        if (AppConfig.offlineMode) {
            return;
        }
        selectedBuddy = null;
        textFormatter = null;
        TableView list = (TableView) getRootView().getItem(302);
        TableCell cell;
        if (list.hasSelection() && (cell = list.getCell()) != null && cell instanceof BuddyCell) {
            selectedBuddy = ((BuddyCell) cell).contact;
            textFormatter = app.textFormatter;
        }
    }

    /**
     * @description : getting MenuButtonId
     */
    public final int[] getMenuButtonIds() {
        if (AppConfig.offlineMode) {
            return offlineMenuIds;
        } else {
            // Each branch calls updateSelectedBuddy, so asking for menu ids also changes
            // selectedBuddy and textFormatter.
            if (serviceId == 10005) {
                updateSelectedBuddy();
                if (selectedBuddy != null) {
                    if (selectedBuddy.friend) {
                        return selectedBuddyMenuIds;
                    } else {
                        return nonBuddyMenuIds;
                    }
                } else {
                    return noSelectionMenuIds;
                }
            } else if (serviceId == 10001) {
                updateSelectedBuddy();
                if (selectedBuddy != null) {
                    return defaultMenuIds;
                } else {
                    return noSelectionAltMenuIds;
                }
            }
        }
        // Any mode other than 10005 and 10001 gets the default ids.
        return defaultMenuIds;
    }

    /**
     * updates the contents of the buddy list view.
     */
    public final void refreshCells() {
        TableView list =
                (TableView)
                        getRootView().getItem(302);
        if (list != null) {
            list.clearCells();
            ContactList contactList = app.getContactList();
            if (contactList.getCount() == 0) {
                headerHeight = getHeaderBarHeight();
                String text = LocalStrings.getString(1180);
                setTitle(text, 103);
            } else {
                showOwnName();
            }

            System.out.println(" i m in buddyviewcontroller.java *****");

        }
    }

    /**
     * @param notification
     * @description : to handle different few major notification of the system
     */
    public final void handle(AppEvent notification) {
        System.out.println("*****notification.getNameHashCode(); + "+notification.type);
        if (notification != null) {
            super.handle(notification);
            int id = notification.type;
            System.out.println("notification.getNameHashCode(); "+id);
            switch (id) {
                case 22:
                case 45: {
                    // Only events from this page's own app count. While requestCode is
                    // 1099 the list is left as it is.
                    if (notification.source == app) {
                        if (requestCode != 1099) {
                            refreshCells();
                            // A new download shows from its top, on its first row.
                            if (id == 22 && getRootView().getItem(302) != null) {
                                ((TableView) getRootView().getItem(302)).reset();
                            }
                            openHome();
                        }
                    }
                    break;
                }

                case 23: {
                    // The session's end: the sign-in form shows itself, and the thread that
                    // posted the event goes on at once.
                    break;
                }
                case 24: {
                    // Refreshes the existing cells in place instead of rebuilding them, and only
                    // while the context is neither changed nor suspended.
                    if (notification.source == app) {
                        if (!context.changed) {
                            if (!context.suspended) {
                                BasePage item = getRootView().getItem(302);
                                if (item != null) {
                                    TableView list = (TableView) item;
                                    TableCell[] cells = list.getCells();
                                    if (cells != null) {
                                        for (int i = 0; i < cells.length; i++) {
                                            cells[i].refresh();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case 26: {

                    // Rebuilds the list under the same conditions as event 24.
                    if (notification.source == app) {
                        if (!context.changed) {
                            if (!context.suspended) {
                                refreshCells();
                            }
                        }
                    }
                    break;
                }

                case 48: {
                    break;
                }


            }


        }


    }

    /**
     * Shows the first confirmation dialog for the selected buddy.
     */
    public final void openDeleteDialog() {

        AlertDialog dialog = new AlertDialog(null, LocalStrings.getString(1053), this, AlertDialog.YES_NO);
        // Id 303 is matched in onDialogResult.
        dialog.id = 303;
        dialog.show();
    }

    /**
     * Shows the second confirmation dialog for the selected buddy.
     */
    public final void openBlockDialog() {
        AlertDialog dialog =
                new AlertDialog(null, LocalStrings.getString(1218), this, AlertDialog.YES_NO);
        // Id 304 is the second step; in mode 10005 it follows a yes on 303.
        dialog.id = 304;
        dialog.show();
    }


    public final void onCellChanged(TableView list, int section, int row) {
        // The soft keys depend on the current cell, so they are refreshed on every move while
        // online.
        if (!AppConfig.offlineMode) {
            refreshMenu();
        }
    }

    public final void onTimerFired(int timerId) {
        // Timer 1023 is the one started in onAppear and by command 1022.
        if (timerId == 1023) {
            System.out.println("***************susauparna runMethod***************");
            openHome();
        }
    }

    /**
     * @description : Callback after AlertDialog open and based on user selection different event occur
     */
    public final void onDialogResult(AlertDialog alert, int result) {
        super.onDialogResult(alert, result);
        int id = alert.id;
        // In mode 10005 a yes on 303 opens dialog 304; other modes act on the first yes with
        // confirmed false.
        if (id == 303) {
            if (serviceId == 10005) {
                if (result == 1074) {
                    openBlockDialog();
                }
            } else {
                if (result == 1074) {
                    confirmAction(false);
                }
            }
        } else if (id == 304) {

            // In mode 10007 a yes on 304 ignores the selected buddy. In other modes the answer,
            // yes or not, goes to confirmAction as the confirmed flag.
            if (serviceId == 10007) {
                if (result == 1074) {
                    ImSession session = context.getSession();
                    session.ignoreUser(selectedBuddy.getUsername());

                }
            } else {
                confirmAction(result == 1074);
            }
        }
    }

    /*
    * @description :  Applies the confirmed action to the selected buddy.
    */
    private void confirmAction(boolean confirmed) {

        // Mode 10007 keeps the earlier selection instead of re-reading the list.
        if (serviceId != 10007) {
            updateSelectedBuddy();
        }

        if (selectedBuddy != null) {
            switch (serviceId) {
                case 10001: {
                    // Removes the buddy from its first group only, so the groups array must hold
                    // at least one entry.
                    String groupName = selectedBuddy.getGroups()[0];
                    if (groupName != null) {
                        ContactGroup group = app.groupDatabase.findByName(groupName);
                        context.getSession().removeFromGroup(selectedBuddy, group);
                    }
                    break;
                }
                case 10005: {
                    context.getSession().deleteBuddy(selectedBuddy, confirmed);
                    break;
                }
                case 10007: {
                    ImSession session = context.getSession();
                    // Mode 10007 always passes false, whatever was answered.
                    session.deleteBuddy(selectedBuddy, false);
                    break;
                }
            }
        }
    }

    public final boolean onKeyEvent(int keyCode, int action) {

        // Event types 0, 1 and 4 go to the buddy list. Type 3 opens settings when available and
        // always counts as handled. Any other type resets the repeat counter. Unhandled events go
        // on to the base class.
        boolean handled = false;
        switch (action) {
            case 0:
            case 1:
            case 4: {
                TableView list = (TableView) getRootView().getItem(302);
                if (list != null) {
                    handled = list.handleKey(keyCode, action);
                }
                break;
            }

            case 2: {
                keyRepeatCount++;
                // With the limit on, the 11th repeat resets the count to 0.
                if (AppConfig.limitKeyRepeat && keyRepeatCount > 10) {
                    keyRepeatCount = 0;
                }
                break;
            }

            case 3: {
                if (ManagerRegistry.getContext(serviceId).settingsAvailable) {
                    presentModal(ManagerRegistry.getSettingsForm(serviceId));
                }
                handled = true;
                break;
            }

            default: {
                keyRepeatCount = 0;
                break;
            }
        }
        if (!handled) {
            super.onKeyEvent(keyCode, action);
        }
        return handled;
    }


    /**
     * onCellClick() Call when user click on any item
     */
    public final boolean onCellClick(TableView list, int section, int row) {
        return true;
    }

    /*
     * @description :  tells whether the app holds any contacts.
     * @param           null
     * return           Contact Store Count
     */
    public final boolean hasBuddies() {
        if (app.getCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isItemSelectable(TableView list, int section) {
        return true;
    }

    public final int getSectionWidth(TableView list, int section) {
        return 91;
    }

    public final int getSectionHeaderHeight(TableView list, int section) {
        return 90;
    }
}
