package unnamed;

/**
 * The comet event buddyRequest ({"sender", "message"}): another account asks to add the user as
 * a buddy. The user answers yes or no in a dialog over the current screen. Yes accepts: the
 * sender is added to the user's buddies (ContactAddTask) and the app hears onAuthSucceeded; no
 * declines: DeclineBuddyRequestTask takes the request off the server and the app hears
 * onAuthFailed.
 */
public final class BuddyRequestHandler extends BaseHandler implements DialogListener {
    private static final int YES = 1074;
    private static final int NO = 1075;

    private String sender = null;

    public final void handle(CometMessage e) {
        try {
            sender = e.payload.getString("sender").toLowerCase();
        } catch (ApiException ex) {
            return;
        }
        String text = Strings.format(LocalStrings.getString(1231),
                new String[] {sender, e.payload.optString("message")});
        new AlertDialog(null, text, this, AlertDialog.YES_NO).show();
    }

    public final void onWillDismissDialog(AlertDialog dialog, int result) {
    }

    public final void onDialogDismissed(AlertDialog dialog, int result) {
        if (result == YES) {
            session.addBuddy(null, sender, null, null);
            session.app.onAuthSucceeded(sender, null, null);
        } else {
            DeclineBuddyRequestTask task = new DeclineBuddyRequestTask();
            task.session = session;
            task.buddyId = sender;
            session.enqueueCommand(task);
            session.app.onAuthFailed(sender, LocalStrings.getString(NO), 0, null);
        }
    }
}
