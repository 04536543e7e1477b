package unnamed;

/**
 * Receives key presses as (lcdui key code, action code); see DisplayManager for the action codes.
 */
public interface KeyHandler {
    boolean handleKey(int keyCode, int action);
}
