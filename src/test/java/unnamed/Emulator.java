package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Test helper: starts MicroEmulator once per test run, headless, with in-memory record stores,
 * so that the tested code runs inside the emulator's MIDP (lcdui, RMS).
 */
public final class Emulator {
    private static Probe midlet;

    /** The MIDlet MicroEmulator starts; it only says that the emulator is up. */
    public static final class Probe extends MIDlet {
        protected void startApp() {
            synchronized (Emulator.class) {
                midlet = this;
                Emulator.class.notifyAll();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public static synchronized MIDlet start() throws InterruptedException {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", Probe.class.getName()});
            long end = System.currentTimeMillis() + 20000;
            while (midlet == null && System.currentTimeMillis() < end) {
                Emulator.class.wait(500);
            }
        }
        return midlet;
    }
}
