package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The request thread's queue loop and the text helpers that need no phone. */
public class HelpersTest {

    static Task task(final boolean deferred) {
        return new Task() {
            public boolean isDeferred() {
                return deferred;
            }

            public void runTask() {
                // the ready task ends the loop
                Thread.currentThread().interrupt();
            }
        };
    }

    @Test(timeout = 10000)
    public void aDeferredTaskLetsTheReadyTaskBehindItRun() throws Exception {
        RequestProcessor processor = new RequestProcessor();
        processor.queue = new BoundedQueue(10);
        processor.queue.put(task(true));
        processor.queue.put(task(false));
        Thread thread = new Thread(processor);
        thread.start();
        thread.join(5000);
        boolean looping = thread.isAlive();
        thread.interrupt();
        assertFalse("the ready task never ran", looping);
    }
}
