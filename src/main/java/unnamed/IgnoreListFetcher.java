package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Requests the ignore list of a user: with the own ID as username it reads the list, with another
 * ID it ignores that ID (the server's code 3 if already ignored); either way the list comes back.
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
            // The reply is the user's ignore list: {"ignorelist":[{"id":..},..]}.
            ObjectArrayReader list = new ObjectArrayReader(new InputStreamReader(conn.openInputStream(), "UTF-8"));
            Vector ids = new Vector();
            String item;
            while ((item = list.next()) != null) {
                ids.addElement(new JsonObject(item).getString("id"));
            }
            session.onIgnoreListReceived(ids);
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
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final void notifyStatus(int code, String info) {
        session.listener.onRequestFailed(username, ErrorCode.fromApiCode(code), info);
    }
}
