package unnamed;

public final class Timing {

    private Timing() {
    }

    /** Sleeps for msecs; an interrupt ends the sleep early and stays set on the thread. */
    public static void delay(long msecs) {
        try {
            Thread.sleep(msecs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
