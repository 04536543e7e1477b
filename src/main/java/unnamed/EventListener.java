package unnamed;

/**
 * Interface to be implemented by objects that receive <code>Gesture</code>
 * events.
 *
 */
public interface EventListener {
    /**
     * Method called when an event is received.
     *
     *@param g Gesture that was dispatched.
     */
    public abstract void onEvent(Gesture g);
}
