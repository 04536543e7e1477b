package unnamed;

/**
 * The messenger account's settings: the Settings fields plus the typing notices.
 */
public class MessengerSettings extends Settings {

    public MessengerSettings(String key, short flags) {
        super(key, flags);
    }

    /** Whether typing notices are supported. */
    public final boolean isTypingEnabled() {
        return this.store.getBoolean(13);
    }

    public final void setTypingEnabled(boolean enabled) {
        this.store.put(13, enabled);
    }

    /** The "send typing notices" check box. */
    public final boolean getTypingFlag() {
        return this.store.getBoolean(14);
    }

    public final void setTypingFlag(boolean typing) {
        this.store.put(14, typing);
    }

    /** The "show offline buddies" check box. */
    public final boolean isSettingEnabled() {
        return this.store.getBoolean(15);
    }

    public final void setSettingEnabled(boolean enabled) {
        this.store.put(15, enabled);
    }
}
