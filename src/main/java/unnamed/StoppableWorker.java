package unnamed;

/**
 * The <code>StoppableWorker</code> class is a helper class that can spawn
 * a thread that runs and which can be stopped in a safe way.
 * <p>
 * Subclasses should provide an implementation of the <code>processOnce</code>
 * method and call <code>start</code> to start the thread and <code>stop</code>
 * to stop the thread.
 *
 */
public abstract class StoppableWorker {
    
    /**
     * Counted down once by the worker thread when its loop exits, and awaited by stopThread. It is
     * replaced after every stop so that the next run can be awaited.
     */
    private CountLatch stopSignal;
    
    /** Thread spawned by this worker, or <code>null</code> if it is not running. */
    private Thread thread;

    /** Short descriptive name of the thread, displayed in the debug log. */
    private final String name;

    /** Whether we are in the process of stopping. */
    private volatile boolean stopping = false;

    /** Incremented every time a worker is started; the value is logged when
     *  the worker starts and stops. */
    public static volatile int startCount = 0;
    /**
     * The startCount value taken at start, logged on both start and stop so the two lines can be
     * paired.
     */
    private int runId;

    /**
     * Constructs an <code>StoppableWorker</code> of the given type.
     *
     *@param name Short name of this worker, shown in the log file.
     */
    public StoppableWorker(String name) {
        stopSignal = new CountLatch(1);
        this.name = name;
    }

    /**
     * Override this to receive notification when this worker is started.
     * This is called before the thread is created.
     */
    public void onStart() throws InterruptedException, Exception {
    }

    /**
     * Performs one unit of work; called repeatedly in the worker thread until
     * this worker is stopped. Throwing an <code>InterruptedException</code>
     * ends the thread.
     */
    public abstract void processOnce() throws InterruptedException, Exception;

    /**
     * Override this to receive notification when this worker is stopping.
     */
    public void onStopping() throws InterruptedException, Exception {
    }

    /**
     * Override this to receive notification when this worker has stopped.
     */
    public void onStopped() throws InterruptedException, Exception {
    }

    /**
     * Starts this worker's thread if there is not already a thread
     * running.
     * This calls onStart first; exceptions thrown by it are ignored.
     */
    public final void start() {
        // A non-null thread means a run that stopThread has not yet cleared. A second start only
        // logs.
        if (thread == null) {
            try {
                // Failures in onStart are ignored, and the thread starts anyway.
                onStart();
            } catch (Exception e) {
            }

            runId = startCount++;
            
            Log.info("Starting " + runId + name);
            thread = new Thread(
                new Runnable() {
                    public final void run() {
                        // Keep running until we are stopping (StoppableWorker.stop
                        // has been called) or process throws an InterruptedException.
                        while (!isStopping(StoppableWorker.this)) {
                            try {
                                // Other exceptions are logged and the loop goes on, so a failing
                                // processOnce is called again with no delay.
                                processOnce();
                            } catch (InterruptedException ie) {
                                break;
                            } catch (Exception e) {
                                Log.error(getName(StoppableWorker.this) + " threw an exception in process", e);
                                e.printStackTrace();
                            }
                        }
                        // Reached after a stop request and after the InterruptedException break,
                        // so stopThread's wait always ends once the loop exits.
                        getStopSignal(StoppableWorker.this).countDown();
                    }
                }, name);
            thread.start();
            return;
        }

        Log.info(name + " is already running");
    }

    /**
     * Stops this worker's thread if there is one running.
     * This is equivalent to calling <code>stopThread(false)</code>.
     *
     *@exception InterruptedException In case the stopping thread was
     *           interrupted.
     */
    public final void stop() throws InterruptedException {
        stopThread(false);
    }

    /**
     * Stops this worker's thread if there is one running and waits for it
     * to finish.
     * If the thread blocks indefinitely even in an interrupted state, calling
     * this method may cause deadlocks.
     *
     *@param interrupt Whether to interrupt the thread.
     *@exception InterruptedException in case this thread was interrupted
     *           while waiting for the worker thread to terminate.
     */
    public final void stopThread(final boolean interrupt)
            throws InterruptedException {

        // The worker thread cannot wait for itself to finish, so when called
        // from it the stopping is done in another thread.
        if (thread == Thread.currentThread()) {
            Thread stopper;

            stopper = new Thread(new Runnable() {
                public final void run() {
                    try {
                        stopThread(interrupt);
                    } catch (InterruptedException ie) {}
                }
            });
            // Returns at once, so a caller on the worker thread never sees the worker finished.
            stopper.start();
            return;
        }

        // A stop already in progress makes a concurrent call return without waiting for it.
        if (stopping) {
            return;
        }

        try {
            Log.info("Stopping " + name);
            stopping = true;

            try {
                onStopping();
            } catch (Exception e) {}

            if (thread != null) {
                if (interrupt) {
                    thread.interrupt();
                }

                // Without interrupt, this waits until the current processOnce returns and the loop
                // sees the stopping flag.
                stopSignal.await();
            }
            
            Log.info("Stopped " + runId + name);
            try {
                onStopped();
            } catch (Exception e) {}
        } finally {
            // Reset even when the wait is interrupted, so start can run again. The fresh latch
            // counts from 1.
            thread = null;
            stopping = false;
            stopSignal = new CountLatch(1);
        }
    }

    /**
     * Determines whether this worker's thread is currently running.
     *
     *@return Whether this worker's thread is currently running.
     */
    public final boolean isRunning() {
        return thread != null;
    }

    /** Accessor for stopping field. */
    private static boolean isStopping(StoppableWorker worker) {
        return worker.stopping;
    }

    /** Accessor for name field. */
    private static String getName(StoppableWorker worker) {
        return worker.name;
    }

    /** Accessor for stopSignal. */
    private static CountLatch getStopSignal(StoppableWorker worker) {
        return worker.stopSignal;
    }
}
