package unnamed;

/**
 * The conversation list: a ThreadCell row for each thread of the app's chat database. Select
 * opens the chat with the thread's buddy; the left soft key deletes the focused conversation and
 * its messages; the right soft key goes back. It follows event 16 (the threads changed).
 */
public final class ConversationListScreen extends BaseViewController implements TableSource {
    private static final int DELETE = 1230;
    private static final int BACK = 1056;

    private TableView list = null;

    public final boolean buildLayout() {
        super.buildLayout();
        list = new TableView(this, this);
        list.drawDividers = true;
        list.dividerColor = 0xAAAAAA;
        getRootView().addChild(list);
        return true;
    }

    public final void relayoutList(BasePage page) {
        super.relayoutList(page);
        list.setBounds(0, headerHeight, page.getWidth(), page.getHeight() - headerHeight);
    }

    public final void onAppear() {
        setTitle(LocalStrings.getString(1229), -1);
        setLeftCommand(DELETE);
        setRightCommand(BACK);
        EventBus.subscribe(this, 16, null);
        list.reset();
        super.onAppear();
    }

    public final void onDisappear() {
        EventBus.unsubscribe(this, 16, null);
    }

    public final void handle(AppEvent event) {
        list.clearCells();
    }

    /** Up, down and select go to the list first. */
    public final boolean onKeyEvent(int keyCode, int action) {
        return list.handleKey(keyCode, action) || super.onKeyEvent(keyCode, action);
    }

    public final void onActionClick(PopupMenu sender, int id) {
        if (id == DELETE && list.getCell() != null) {
            ThreadCell row = (ThreadCell) list.getCell();
            long thread = row.thread.id;
            row.dispose();
            app.getChatDatabase().removeById(thread);
            list.clearCells();
        } else if (id == BACK) {
            dismiss();
        }
    }

    public final int getSectionCount(TableView table) {
        return 1;
    }

    public final int getRowCount(TableView table, int section) {
        return app.getChatDatabase().size();
    }

    /** One row per thread, made once and kept by the thread's id. */
    public final TableCell createCell(TableView table, int section, int row) {
        ChatThread thread = app.getChatDatabase().getAt(row);
        if (thread == null) {
            return null;
        }
        ThreadCell cell = (ThreadCell) table.findCell("thread" + thread.id);
        if (cell == null) {
            cell = new ThreadCell("thread" + thread.id, this);
            cell.app = app;
            cell.setThread(thread);
        }
        return cell;
    }

    public final int getRowHeight(TableView table, int section, int row) {
        return 42;
    }

    public final String getSectionTitle(TableView table, int section) {
        return null;
    }

    /** Opens the chat with the row's buddy. */
    public final void onCellChosen(TableCell cell, TableView table, int section, int row) {
        String[] peers = ((ThreadCell) cell).thread.aliases();
        if (peers.length > 0) {
            ChatController chat = (ChatController) ManagerRegistry.getChat(serviceId);
            chat.resetChat();
            chat.setBuddyId(peers[0]);
            presentModal(chat);
        }
    }

    public final boolean onCellClick(TableView table, int section, int row) {
        return true;
    }

    public final int getHeaderHeight(TableView table, int section) {
        return 0;
    }

    public final void onCellChanged(TableView table, int section, int row) {
    }
}
