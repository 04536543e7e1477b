package unnamed;

/**
 * The server addresses: host is the host[:port] of the sign-in service and of the API before a
 * session names its own server; baseUrl and imageHost (with their scheme) are what the icon
 * requests are built on. The defaults are this machine's stand-in server; the app may set others.
 */
public final class ServerConfig {
    public static String host = "localhost:8480";
    public static String baseUrl = "http://localhost:8480";
    public static String imageHost = "http://localhost:8480";

    private ServerConfig() {
    }
}
