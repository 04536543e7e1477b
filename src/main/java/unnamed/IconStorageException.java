/*
 * A checked exception carrying only a message, with no other state.
 */
package unnamed;

public final class IconStorageException extends Exception {

    public IconStorageException(String message) {
        super(message);
    }
}
