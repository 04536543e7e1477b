/*
 * Tests AppContext.getData through a subclass whose createData counts its calls, can throw once,
 * and can be held inside itself on the gate monitor. One test expects getData to build again after
 * a failed build. The other holds one context's build on a thread and expects another context to
 * finish its own build meanwhile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The context builds its data once: again after a failed build, and in each context apart. */
public class AppContextTest {

    static class Context extends AppContext {
        int builds;
        boolean failOnce;
        final Object gate = new Object();
        boolean held;
        boolean inside;

        public MessengerBaseApp createData() {
            builds++;
            if (failOnce) {
                failOnce = false;
                throw new RuntimeException("no data");
            }
            // Setting inside and notifying tells the test thread the build has begun; the build
            // then waits while held is true.
            synchronized (gate) {
                inside = true;
                gate.notifyAll();
                while (held) {
                    try {
                        gate.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    @Test
    public void aFailedBuildIsTriedAgain() {
        Context context = new Context();
        context.failOnce = true;
        try {
            context.getData();
            fail();
        } catch (RuntimeException expected) {
        }
        context.getData();
        assertEquals(2, context.builds);
    }

    /**
     * If the second context waited for the first one's build, the test would hang; the timeout
     * turns that into a failure.
     */
    @Test(timeout = 20000)
    public void aContextBuildsWhileAnotherIsBuilding() throws Exception {
        final Context first = new Context();
        first.held = true;
        Thread building = new Thread() {
            public void run() {
                first.getData();
            }
        };
        building.start();
        synchronized (first.gate) {
            while (!first.inside) {
                first.gate.wait();
            }
        }
        Context second = new Context();
        try {
            second.getData();
        } finally {
            synchronized (first.gate) {
                first.held = false;
                first.gate.notifyAll();
            }
            building.join();
        }
        assertEquals(1, second.builds);
    }
}
