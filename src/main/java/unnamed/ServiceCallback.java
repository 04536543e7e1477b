package unnamed;

/**
 * Marks the app classes that take service callbacks; nothing calls through it.
 */
public interface ServiceCallback {
}
