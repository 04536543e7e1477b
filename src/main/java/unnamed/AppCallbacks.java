package unnamed;

/**
 * Marks the app classes that take the app callbacks; nothing calls through it.
 */
public interface AppCallbacks {
}
