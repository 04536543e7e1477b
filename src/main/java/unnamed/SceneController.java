package unnamed;

import java.util.Vector;

/**
 * The ignore list: the IDs the app's context holds (ContactManager.items, filled when the list
 * arrives), one per line; select asks to take the first one off the list, which the session's
 * IgnoreListTask does on the server.
 */
public final class SceneController extends TextScreen {
    private static final int REMOVE = 1033;
    private static final int BACK = 1056;

    private int titleId = 1107;

    /** Shows the list under this title. */
    public final void navigate(int titleId) {
        this.titleId = titleId;
    }

    public final void closeModal() {
        dismiss();
    }

    public final void onAppear() {
        setTitle(LocalStrings.getString(titleId), -1);
        setLeftCommand(REMOVE);
        setRightCommand(BACK);
        EventBus.subscribe(this, 25, null);
        refresh();
        super.onAppear();
    }

    public final void onDisappear() {
        EventBus.unsubscribe(this, 25, null);
    }

    public final void handle(AppEvent event) {
        refresh();
        DisplayManager.getInstance().repaint();
    }

    public final void onActionClick(SelectionState sender, int id) {
        Vector items = contactManager.items;
        if (id == REMOVE && items != null && items.size() > 0) {
            IgnoreListTask task = new IgnoreListTask();
            task.session = contactManager.getSession();
            task.username = (String) items.elementAt(0);
            task.session.enqueueCommand(task);
            items.removeElementAt(0);
            refresh();
        } else if (id == BACK) {
            dismiss();
        }
    }

    private void refresh() {
        StringBuffer lines = new StringBuffer();
        Vector items = contactManager.items;
        for (int i = 0; items != null && i < items.size(); i++) {
            lines.append(items.elementAt(i)).append('\n');
        }
        text.setText(lines.toString());
    }
}
