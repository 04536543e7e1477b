/*
 * Tests BoundedQueue. A put blocks while the queue is at capacity, and poll waits up to its time,
 * giving null when nothing comes. A put from another thread wakes a waiting poll, and offerFirst
 * puts an item at the head.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedQueueTest {

    @Test(timeout = 10000)
    public void fullQueueBlocksProducerUntilPollMakesRoom() throws Exception {
        final BoundedQueue queue = new BoundedQueue(2);
        queue.put("a");
        queue.put("b");
        Thread producer = new Thread(new Runnable() {
            public void run() {
                try {
                    queue.put("c");
                } catch (InterruptedException e) {
                }
            }
        });
        producer.start();
        // After 300 ms the producer is still alive, so its put into the full queue of two is
        // blocked.
        producer.join(300);
        assertTrue("a put into a full queue must wait", producer.isAlive());
        assertEquals(2, queue.size());

        // Taking a out frees a place, so the producer's c goes in and the size returns to 2.
        assertEquals("a", queue.poll(1000));
        producer.join(5000);
        assertEquals(2, queue.size());
        assertEquals("b", queue.take());
        assertEquals("c", queue.take());
    }

    @Test(timeout = 10000)
    public void pollWaitsItsTimeThenGivesNull() throws Exception {
        BoundedQueue queue = new BoundedQueue(3);
        long start = System.currentTimeMillis();
        assertNull(queue.poll(300));
        // 290 rather than 300 leaves some room for the clock's granularity.
        assertTrue(System.currentTimeMillis() - start >= 290);
    }

    @Test(timeout = 10000)
    public void pollIsWokenByPutFromAnotherThread() throws Exception {
        final BoundedQueue queue = new BoundedQueue(3);
        new Thread(new Runnable() {
            public void run() {
                // The delay lets poll start waiting before the put arrives.
                Timing.delay(200);
                try {
                    queue.put("late");
                } catch (InterruptedException e) {
                }
            }
        }).start();
        assertEquals("late", queue.poll(5000));
    }

    @Test
    public void offerFirstGoesAheadOfQueuedItemsAndClearEmpties() throws Exception {
        BoundedQueue queue = new BoundedQueue(1);
        queue.put("queued");
        // offerFirst succeeds on a queue already holding its capacity of one, leaving two items.
        queue.offerFirst("retry");
        assertEquals(2, queue.size());
        assertEquals("retry", queue.take());
        assertEquals("queued", queue.take());
        queue.put("x");
        queue.clear();
        assertNull(queue.poll(0));
    }
}
