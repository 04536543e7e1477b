package unnamed;

/**
 * The sign-in service's Y and T cookies, sent with every request of the session.
 */
public final class AuthCookies {
    public String yCookie;
    public String tCookie;

    public AuthCookies(String yCookie, String tCookie) {
        this.yCookie = yCookie;
        this.tCookie = tCookie;
    }

    /** The value of a Cookie header, e.g. "Y=v=1&n=ab; T=z=cd". */
    public final String toCookieHeader() {
        return "Y=" + yCookie + "; T=" + tCookie;
    }
}
