package unnamed;

/**
 * A unit of work on a session's request queue, run by RequestProcessor. A deferred task is put
 * back at the end of the queue, so the tasks behind it run first, and tried again when it comes
 * round.
 */
public interface Task {
    public boolean isDeferred();

    public void runTask() throws InterruptedException;
}
