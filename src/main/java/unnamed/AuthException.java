package unnamed;

/**
 * Stale sign-in cookies or crumb: fresh ones were fetched (or could not be) and the request is
 * worth sending again. Tasks catch it under this name or as CookiesRefreshedException.
 */
public class AuthException extends RetryableException {
}
