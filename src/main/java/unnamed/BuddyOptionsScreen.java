/*
 * Call setBuddy before the screen appears, because onAppear reads the buddy and, when it has a
 * presence, the formatter. The menu offers the two command ids that getMenuButtonIds returns.
 * Clicking either one runs that command on the context's session and then closes the screen.
 */
package unnamed;

/**
 * A buddy's options: their name, presence and status message, and the commands to remove the
 * buddy from the list or to ignore them.
 */
public final class BuddyOptionsScreen extends TextScreen {
    private static final int REMOVE = 1033;
    private static final int IGNORE = 1224;
    private static final int BACK = 1056;

    private ContactEntry buddy = null;
    private TextFormatter formatter = null;

    public final void setBuddy(ContactEntry buddy, TextFormatter formatter) {
        this.buddy = buddy;
        this.formatter = formatter;
    }

    public final void onAppear() {
        setTitle(buddy.getDisplayName(), -1);
        String presence = buddy.presence == null ? null : formatter.formatText(buddy.presence, true, true, false);
        // The username goes on the first line, and the formatted presence, when there is one, goes
        // on the second.
        text.setText(buddy.getUsername() + "\n" + Strings.nullToEmpty(presence));
        setOptionsCommand(1118);
        setRightCommand(BACK);
        super.onAppear();
    }

    public final int[] getMenuButtonIds() {
        return new int[] {REMOVE, IGNORE};
    }

    public final void onActionClick(PopupMenu sender, int id) {
        ImSession session = context.getSession();
        if (id == REMOVE) {
            session.removeBuddy(buddy);
        } else if (id == IGNORE) {
            session.ignoreUser(buddy.getUsername());
        }
        // Any other id closes the screen without touching the session.
        dismiss();
    }
}
