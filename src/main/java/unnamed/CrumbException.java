/*
 * A checked exception that carries only the message passed to it.
 */
package unnamed;

public final class CrumbException extends Exception {

    public CrumbException(String message) {
        super(message);
    }
}
