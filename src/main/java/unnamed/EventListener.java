package unnamed;

/**
 * Interface to be implemented by objects told when a <code>ModeSwitchPanel</code>
 * (check box or choice) is toggled.
 *
 */
public interface EventListener {
    /**
     * Method called when an event is received.
     *
     *@param g the panel that was toggled.
     */
    public abstract void onEvent(ModeSwitchPanel g);
}
