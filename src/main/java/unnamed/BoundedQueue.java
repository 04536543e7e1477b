/*
 * A lock-guarded singly linked FIFO of Node objects that blocks producers at capacity and
 * consumers when it is empty. put appends at the tail and waits on notFull; offerFirst pushes at
 * the head without checking capacity; take and poll remove from the head through dequeue and wait
 * on notEmpty. head, tail and count are shared state that is changed only while lock is held.
 */
package unnamed;

public final class BoundedQueue {
    private Node head;
    private Node tail;
    private int count = 0;
    private final int capacity;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notFull;
    private final Condition notEmpty;

    public BoundedQueue(int maxSize) {
        this.notFull = this.lock.newCondition();
        this.notEmpty = this.lock.newCondition();
        this.capacity = maxSize;
    }

    public final void put(Object object) throws InterruptedException {
        Node newNode = new Node(this, null);
        newNode.value = object;
        this.lock.lockInterruptibly();

        try {
            // The loop rechecks after each wake, since another producer may have filled the freed
            // slot first.
            while(this.count >= this.capacity) {
                this.notFull.await();
            }

            // An empty queue has null head and tail, so the new node becomes both.
            if (this.count == 0) {
                this.head = newNode;
                this.tail = newNode;
            } else {
                this.tail.next = newNode;
                this.tail = newNode;
            }

            ++this.count;
            this.notEmpty.signal();
        } finally {
            this.lock.unlock();
        }

    }

    // Inserts at the head without waiting for free capacity
    public final void offerFirst(Object object) throws InterruptedException {
        // Because capacity is not checked here, count can pass capacity, e.g. capacity 2 holding 2
        // gives count 3, and put then blocks until dequeues bring count below 2.
        Node node = new Node(this, null);
        node.value = object;
        this.lock.lockInterruptibly();

        try {
            node.next = this.head;
            this.head = node;
            if (this.count == 0) {
                this.tail = node;
            }

            ++this.count;
            this.notEmpty.signal();
        } finally {
            this.lock.unlock();
        }

    }

    public final Object take() throws InterruptedException {
        this.lock.lockInterruptibly();

        Object object;
        try {
            while(this.count == 0) {
                this.notEmpty.await();
            }

            object = this.dequeue();
        } finally {
            this.lock.unlock();
        }

        return object;
    }

    public final Object poll(long msecs) throws InterruptedException {
        this.lock.lockInterruptibly();

        Object object;
        try {
            // With poll(500), a wake after 200 ms on a still empty queue leaves patience 300 for
            // the next wait; once patience reaches 0 or less, null is returned.
            long patience = msecs;
            while(this.count == 0) {
                if (patience <= 0L) {
                    object = null;
                    return object;
                }

                long start = System.currentTimeMillis();
                this.notEmpty.await(patience);
                patience -= System.currentTimeMillis() - start;
            }

            object = this.dequeue();
        } finally {
            this.lock.unlock();
        }

        return object;
    }

    /**
     * Callers hold lock and have seen count above zero, so head is non-null here.
     */
    private Object dequeue() {
        Object oldValue = this.head.value;
        this.head = this.head.next;
        // Removing the last node also clears tail, so the next put or offerFirst sees an empty
        // list.
        if (this.head == null) {
            this.tail = null;
        }

        --this.count;
        // Waiters are signalled only on the step down from full, e.g. capacity 3 signals on 3 to 2
        // but not on 2 to 1.
        if (this.count == this.capacity - 1) {
            this.notFull.signal();
        }

        return oldValue;
    }

    public final int size() throws InterruptedException {
        this.lock.lockInterruptibly();

        int result;
        try {
            result = this.count;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public final void clear() throws InterruptedException {
        this.lock.lockInterruptibly();

        try {
            boolean wasFull = this.count >= this.capacity;
            this.head = null;
            this.tail = null;
            this.count = 0;
            if (wasFull) {
                this.notFull.signal();
            }
        } finally {
            this.lock.unlock();
        }

    }
}
