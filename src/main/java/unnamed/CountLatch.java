/*
 * A latch whose await blocks until countDown calls have brought count to zero or below; a starting
 * count of zero or less lets await return at once.
 */
package unnamed;

public final class CountLatch {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = this.lock.newCondition();
    private int count = 0;

    public CountLatch(int count) {
        this.count = count;
    }

    public final void await() throws InterruptedException {
        this.lock.lockInterruptibly();

        try {
            while(this.count > 0) {
                this.condition.await();
            }
        } finally {
            this.lock.unlock();
        }

    }

    public final void countDown() {
        this.lock.lock();

        try {
            --this.count;
            // count may go negative when countDown is called more times than the starting count.
            if (this.count <= 0) {
                this.condition.signal();
            }
        } finally {
            this.lock.unlock();
        }

    }
}
