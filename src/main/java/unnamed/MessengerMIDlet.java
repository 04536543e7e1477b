package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program. It points the client at its servers (the application properties messenger-host
 * and messenger-image-url, else the stand-in on this machine), installs the text metrics and
 * the theme, wires the registry, shows the screen root and opens the first screen: the sign-in
 * screen, or the buddy list when an account is stored with its password remembered, whose session
 * it then resumes.
 */
public final class MessengerMIDlet extends MIDlet {
    public static final int APP_ID = 10001;

    private boolean started = false;
    private boolean inFront = false;

    protected void startApp() {
        inFront = true;
        if (started) {
            DisplayManager.getInstance().repaint();
            return;
        }
        started = true;
        Config.midlet = this;
        Config.app = this;
        AppConfig.app = this;
        ServerConfig.host = property("messenger-host", ServerConfig.host);
        ServerConfig.baseUrl = property("messenger-image-url", ServerConfig.baseUrl);
        ServerConfig.imageHost = ServerConfig.baseUrl;
        new TextMeasurer();
        new YahooTheme();
        ManagerRegistry.setInstance(new AppRegistry());
        AppConfig.sessionList.add(APP_ID);

        YahooService app = (YahooService) ManagerRegistry.getContext(APP_ID).getData();
        AppConfig.currentApp = app;
        Display.getDisplay(this).setCurrent(DisplayManager.getInstance());
        ViewController signIn = ManagerRegistry.getSignInScreen(APP_ID);
        if (app.isReady() && app.isSignedIn() && app.settings().isSavePassword()) {
            ManagerRegistry.getBuddyList(APP_ID).show();
            app.tryLogin();
        } else {
            signIn.show();
        }
    }

    protected void pauseApp() {
        inFront = false;
    }

    protected void destroyApp(boolean unconditional) {
        YahooService app = YahooService.getInstance();
        if (app != null) {
            app.closeDatabase();
        }
        RecordStoreHandle.closeAll();
    }

    /** The session of the service with this id, over its stored session settings. */
    public final ImSession createSession(int appId) {
        return new ImSession(new SessionSettings(new PrefStore("yahoosession", 1, true)));
    }

    /** Whether the program is in front, so that news shows on its own screens. */
    public final boolean isInFront() {
        return inFront;
    }

    private String property(String name, String fallback) {
        String value = getAppProperty(name);
        return value == null || value.length() == 0 ? fallback : value;
    }
}
