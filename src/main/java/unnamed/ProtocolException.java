/*
 * A checked exception that adds no fields, constructors or methods to Exception.
 */
package unnamed;

public final class ProtocolException extends Exception {
}
