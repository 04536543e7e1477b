package unnamed;

/**
 * A form whose rows take the focus and the keys.
 */
public interface Focusable {
}
