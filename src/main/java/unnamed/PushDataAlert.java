package unnamed;

/**
 * What a push for a new message does: it marks the sender's chat for the buddy list to reopen
 * when it appears, shows the message as a pop-up when an alert is wanted, and has the session
 * poll again so that the message itself arrives. A push is "USERID=..&SENDER=..&MESSAGE=.."
 * with URL-encoded values.
 */
public final class PushDataAlert {
    private final int appId;

    public PushDataAlert(int appId) {
        this.appId = appId;
    }

    /** 1 when the push named a sender and was acted on, else 0. */
    public final int handleAlert(String pushData, int rid, boolean fireAlert) {
        String sender = field(pushData, "SENDER");
        if (Strings.isEmpty(sender)) {
            return 0;
        }
        AppContext context = ManagerRegistry.getContext(appId);
        SavedSelection selection = (SavedSelection) context.selection;
        selection.key = sender;
        selection.pending = true;
        if (fireAlert) {
            ManagerRegistry.getNotifier(appId).logMessage(appId, sender, field(pushData, "MESSAGE"),
                    System.currentTimeMillis() / 1000L);
        }
        context.getSession().startAsync();
        return 1;
    }

    private static String field(String data, String name) {
        String[] pairs = DataUtils.split(data, '&');
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return UrlEncoder.decode(pairs[i].substring(name.length() + 1));
            }
        }
        return null;
    }
}
