/*
 * A settings form where the user edits their own presence. Section 0 holds a header cell showing
 * the current status and avatar, a display-name field when the session has push enabled, and a
 * custom-status field. Section 1 holds check boxes for the presence choices, and they act like
 * radio buttons. attach reads the app's PresenceStatus into status and resets the table, which
 * calls back getRowCount and createCell. The check-box and editor callbacks change status and the
 * cells. onUpdate then runs syncStatus, which sends any difference through the ImSession and
 * dismisses the form.
 */
package unnamed;

public final class ContactStatusForm extends BaseSettingsForm
        implements AppEventHandler, GridListener, Focusable, CheckBoxListener, TextEditorListener {
    private TextField displayNameCell = null;
    private TextField customStatusCell = null;
    /**
     * Check-box cells for section 1, one per row. They line up index by index with cellIds and
     * cellTypes, and createCell builds each one the first time its row is asked for.
     */
    private CheckBoxCell[] cells = null;
    /**
     * For each section 1 row, the LocalStrings id of its label. onEvent, onEdited and createCell
     * also use it to tell which presence choice the row stands for.
     */
    private int[] cellIds = null;
    private int[] cellTypes = null;
    /**
     * Presence being edited, read from the app in attach. The check-box handlers change it, and
     * syncStatus compares it against what app.getPresenceStatus returns at save time.
     */
    private PresenceStatus status = null;
    /**
     * Max length set on the custom-status editor: 250 by default, lowered to 128 for service
     * 10005.
     */
    private int textLimit = 250;

    public ContactStatusForm() {
        super.setTitle(LocalStrings.getString(1037));
    }

    public BasePage createContentModel() {
        BaseTheme theme = BaseTheme.getInstance();
        // Each case fills the three parallel arrays for section 1. Services 10007, 10009 and 10001
        // get the same three choices (1034, 1036, 1035). Service 10005 gets four (1057, 1036,
        // 1059, 1082) and a shorter text limit. Any other serviceId leaves the arrays null.
        // getRowCount, detach, onEvent and onEdited all read cells.length, so they need one of
        // these four services.
        switch (super.serviceId) {
            case 10007:
                cells = new CheckBoxCell[3];
                cellIds = new int[3];
                cellTypes = new int[3];
                cellIds[0] = 1034;
                cellTypes[0] = theme.getStyle(70, super.serviceId);
                cellIds[1] = 1036;
                cellTypes[1] = theme.getStyle(72, super.serviceId);
                cellIds[2] = 1035;
                cellTypes[2] = theme.getStyle(71, super.serviceId);
                break;
            case 10005:
                cells = new CheckBoxCell[4];
                cellIds = new int[4];
                cellTypes = new int[4];
                cellIds[0] = 1057;
                cellTypes[0] = theme.getStyle(70, super.serviceId);
                cellIds[1] = 1036;
                cellTypes[1] = theme.getStyle(72, super.serviceId);
                cellIds[2] = 1059;
                cellTypes[2] = theme.getStyle(73, super.serviceId);
                cellIds[3] = 1082;
                cellTypes[3] = theme.getStyle(71, super.serviceId);
                textLimit = 128;
                break;
            case 10009:
                cells = new CheckBoxCell[3];
                cellIds = new int[3];
                cellTypes = new int[3];
                cellIds[0] = 1034;
                cellTypes[0] = theme.getStyle(70, super.serviceId);
                cellIds[1] = 1036;
                cellTypes[1] = theme.getStyle(72, super.serviceId);
                cellIds[2] = 1035;
                cellTypes[2] = theme.getStyle(71, super.serviceId);
                break;
            case 10001:
                cells = new CheckBoxCell[3];
                cellIds = new int[3];
                cellTypes = new int[3];
                cellIds[0] = 1034;
                cellTypes[0] = theme.getStyle(70, super.serviceId);
                cellIds[1] = 1036;
                cellTypes[1] = theme.getStyle(72, super.serviceId);
                cellIds[2] = 1035;
                cellTypes[2] = theme.getStyle(71, super.serviceId);
                break;
        }
        TableView form = new TableView(this, this);
        form.setStyle(1);
        // Zero-padding header page hung on the table. refresh lays it out to the table width.
        BasePage header = new BasePage();
        header.padding = 0;
        form.page = header;
        return form;
    }

    /**
     * The base result is ignored, so the form always counts as valid.
     */
    public boolean validate() {
        super.validate();
        return true;
    }

    public void onSelect() {
        // Service 10009 marks the controller as closing and sets only the right soft key. Other
        // services set both soft-key labels.
        if (super.serviceId == 10009) {
            getController().setClosing(true);
            setRightKeyLabel(1012);
        } else {
            setLeftKeyLabel(1055);
            setRightKeyLabel(1012);
        }
    }

    public void refresh(BasePage page) {
        TableView form = (TableView) page;
        BasePage header = form.page;
        if (header != null) {
            header.layout(form.getWidth(), viewport);
        }
        form.setBounds(viewport);
    }

    public void attach() {
        // status must be set before reset, since createCell reads it for the header and every
        // presence cell.
        status = app.getPresenceStatus();
        super.attach();
        TableView form = getModel();
        form.reset();
        // Events 19 and 27 are handled in handle. Events 9 and 11 go straight through to the base
        // handler. The same four pairs must be unsubscribed in detach.
        EventBus.subscribe(this, 9, null);
        EventBus.subscribe(this, 11, null);
        EventBus.subscribe(this, 19, app);
        EventBus.subscribe(this, 27, app);
    }

    public void detach() {
        super.detach();
        EventBus.unsubscribe(this, 9, null);
        EventBus.unsubscribe(this, 11, null);
        EventBus.unsubscribe(this, 19, app);
        EventBus.unsubscribe(this, 27, app);
        // Clearing these makes the next attach look the cells up again and reload their text from
        // the app. Each check-box cell is rebuilt from scratch.
        displayNameCell = null;
        customStatusCell = null;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = null;
        }
    }

    /**
     * Rows of section 0 depend on push: row 0 is always the header. Row 1 is the display name if
     * push is enabled, otherwise the custom status. Row 2, present only with push, is the custom
     * status. In section 1, the row index picks from cells.
     */
    public TableCell createCell(TableView form, int section, int index) {
        TableCell cell = null;
        AppContext manager = ManagerRegistry.getContext(super.serviceId);
        ImSession session = manager.getTypedResponse();
        if (section == 0) {
            switch (index) {
                case 0:
                    // The header cell is reused from the table by name if it exists. Its status
                    // text, subtitle, icon and presence icon are refreshed on every call.
                    ContactCell contactCell = (ContactCell) form.findCell("FormContactTableViewCell");
                    if (contactCell == null) {
                        contactCell = new ContactCell("FormContactTableViewCell", this);
                        contactCell.setStyle(3);
                    }
                    contactCell.setStatus(app.getStatusText());
                    // Tag 6 lets handle find this cell with findByTag when event 19 arrives.
                    contactCell.tag = 6;
                    contactCell.setSubtitle(app.textFormatter.formatText(status, false, true, false));
                    contactCell.setIcon(app.getAvatar());
                    contactCell.setPresenceIcon(app.textFormatter.getIconId(status, true, true));
                    cell = contactCell;
                    break;
                case 1:
                    if (session.isPushEnabled()) {
                        cell = createDisplayNameCell(form);
                    } else {
                        cell = createCustomStatusCell(form);
                    }
                    break;
                case 2:
                    cell = createCustomStatusCell(form);
                    break;
            }
        } else if (section == 1) {
            // Label and style are fixed when the cell is made. Only the checked state below is
            // worked out again on each call.
            if (cells[index] == null) {
                cells[index] = new CheckBoxCell(null, this, cellTypes[index], true);
                cells[index].setLabel(LocalStrings.getString(cellIds[index]));
            }
            cell = cells[index];
            // Each presence choice is editable only while it matches the current status
            if (cellIds[index] == 1034 || cellIds[index] == 1057) {
                cells[index].setChecked((status.presenceStatus == 0 && !status.isInvisibleTo) || (status.presenceStatus == 99 && !status.doNotDisturb));
            } else if (cellIds[index] == 1036) {
                cells[index].setChecked((status.presenceStatus == 2 || (!Strings.isEmpty(status.customMessage) && status.doNotDisturb)) && !status.isInvisibleTo);
            } else if (cellIds[index] == 1059) {
                cells[index].setChecked(status.presenceStatus == 9 && !status.isInvisibleTo);
            } else if (cellIds[index] == 15) {
                cells[index].setChecked(status.presenceStatus == 1 && !status.isInvisibleTo);
            } else if (cellIds[index] == 13) {
                cells[index].setChecked(status.presenceStatus == 6 && !status.isInvisibleTo);
            } else if (cellIds[index] == 18) {
                cells[index].setChecked(status.presenceStatus == 8 && !status.isInvisibleTo);
            } else if (cellIds[index] == 1035) {
                cells[index].setChecked(status.isInvisibleTo);
            } else if (cellIds[index] == 1082) {
                cells[index].setChecked(status.isInvisibleTo);
            }
        }
        return cell;
    }

    /**
     * The text is loaded only when the cell is first fetched after attach. Later layout passes
     * return the same cell and keep what the user typed. A null app display name shows as empty.
     */
    private TableCell createDisplayNameCell(TableView form) {
        if (displayNameCell == null) {
            displayNameCell = (TextField) form.findCell("DisplayNameCell");
            if (displayNameCell == null) {
                displayNameCell = new TextField("DisplayNameCell", this);
                displayNameCell.setLabel(LocalStrings.getString(1119));
            }
            String display = app.displayName;
            if (display == null) {
                display = "";
            }
            displayNameCell.setText(display);
        }
        return displayNameCell;
    }

    /**
     * The text is loaded once like the display name, but the length limit and the enabled state
     * are applied again on every call. The editor is disabled while status is invisible.
     */
    private TableCell createCustomStatusCell(TableView form) {
        if (customStatusCell == null) {
            customStatusCell = (TextField) form.findCell("CustomStatusCell");
            if (customStatusCell == null) {
                customStatusCell = new TextField("CustomStatusCell", this);
                customStatusCell.setLabel(LocalStrings.getString(1060));
            }
            String custom = app.getCustomStatus();
            if (custom == null) {
                custom = "";
            }
            customStatusCell.setText(custom);
        }
        customStatusCell.editor.maxLength = textLimit;
        customStatusCell.editor.setEnabled(!status.isInvisibleTo);
        return customStatusCell;
    }

    public void onCellChosen(TableCell cell, TableView form, int section, int index) {
    }

    public int getHeaderHeight(TableView form, int section) {
        return 0;
    }

    public int getCellHeight(TableView form, int section, int index) {
        return 0;
    }

    public int getSectionCount(TableView form) {
        // With service 10009 there is only section 0, so its presence check boxes are never shown.
        if (super.serviceId == 10009) {
            return 1;
        }
        return 2;
    }

    /**
     * Section 0 has 2 rows, or 1 for service 10009, plus one more when push is enabled. Service
     * 10007 with push gives 3 rows: header, display name, custom status. Service 10009 without
     * push gives only the header.
     */
    public int getRowCount(TableView form, int section) {
        int count = 0;
        AppContext manager = ManagerRegistry.getContext(super.serviceId);
        ImSession session = manager.getTypedResponse();
        if (section == 0) {
            if (super.serviceId == 10009) {
                count = 1;
            } else {
                count = 2;
            }
            if (session.isPushEnabled()) {
                count++;
            }
        } else if (section == 1) {
            count = cells.length;
        }
        return count;
    }

    public int getRowHeight(TableView form, int section, int row) {
        // The header row is 50 high, the other section 0 rows are 58, and the check-box rows are
        // 52.
        if (section == 0 && row == 0) {
            return 50;
        }
        if (section == 0) {
            return 58;
        } else {
            return 52;
        }
    }

    public String getSectionTitle(TableView form, int section) {
        return null;
    }

    public boolean onCellClick(TableView form, int section, int index) {
        return true;
    }

    public void handle(AppEvent event) {
        boolean consumed = false;
        // Event 19 refreshes the header's status text and is consumed. Event 27 reloads the
        // display name but is not consumed, so the base handler also sees it.
        if (event.type == 19) {
            BasePage tagged = getModel().findByTag(6);
            if (tagged != null) {
                ContactCell header = (ContactCell) tagged;
                header.setStatus(app.getStatusText());
                header.invalidate();
            }
            consumed = true;
        } else if (event.type == 27) {
            if (displayNameCell != null) {
                displayNameCell.setText(Strings.nullToEmpty(app.displayName));
            }
        }
        if (!consumed) {
            super.handle(event);
        }
    }

    public void onUpdate() {
        // Service 10009 shows no presence choices and skips the sync, so nothing is sent and
        // onUpdate does not dismiss.
        if (super.serviceId != 10009) {
            syncStatus();
        }
    }

    public void onExit() {
        dismiss();
    }

    /**
     * False only for service 10005. There, choosing an invisible option or saving while invisible
     * keeps the custom message.
     */
    private boolean isStatusEnabled() {
        if (super.serviceId == 10005) {
            return false;
        }
        return true;
    }

    /**
     * Radio behaviour across the presence choices. box must be the control of one of the cells,
     * since its index picks the id from cellIds.
     */
    public void onEvent(CheckBox box) {
        // Only a selection does anything. Unticking a box does not change status.
        if (box.isSelected()) {
            // Only one presence choice stays selected
            int newChoice = -1;
            int n = cells.length;
            // Every non-null box is locked. All but the clicked one are unticked, the clicked one
            // is unlocked again, and its index becomes newChoice.
            for (int i = 0; i < n; i++) {
                if (cells[i] != null) {
                    CheckBox choice = cells[i].checkBox;
                    choice.locked = true;
                    if (choice != box) {
                        choice.setSelected(false);
                    } else {
                        choice.locked = false;
                        newChoice = i;
                    }
                }
            }
            int id = cellIds[newChoice];
            // Custom text is cleared when the choice is not one of 1034, 1057, 1036 or 1059, which
            // here means the invisible choices 1035 or 1082. On service 10007, picking 1035 with
            // "at lunch" typed empties the editor. On service 10005, picking 1082 keeps it.
            if (customStatusCell != null && isStatusEnabled()
                    && !Strings.isEmpty(customStatusCell.editor.getText())
                    && id != 1034
                    && id != 1057
                    && id != 1036
                    && id != 1059) {
                customStatusCell.editor.setText("");
            }
            PresenceStatus currentStatus = app.getPresenceStatus();
            // If the app's current message is exactly "Busy" or "Available", the editor is emptied
            // whichever choice was made.
            if (currentStatus.customMessage != null
                    && (currentStatus.customMessage.equals("Busy") || currentStatus.customMessage.equals("Available"))) {
                customStatusCell.editor.setText("");
            }
            // Each choice id becomes a presence code plus the do-not-disturb and invisible flags.
            // The invisible choices set code -2, and 1036 is the only one that turns
            // do-not-disturb on.
            switch (id) {
                case 1034:
                case 1057:
                    status.setPresenceStatus(0);
                    status.setDoNotDisturb(false);
                    status.setInvisibleTo(false);
                    break;
                case 1035:
                case 1082:
                    status.setPresenceStatus(-2);
                    status.setInvisibleTo(true);
                    status.setDoNotDisturb(false);
                    break;
                case 1036:
                    status.setPresenceStatus(2);
                    status.setDoNotDisturb(true);
                    status.setInvisibleTo(false);
                    break;
                case 1059:
                    status.setPresenceStatus(9);
                    status.setDoNotDisturb(false);
                    status.setInvisibleTo(false);
                    break;
                case 13:
                    status.setPresenceStatus(6);
                    status.setDoNotDisturb(false);
                    status.setInvisibleTo(false);
                    break;
                case 15:
                    status.setPresenceStatus(1);
                    status.setDoNotDisturb(false);
                    status.setInvisibleTo(false);
                    break;
                case 18:
                    status.setPresenceStatus(8);
                    status.setDoNotDisturb(false);
                    status.setInvisibleTo(false);
                    break;
            }
        }
    }

    // Sends the edited display name and presence to the client, then closes the form
    private void syncStatus() {
        TextEditor nameEditor;
        String name;
        // The name is sent only when the editor text differs from the app's display name, compared
        // in a way that handles null.
        if (displayNameCell != null && (nameEditor = displayNameCell.editor) != null
                && !Strings.equalsNullSafe(name = nameEditor.getText(), app.displayName)) {
            AppContext manager = ManagerRegistry.getContext(super.serviceId);
            manager.getTypedResponse().setDisplayName(name);
        }
        TextEditor statusEditor;
        if (customStatusCell != null && (statusEditor = customStatusCell.editor) != null) {
            status.setCustomMessage(statusEditor.getText());
        }
        PresenceStatus currentStatus = app.getPresenceStatus();
        // Saving while invisible drops do-not-disturb, and drops the custom message too except on
        // service 10005.
        if (status.isInvisibleTo) {
            if (isStatusEnabled()) {
                status.setCustomMessage(null);
            }
            status.setDoNotDisturb(false);
        }
        String message = status.customMessage;
        // On service 10007, a message of exactly "Busy" with presence 0 becomes presence 2. A
        // message of "Available" with presence 2 becomes presence 0.
        if (message != null && super.serviceId == 10007) {
            if (status.presenceStatus == 0 && message.equals("Busy")) {
                status.setPresenceStatus(2);
            } else if (status.presenceStatus == 2 && message.equals("Available")) {
                status.setPresenceStatus(0);
            }
        }
        // The presence is sent only if it differs from the app's current status. The form is
        // dismissed either way.
        if (!currentStatus.equals(status)) {
            AppContext manager = ManagerRegistry.getContext(super.serviceId);
            manager.getTypedResponse().setPresenceStatus(status);
        }
        dismiss();
    }

    public boolean handleKey(int keyCode, int action) {
        boolean handled = false;
        // Actions 0, 1 and 4 go to the table first. Actions 7, 8 and 9 dismiss the form but leave
        // handled false, so the base handler still gets the key.
        switch (action) {
            case 0:
            case 1:
            case 4:
                KeyHandler target = getModel();
                if (target != null) {
                    handled = target.handleKey(keyCode, action);
                }
                break;
            case 7:
            case 8:
            case 9:
                onExit();
                break;
        }
        if (!handled) {
            handled = super.handleKey(keyCode, action);
        }
        return handled;
    }

    public boolean onOpen(TextEditor item) {
        return false;
    }

    public void onChanged(TextEditor item, int reason) {
        // Any edit clears the dirty flag and redraws the screen.
        setDirty(false);
        refreshScreen();
    }

    public void onToggled(TextEditor item, boolean state) {
    }

    public boolean onCommand(TextEditor item, int commandId, int step, String extra) {
        return false;
    }

    public boolean canSelect(TextEditor item) {
        return true;
    }

    /**
     * When the edited text is not empty, every choice other than 1034, 1057, 1036 and 1059 is
     * unticked. If one of them had been selected, the available choice (1034 or 1057) is ticked in
     * its place. For example, on service 10005 with 1082 selected, typing "hi" unticks 1082 and
     * ticks 1057. Which editor was edited is not checked.
     */
    public void onEdited(TextEditor item) {
        String field = item.getText();
        if (!Strings.isEmpty(field)) {
            int n = cells.length;
            CheckBox available = null;
            boolean resetChoices = false;
            for (int i = 0; i < n; i++) {
                if (cells[i] != null) {
                    CheckBox choice = cells[i].checkBox;
                    int id = cellIds[i];
                    if (id == 1034 || id == 1057 || id == 1036
                            || id == 1059) {
                        if (id == 1034 || id == 1057) {
                            available = choice;
                        }
                    } else {
                        if (choice.isSelected()) {
                            resetChoices = true;
                        }
                        choice.setSelected(false);
                    }
                }
            }
            if (resetChoices) {
                if (available != null) {
                    available.setSelected(true);
                }
            }
        }
    }

    public void onAdded(TextEditor item) {
    }

    public void onCellChanged(TableView model, int section, int row) {
    }

    /**
     * After the base handling, focus goes back to the current text editor, but only if the form is
     * visible and the table contains that editor.
     */
    public void onMessage(int result) {
        super.onMessage(result);
        if (TextEditor.current() != null) {
            focusItem(TextEditor.current());
        }
    }

    private void focusItem(TextEditor item) {
        if (visible) {
            TableView list = getModel();
            if (list != null && list.contains(item)) {
                list.focus(item);
            }
        }
    }

}
