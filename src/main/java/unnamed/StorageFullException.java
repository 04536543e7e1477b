/*
 * A checked exception with no members, so callers must catch or declare it.
 */
package unnamed;

public final class StorageFullException extends Exception {
}
