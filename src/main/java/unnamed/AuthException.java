package unnamed;

public final class AuthException extends Exception {
}
