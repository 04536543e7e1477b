/*
 * Writes the presence held in the presence field as a JSON body of an HTTP PUT to /v1/presence
 * through the task's session, then reports the outcome to the session's app. On success it also
 * stores the presence in the session settings. On any exception it reports failure instead, and
 * the connection is closed in every case.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.io.HttpConnection;

/**
 * Sends the current presence to the server over HTTP.
 */
public final class PresenceSender extends HttpTask implements RequestTask {
    
    public PresenceStatus presence;

    public final void runTask() {
        // The field must be set before the task runs; a null presence throws here instead of
        // reaching sendPresence.
        if (this.presence == null) {
            throw new RuntimeException("Presence should not be null");
        }
        this.sendPresence();
    }
    
    public final void sendPresence() {
        HttpConnection connection = null;
        
        try {
            connection = HttpRequests.openPut(this.session, "/v1/presence", null);
            PrintStream stream = new PrintStream(connection.openOutputStream());
            String customMessage = this.presence.customMessage;
            StringBuilderWriter buffer = new StringBuilderWriter();
            JsonWriter writer;
            (writer = new JsonWriter(buffer)).beginObject();
            
            // Invisibility takes precedence: state -1 is sent and any custom message is dropped.
            // Otherwise, the message is added only when Strings.isEmpty reports it non-empty.
            if (this.presence.isInvisibleTo) {
                writer.key("presenceState").value(-1L);
            } else if (Strings.isEmpty(customMessage)) {
                writer.key("presenceState").value(this.presence.presenceStatus);
            } else {
                writer.key("presenceState").value(this.presence.presenceStatus);
                writer.key("presenceMessage").value(customMessage);
            }
            
            writer.endObject();
            stream.write(buffer.toString().getBytes("UTF-8"));
            stream.close();
            // The body must be written and the stream closed before the response is checked. A
            // throw from here or from readJsonBody skips the two updates below.
            this.checkResponse(connection);
            this.readJsonBody(connection);
            this.session.app.onPresenceChanged(this.presence);
            this.session.settings.setStatus(this.presence);
            return;
        } catch (Exception e) {
            // Any exception reports failure with Integer.MAX_VALUE as the code, not a code mapped
            // through ErrorCode.fromApiCode.
            this.session.app.onPresenceFailed(this.presence, Integer.MAX_VALUE, new StringBuffer("Failed to setPresence because: ").append(e.getMessage()).toString());
            Log.log(e.getMessage(), e);
            return;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Unlike the catch in sendPresence, the raw code passes through ErrorCode.fromApiCode before
     * it reaches the app.
     */
    public final void notifyStatus(int errorCode, String message) {
        this.session.app.onPresenceFailed(this.presence, ErrorCode.fromApiCode(errorCode), message);
    }
}
