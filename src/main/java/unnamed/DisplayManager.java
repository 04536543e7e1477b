package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen root and the Canvas the MIDlet shows. It paints the current screen (sized to the
 * canvas) and the overlay page, turns key codes into action codes for the key handler (or the
 * screen when none holds the keys), repeats held keys through KeyRepeater and passes pointer
 * input to the screen as events.
 * <p>
 * Action codes: 0 down, 1 up, 2 left, 3 right, 4 select (fire), 5 left soft key, 8 right soft
 * key, 9 clear/back; -1 for any other key.
 * Pointer event types: 0 pressed, 1 released, 2 moved, 3 tap, 4 long press, 5 double tap.
 */
public final class DisplayManager extends Canvas implements KeyHandler {
    /** A release within this distance of the press is a tap. */
    private static final int TAP_SLOP = 8;

    static DisplayManager instance;

    /** The page shown. */
    public BasePage screen = null;

    private KeyHandler keyHandler = null;
    private MemoryOverlayPage overlay = null;
    private final Lock lock = new Lock("DisplayManager");
    private int pressX;
    private int pressY;
    /** The thread that paints, while it paints; what it changes asks for no new paint. */
    private Thread painter = null;
    /** Set when a layout was made invalid while painting: the screen is painted again at once, up to thrice. */
    boolean relayoutNeeded = false;

    private DisplayManager() {
        setFullScreenMode(true);
    }

    public static synchronized DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    /** Held around store updates so that painting never sees them half done. */
    public final void lock() {
        lock.lock();
    }

    public final void unlock() {
        lock.unlock();
    }

    public final void paint(Graphics g) {
        lock.lock();
        painter = Thread.currentThread();
        try {
            int pass = 0;
            do {
                relayoutNeeded = false;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (screen != null) {
                    screen.setBounds(0, 0, getWidth(), getHeight());
                    screen.paint(g, new Rect(0, 0, getWidth(), getHeight()));
                }
            } while (relayoutNeeded && ++pass < 3);
            if (overlay != null) {
                overlay.paintMemory(g, new Rect(0, 0, getWidth(), getHeight()));
            }
        } finally {
            painter = null;
            lock.unlock();
        }
    }

    /** True on the thread that paints, while it paints. */
    public final boolean isPainting() {
        return painter == Thread.currentThread();
    }

    /** Makes the page the overlay painted over the screen. */
    public final void register(MemoryOverlayPage page) {
        overlay = page;
        repaint();
    }

    // ---- keys ----------------------------------------------------------------------------

    /**
     * Gives the keys to the handler. The current holder, if a page, is deactivated first; if it
     * refuses, the request fails.
     */
    public final boolean requestKeyHandler(KeyHandler handler) {
        KeyHandler current = keyHandler;
        if (current != null && current != handler && current instanceof BasePage
                && ((BasePage) current).activated && !((BasePage) current).deactivate()) {
            return false;
        }
        keyHandler = handler;
        return true;
    }

    public final KeyHandler getKeyHandler() {
        return keyHandler;
    }

    public final void setKeyHandler(KeyHandler handler) {
        keyHandler = handler;
    }

    /** The action code for an lcdui key code; see the class comment. */
    private int getAction(int keyCode) {
        switch (keyCode) {
            case -6:
                return 5;
            case -7:
                return 8;
            case -8:
                return 9;
        }
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // not a key of this device
        }
        switch (gameAction) {
            case DOWN:
                return 0;
            case UP:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
            default:
                return -1;
        }
    }

    /** Gives the key to the key handler, or to the screen when no handler holds the keys. */
    public final boolean handleKey(int keyCode, int action) {
        KeyHandler target = keyHandler != null ? keyHandler : screen;
        boolean handled = target != null && target.handleKey(keyCode, action);
        if (handled) {
            repaint();
        }
        return handled;
    }

    /** Directional keys repeat while held; other keys repeat once. */
    protected final void keyPressed(int keyCode) {
        int action = getAction(keyCode);
        KeyRepeater.start(keyCode, this, action >= 0 && action <= 3);
        handleKey(keyCode, action);
    }

    public final void keyRepeated(int keyCode) {
        handleKey(keyCode, getAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        KeyRepeater.stop(keyCode, this);
    }

    // ---- pointer -------------------------------------------------------------------------

    public final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        dispatch(0, x, y);
    }

    /** A release near the press point is also a tap. */
    public final void pointerReleased(int x, int y) {
        dispatch(1, x, y);
        if (Math.abs(x - pressX) <= TAP_SLOP && Math.abs(y - pressY) <= TAP_SLOP) {
            tap(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        pointerEvent(x, y);
    }

    public final void pointerEvent(int x, int y) {
        dispatch(2, x, y);
    }

    public final void tap(int x, int y) {
        dispatch(3, x, y);
    }

    public final void longPress(int x, int y) {
        dispatch(4, x, y);
    }

    public final void doubleTap(int x, int y) {
        dispatch(5, x, y);
    }

    private void dispatch(int type, int x, int y) {
        BasePage page = screen;
        if (page != null) {
            page.handleEvent(new Event(0, 0, System.currentTimeMillis(),
                    new PointerAction(page, page, null, type, x, y, null)));
            repaint();
        }
    }
}
