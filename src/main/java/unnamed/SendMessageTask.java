/*
 * Posts one chat message, or a ding, to a chat thread and reports progress and failures to the
 * session listener. runTask delegates to sendMessage. sendMessage optionally marks the message
 * SENDING, POSTs a JSON body with the text, and marks it SENT once the response checks out. It
 * maps connection and API errors to failure reports or reauthentication.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public final class SendMessageTask
        extends HttpTask
        implements Task {

    public ChatThread thread;
    public MessageDetails message;
    private MessageDetails dingMessage;

    /**
     * CookiesRefreshedException from the send reauthenticates with this task. Other failures are reported
     * inside sendMessage.
     */
    public final void runTask() throws InterruptedException {
        super.runTask();

        try {
            sendMessage();
        } catch (CookiesRefreshedException e) {
            session.reauthenticate(this);
        }
    }

    public final void sendMessage()
            throws InterruptedException, CookiesRefreshedException {
        HttpConnection conn = null;

        if (Config.trackSendState) {
            System.out.println(" message.setSendingState(MessageDetails.SENDING)");

            message.sendState = MessageDetails.SENDING;

            // When a ding is pending, listeners are told about dingMessage, although sendState is
            // set on message.
            if (dingMessage != null) {
                session.listener.messageUpdated(thread, dingMessage);
            } else {
                session.listener.messageUpdated(thread, message);
            }
        }
        try {
            String url = "/v1/message/yahoo/" + thread.name;
            conn = HttpRequests.openPost(session, url, null);

            StringBuilderWriter writer = new StringBuilderWriter();
            JsonWriter json = new JsonWriter(writer);
            if (dingMessage != null) {
                // A ding sends the fixed text "<ding>" instead of the message text.
                json.beginObject().key("message").value("<ding>").endObject();
            } else {
                json.beginObject().key("message").value(message.text).endObject();
            }

            String data = writer.toString();
            OutputStream os = conn.openOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();

            checkResponse(conn);

            // SENT is reported before the reply body is read, so a later read failure still takes
            // the IOException branch and can report the message as failed.
            if (Config.trackSendState) {
                message.sendState = MessageDetails.SENT;
            }
            if (dingMessage != null) {
                session.listener.messageUpdated(thread, dingMessage);
            } else {
                session.listener.messageUpdated(thread, message);
            }

            readJsonBody(conn);
        } catch (IOException e) {
            // When isRecent() holds, the task goes to session.reauthenticate instead of a failure
            // report; the error is logged in both cases.
            if (isRecent()) {
                session.reauthenticate(this);
            } else {
                if (Config.trackSendState) {
                    message.sendState = MessageDetails.FAILED;
                }
                session.listener.onMessageFailed(thread, message, 1, e.getMessage());
            }

            Log.error(e.getMessage(), e);
        } catch (ApiException e) {
            if (Config.trackSendState) {
                message.sendState = MessageDetails.FAILED;
            }
            // API errors are reported with code 22, connection errors above with code 1.
            session.listener.onMessageFailed(thread, message, 22, e.getMessage());

            Log.error(e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Code -1001 maps to status 4, and every other code goes through ErrorCode.fromApiCode.
     */
    public final void notifyStatus(int code, String message) {
        int status;
        if (code == -1001) {
            status = 4;
        } else {
            status = ErrorCode.fromApiCode(code);
        }

        // The parameter message shadows the field, so this.message is the chat message and message
        // is the error text.
        session.listener.onMessageFailed(thread, this.message, status, message);
    }
}
