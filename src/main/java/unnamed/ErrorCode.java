package unnamed;

/**
 * Turns an error code from a server reply into the app's own error code (the codes
 * BaseApp.resolveErrorText knows). The server's codes are the app's, except 42 (too many
 * pending buddy authorizations), which the app reports as 16.
 */
public final class ErrorCode {
    private ErrorCode() {
    }

    public static int fromApiCode(int code) {
        return code == 42 ? 16 : code;
    }
}
