package unnamed;

/**
 * The phone's session settings: its locale and how the emoticon grid is laid out.
 */
public final class Session {
    private static final Session instance = new Session();

    private Session() {
    }

    public static Session getInstance() {
        return instance;
    }

    /** The phone's microedition.locale, or "en" where it has none. */
    public final String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return locale == null || locale.length() < 2 ? "en" : locale;
    }

    public final int getIconColumns() {
        return 5;
    }

    /** 0: the grid sets its cells' bounds itself. */
    public final int getIconLayoutMode() {
        return 0;
    }

    /** No shortcut labels are drawn over the grid's cells. */
    public final boolean isShortcutLabelEnabled() {
        return false;
    }

    public final int getShortcutChar(int index) {
        return 0;
    }
}
