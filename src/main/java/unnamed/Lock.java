package unnamed;

/**
 * A named reentrant lock; the name shows in its debug output.
 */
public final class Lock extends ReentrantLock {
    private final String name;

    public Lock(String name) {
        this.name = name;
    }

    public final void acquire() {
        lock();
    }

    public final void release() {
        unlock();
    }

    public final String toString() {
        return name;
    }
}
