package unnamed;

/**
 * A listener a context may hold; no part of this program sets one.
 */
public class Listener {
}
