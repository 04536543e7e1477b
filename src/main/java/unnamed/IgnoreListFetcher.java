package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * Requests the ignore list of a user.
 */
public final class IgnoreListFetcher extends HttpTask implements Task {
    /**
     * Username whose ignore list is requested.
     */
    public String username;

    public final void runTask() {
        // A null username would put "null" into the request path, so it is rejected before any
        // request.
        if (username == null) {
            throw new RuntimeException("username should not be null");
        }
        requestIgnoreList();
    }

    /**
     * Get the list of ignored contacts for our session.
     */
    public final void requestIgnoreList() {
        HttpConnection conn = null;
        try {
            String url = "/v1/ignorelist/yahoo/" + username;
            conn = HttpRequests.openGet(session, url, null);
            checkResponse(conn);
            readJsonBody(conn);
            session.onIgnoreListReceived();
        } catch (RuntimeException ignored) {
        } catch (Exception e) {
            // Runtime exceptions end the request silently. Any other failure is reported with
            // Integer.MAX_VALUE as its code.
            session.listener.onRequestFailed(username, Integer.MAX_VALUE, e.toString());
        } finally {
            // The connection is closed whether or not the request worked, and close errors are
            // ignored.
            if (conn != null) {
                try {
                    ((Connection) conn).close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final void notifyStatus(int code, String info) {
        session.listener.onRequestFailed(username, ErrorCode.fromApiCode(code), info);
    }
}
