package unnamed;

/**
 * Program-wide flags, at the values this build runs its jobs with.
 */
public final class AppConfig {
    public static boolean offlineMode = false;
    public static boolean pollingSuspended = false;
    public static boolean pushEnabled = true;
    public static boolean mpnsSupported = true;
    public static boolean sppPush = false;
    public static boolean sharedItems = true;
    public static boolean legacyMenu = false;
    public static boolean limitKeyRepeat = false;
    public static boolean roundedCells = false;
    public static boolean showButtonBar = false;
    public static boolean showPasswordPrompt = false;
    public static boolean softLineBreaks = false;
    public static boolean useIconSoftKeys = false;
    public static long lastRequestTime;
    public static Scheduler timer = new Scheduler();
    /** The program, the app shown and the ids of the apps it runs. */
    public static MessengerMIDlet app;
    public static BaseApp currentApp;
    public static IntArray sessionList = new IntArray(1, 1, false);

    private AppConfig() {
    }
}
