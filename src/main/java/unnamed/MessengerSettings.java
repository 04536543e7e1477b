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

    /** The sign-in form's "invisible" check box. */
    public final boolean isSignInInvisible() {
        return this.store.getBoolean(14);
    }

    public final void setSignInInvisible(boolean invisible) {
        this.store.put(14, invisible);
    }

    /** The "show offline buddies" check box. */
    public final boolean isShowOffline() {
        return this.store.getBoolean(15);
    }

    public final void setShowOffline(boolean show) {
        this.store.put(15, show);
    }
}
