/*
 * Signs a session out. completeSignOut reports success at once if the cookies, the login token or
 * the session id are missing; otherwise it sets service state 2, reports success, shuts the
 * session down and empties the request queue. runTask treats an AuthException as a finished
 * sign-out, and resets lastRequestTime only when completeSignOut returns normally.
 */
package unnamed;

/**
 * SignOutTask.java
 */
public final class SignOutTask extends HttpTask implements Task {

    private boolean isRestarting = false;

    public SignOutTask() {
    }

    public final void runTask() throws InterruptedException {
        try {
            completeSignOut();
        } catch (AuthException ae) {
            // drop the credential and report the sign-out
            session.loginToken = null;
            session.listener.onSignOutSuccess();
            session.taskFailed(this);
            return;
        }
        AppConfig.lastRequestTime = 0L;
    }


    /**
     * Perform the final sign out steps for a normal or forced signout.
     *
     */
    public final void completeSignOut() throws InterruptedException, AuthException {
        if (session.getCookies() == null) {
            session.listener.onSignOutSuccess();
            return;
        }

        if (session.loginToken == null) {
            session.listener.onSignOutSuccess();
            return;
        }

        if (session.sessionId == null) {
            session.listener.onSignOutSuccess();
            return;
        }

        ServiceStates.setState(2);
        Log.debug("<<< onSignOutSuccess()");
        session.listener.onSignOutSuccess();

        // With isRestarting set, shutdown runs on its own thread, so the queue check below may run
        // before the shutdown finishes.
        if (isRestarting) {
            new Thread() {
                public void run() {
                    session.shutdown();
                }
            }.start();
        } else {
            session.shutdown();
        }

        // make sure the request queue is empty at this point
        if (session.requestProcessor.queue.size() > 0) {
            Log.debug("!!!!! Transport request queue size is: " + session.requestProcessor.queue.size() + " but should be 0");
            try {
                BoundedQueue queue = session.requestProcessor.queue;
                // Leftover requests are polled with a 100 ms wait and logged; an exception ends
                // the loop, and clear() below empties whatever remains.
                while (queue.size() > 0) {
                    Log.debug("    ----> Queued Message is: " + queue.poll(100L));
                }
            } catch (Exception e) {
                // couldn't pop one
            }
        }
        session.requestProcessor.queue.clear();
    }
}
