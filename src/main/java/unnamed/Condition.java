package unnamed;

/**
 * A condition of a ReentrantLock. await frees the lock while it waits and holds it again when it
 * returns; a wake-up may be early, so callers test their state in a loop.
 */
public final class Condition {
    private final ReentrantLock lock;

    Condition(ReentrantLock lock) {
        this.lock = lock;
    }

    public final void await() throws InterruptedException {
        synchronized (lock) {
            lock.releaseAndWait(0L);
        }
    }

    /** Waits at most msecs milliseconds; a value of zero or less returns at once. */
    public final void await(long msecs) throws InterruptedException {
        if (msecs <= 0L) {
            return;
        }
        synchronized (lock) {
            lock.releaseAndWait(msecs);
        }
    }

    public final void signal() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
