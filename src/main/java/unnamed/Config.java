package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Program-wide flags, at the values this build runs its jobs with.
 */
public final class Config {
    public static MIDlet midlet;
    /** The program; also in Config.midlet. */
    public static MessengerMIDlet app;
    public static boolean runningAsMidlet = true;
    public static boolean suspended = false;
    public static boolean rightToLeft = false;
    public static boolean filterPartialMessages = false;
    public static boolean noGroupOption = false;
    public static boolean persistentModal = false;
    public static boolean showUnknownError = false;
    public static boolean syncPromptEnabled = false;
    public static boolean trackSendState = true;
    public static long lastSignOut;

    private Config() {
    }
}
