package unnamed;

public final class AppFlags {
    /** Set until the buddy list has handled the first start. */
    public static boolean firstStart = true;

    private AppFlags() {
    }
}
