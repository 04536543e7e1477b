package unnamed;

/**
 * Interface to be implemented by objects told when a <code>CheckBox</code>
 * (check box or choice) is toggled.
 *
 */
public interface CheckBoxListener {
    /**
     * Method called when an event is received.
     *
     *@param box the check box that was toggled.
     */
    public abstract void onEvent(CheckBox box);
}
