package unnamed;

/**
 * Files chat messages under their conversation: the thread with the peer is found by the peer's
 * ID (or made and stored), and the message goes to the app, which stores it in its message store
 * and tells the screens.
 */
public final class MessageHistory {

    /**
     * incoming: a message from the peer (stored as arrived); otherwise one the user sent.
     */
    public static void add(String peer, String text, ImSession session, long time, boolean incoming) {
        MessengerBaseApp app = (MessengerBaseApp) session.listener;
        ChatDatabase threads = app.getChatDatabase();
        ChatThread thread = threads.findByAlias(peer);
        if (thread == null) {
            thread = new ChatThread(new String[] { peer.toLowerCase() });
            threads.saveOrUpdate(thread);
        }
        MessageDetails message = app.getMessageStore().newMessage();
        message.text = text;
        message.timestamp = time;
        message.threadId = thread.id;
        message.setFrom(peer);
        if (incoming) {
            session.listener.onMessageReceived(thread, session.contactList.find(peer.toLowerCase()), message);
        } else {
            session.listener.onMessageSent(thread, message);
        }
    }
}
