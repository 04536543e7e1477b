package unnamed;

import java.util.Vector;

/**
 * The ignore list: the IDs the app's context holds (AppContext.ignoredIds, filled when the list
 * arrives), a row each; up and down pick one, and the left soft key takes the picked one off the
 * list, which the session's IgnoreListTask does on the server, and unblocks its contact.
 */
public final class IgnoreListScreen extends BaseViewController implements TableSource {
    private static final int REMOVE = 1033;
    private static final int BACK = 1056;

    private int titleId = 1107;
    TableView list = null;

    /** Shows the list under this title. */
    public final void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public final void closeModal() {
        dismiss();
    }

    public final boolean buildLayout() {
        super.buildLayout();
        list = new TableView(this, this);
        getRootView().addChild(list);
        return true;
    }

    public final void relayoutList(BasePage page) {
        super.relayoutList(page);
        list.setBounds(0, headerHeight, page.getWidth(), page.getHeight() - headerHeight);
    }

    public final void onAppear() {
        setTitle(LocalStrings.getString(titleId), -1);
        setLeftCommand(REMOVE);
        setRightCommand(BACK);
        EventBus.subscribe(this, 25, null);
        list.reset();
        super.onAppear();
    }

    public final void onDisappear() {
        EventBus.unsubscribe(this, 25, null);
    }

    public final void handle(AppEvent event) {
        list.reset();
        DisplayManager.getInstance().repaint();
    }

    /** Up and down go to the list first. */
    public final boolean onKeyEvent(int keyCode, int action) {
        return list.handleKey(keyCode, action) || super.onKeyEvent(keyCode, action);
    }

    public final void onActionClick(PopupMenu sender, int id) {
        Vector items = context.ignoredIds;
        if (id == REMOVE && list.hasSelection()) {
            IgnoreListTask task = new IgnoreListTask();
            task.session = context.getSession();
            task.username = (String) items.elementAt(list.focusIndex);
            task.session.enqueueCommand(task);
            items.removeElementAt(list.focusIndex);
            ContactEntry buddy = app.getContactList().find(task.username);
            if (buddy != null) {
                buddy.setBlocked(false);
            }
            list.clearCells();
        } else if (id == BACK) {
            dismiss();
        }
    }

    public final int getSectionCount(TableView table) {
        return 1;
    }

    public final int getRowCount(TableView table, int section) {
        return context.ignoredIds == null ? 0 : context.ignoredIds.size();
    }

    /** A row per ID, kept by the ID. */
    public final TableCell createCell(TableView table, int section, int row) {
        String id = (String) context.ignoredIds.elementAt(row);
        TableCell cell = table.findCell(id);
        if (cell == null) {
            cell = new TableCell(id);
            cell.setText(id);
            cell.setLeftMargin(2);
        }
        return cell;
    }

    public final int getRowHeight(TableView table, int section, int row) {
        return getHeaderBarHeight();
    }

    public final String getSectionTitle(TableView table, int section) {
        return null;
    }

    public final void onCellChosen(TableCell cell, TableView table, int section, int row) {
    }

    public final boolean onCellClick(TableView table, int section, int row) {
        return false;
    }

    public final int getHeaderHeight(TableView table, int section) {
        return 0;
    }

    public final void onCellChanged(TableView table, int section, int row) {
    }
}
