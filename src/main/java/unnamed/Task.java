package unnamed;

/**
 * A unit of work on a session's request queue, run by RequestProcessor. A deferred task is put
 * back at the front of the queue and tried again a second later.
 */
public interface Task {
    public boolean isDeferred();

    public void runTask() throws InterruptedException;
}
