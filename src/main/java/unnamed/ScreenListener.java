package unnamed;

/**
 * Receives an event number together with the list it concerns.
 */
public interface ScreenListener {
    void onEvent(SelectionState list, int event);
}
