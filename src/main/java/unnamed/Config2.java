package unnamed;

/**
 * The server addresses that the icon requests are built on.
 */
public final class Config2 {
    public static String baseUrl;
    public static String imageHost;

    private Config2() {
    }
}
