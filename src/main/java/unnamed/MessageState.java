package unnamed;

/**
 * Where a conversation stands: the thread id with the time and text of its latest message
 * (MessageStore.getLatest, getMessage).
 */
public final class MessageState {
    /** The thread id. */
    public long id;
    public long timestamp;
    private final String text;

    public MessageState(long id, long timestamp, String text) {
        this.id = id;
        this.timestamp = timestamp;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
