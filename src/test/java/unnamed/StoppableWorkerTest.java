/*
 * Checks StoppableWorker's start and stop cycle with two subclasses. Counter counts its
 * processOnce calls, sleeps 20 ms in each and counts its onStopped calls; Spinner loops without
 * sleeping. Stopping must return only after the loop has ended, call onStopped once per run, and
 * allow the worker to start again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoppableWorkerTest {

    static class Counter extends StoppableWorker {
        /**
         * volatile because the worker thread writes these and the test thread reads them.
         */
        volatile int runs;
        volatile int stopped;

        Counter() {
            super("counter");
        }

        public void processOnce() throws InterruptedException {
            runs++;
            Thread.sleep(20);
        }

        public void onStopped() {
            stopped++;
        }
    }

    @Test(timeout = 10000)
    public void stopWaitsForTheLoopToEndAndTheWorkerCanStartAgain() throws Exception {
        Counter worker = new Counter();
        worker.start();
        assertTrue(worker.isRunning());
        Thread.sleep(100);
        worker.stop();
        assertFalse(worker.isRunning());
        int runs = worker.runs;
        Thread.sleep(100);
        // The count taken after stop must not grow over the next 100 ms, so a loop still running
        // would fail here.
        assertEquals("no work after stop returned", runs, worker.runs);
        assertEquals(1, worker.stopped);

        worker.start();
        Thread.sleep(100);
        // The second run is ended through stopThread(true); runs grew and onStopped reached 2, so
        // a restarted worker runs and stops like the first.
        worker.stopThread(true);
        assertTrue(worker.runs > runs);
        assertEquals(2, worker.stopped);
    }

    static class Spinner extends StoppableWorker {
        int spins;

        Spinner() {
            super("spinner");
        }

        /**
         * The loop never sleeps or waits, so the 10-second timeout fails the test if stop cannot
         * end it.
         */
        public void processOnce() {
            spins++;
        }
    }

    @Test(timeout = 10000)
    public void stopFromAnotherThreadEndsABusyLoop() throws Exception {
        Spinner worker = new Spinner();
        worker.start();
        Thread.sleep(1000);
        worker.stop();
        assertFalse(worker.isRunning());
    }
}
