package unnamed;

/**
 * Subtype of <code>ResultListener</code> without additional methods.
 *
 */
public interface Listener2 extends ResultListener {

}
