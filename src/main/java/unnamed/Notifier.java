package unnamed;

/**
 * Tells the user of the app's news: messages are shown as a pop-up outside the program, and the
 * screen is painted again when something changed.
 */
public abstract class Notifier {
    /** The app this notifier serves. */
    public final int appId;

    public Notifier(int appId) {
        this.appId = appId;
    }

    public abstract void showPopup(int appId, String author, String content, long time);

    /** Shows a message that arrived while the program is not in front. */
    public final void logMessage(int appId, String author, String text, long time) {
        showPopup(appId, author, text, time);
    }

    public final void refresh() {
        DisplayManager.getInstance().repaint();
    }

    /** Paints again, unless the program is in the background. */
    public final void refresh(boolean inBackground) {
        if (!inBackground) {
            refresh();
        }
    }

    public final void onLoginResult(String username, String session, String token, boolean resume) {
        Log.info("Signed in as " + username + (resume ? " (session resumed)" : ""));
    }
}
