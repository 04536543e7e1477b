package unnamed;

/**
 * The settings of the messenger account that YahooService runs, in the store "yahoosettings".
 */
public final class YahooSettings extends MessengerSettings {

    public YahooSettings() {
        super("yahoosettings", (short) 0);
    }

    public final boolean isSignedIn() {
        return this.store.getBoolean(16);
    }

    public final void setSignedIn(boolean signedIn) {
        this.store.put(16, signedIn);
    }
}
