package unnamed;

/**
 * A reentrant lock: the thread that holds it may lock it again, and it is free once every lock
 * is matched by an unlock. Its conditions wait on the same monitor.
 */
public class ReentrantLock {
    private Thread owner;
    private int holds;

    public final synchronized void lock() {
        boolean interrupted = false;
        while (true) {
            try {
                lockInterruptibly();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public final synchronized void lockInterruptibly() throws InterruptedException {
        Thread current = Thread.currentThread();
        while (owner != null && owner != current) {
            wait();
        }
        owner = current;
        ++holds;
    }

    public final synchronized void unlock() {
        checkOwner();
        if (--holds == 0) {
            owner = null;
            notifyAll();
        }
    }

    public final Condition newCondition() {
        return new Condition(this);
    }

    final void checkOwner() {
        if (owner != Thread.currentThread()) {
            throw new IllegalMonitorStateException();
        }
    }

    /**
     * Frees the lock whatever its hold count, waits on this monitor up to msecs (0 for no limit),
     * then takes the lock back with the count it had. The caller holds this monitor.
     */
    final void releaseAndWait(long msecs) throws InterruptedException {
        checkOwner();
        Thread current = owner;
        int savedHolds = holds;
        owner = null;
        holds = 0;
        notifyAll();
        try {
            wait(msecs);
        } finally {
            boolean interrupted = false;
            while (owner != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            owner = current;
            holds = savedHolds;
            if (interrupted) {
                current.interrupt();
            }
        }
    }
}
