package unnamed;

/**
 * Thrown by HttpTask.checkResponse once the session's cookies were refreshed: the task that got
 * it is to be retried.
 */
public final class CookiesRefreshedException extends AuthException {
}
