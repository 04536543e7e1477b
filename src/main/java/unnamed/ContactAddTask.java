/*
 * Adds a contact to a group on the server with an HTTP PUT and reports failures through the
 * session's contact listener. The caller sets contactGroup and username, and optionally nickname
 * and message, before calling runTask. runTask checks the required fields, runs sendAddRequest,
 * and turns each exception into a retry after login, a rethrown interrupt or a failure callback.
 * sendAddRequest builds the path and JSON body and then branches on the response code, passing
 * error bodies it can parse to handleErrorResponse.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.HttpConnection;

public final class ContactAddTask extends HttpTask implements RequestTask {
    public ContactGroup contactGroup;
    public String username;
    public String nickname;
    public String message;

    public final void runTask() throws InterruptedException {
        // A missing group or username throws before any connection is opened, so no failure
        // callback fires for these.
        if (contactGroup == null) {
            throw new RuntimeException("contactGroup should not be null");
        }
        if (username == null) {
            throw new RuntimeException("contactUsername should not be null");
        }

        try {
            sendAddRequest();
        } catch (AuthException exc) {
            // An auth failure is not reported to the listener; this task itself is handed to
            // session.retryAfterLogin.
            session.retryAfterLogin(this);
        } catch (InterruptedException exc) {
            // Blocking calls clear the thread's interrupt flag when they throw
            // InterruptedException, so it is set again before rethrowing so that callers further
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw exc;
        } catch (Exception exc) {
            // Any other failure, I/O errors included, is reported with Integer.MAX_VALUE as the
            // status and the exception's message as the detail.
            session.contactListener.onGroupFailed(contactGroup, username, Integer.MAX_VALUE, exc.getMessage());
        }
    }

    public final void sendAddRequest() throws IOException, ApiException,
            InterruptedException, AuthException {
        DataOutputStream dataOutputStream = null;
        HttpConnection httpConnection = null;
        try {
            String group = contactGroup.name;
            // An empty group name falls back to "Friends", so the path never has an empty group
            // segment.
            if (Strings.isEmpty(group)) {
                group = "Friends";
            }
            // Group and username each become a path segment, so both are passed through
            // UrlEncoder.encode before joining.
            String request = new StringBuffer().append("/v1/group/").append(
                    UrlEncoder.encode(group)).append("/contact/yahoo/").append(
                    UrlEncoder.encode(username)).toString();
            httpConnection = HttpRequests.openPut(session, request, null);
            dataOutputStream = httpConnection
                    .openDataOutputStream();
            JsonBuffer body = new JsonBuffer();
            JsonWriter json = new JsonWriter(body);
            json = json.beginObject();
            // Only null leaves out the message key; an empty string is still sent.
            if (message != null) {
                json.key("message").value(message);
            }
            // The nickname goes in a nested object, as in {"addressbook":{"nickname":"Sam"}}, and
            // is left out when Strings.isEmpty reports it empty.
            if (!Strings.isEmpty(nickname)) {
                JsonObject addressbook = new JsonObject();
                addressbook.put("nickname", nickname);
                json.key("addressbook").jsonValue(addressbook);
            }
            json = json.endObject();
            dataOutputStream.write(body.toString().getBytes("UTF-8"));
            // The body is fully written and the stream closed before the response code is
            // requested; the finally block closes it again and ignores errors.
            dataOutputStream.close();
            // A 201 Created reply means the contact was added, so loading is switched off and the
            // JSON reply is read.
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_CREATED) {
                markNotLoading();
                readJsonBody(httpConnection);
            } else if (httpConnection.getResponseCode() == HttpConnection.HTTP_BAD_REQUEST
                    && isJsonResponse(httpConnection)) {
                // A 400 is parsed as an error only when it carries JSON; a 400 without JSON falls
                // through to checkResponse.
                handleErrorResponse(httpConnection);
            } else if (httpConnection.getResponseCode() == HttpConnection.HTTP_BAD_METHOD) {
                handleErrorResponse(httpConnection);
            } else if (httpConnection.getResponseCode() == 999) {
                // Status 999 is reported with a fixed code mapped through ErrorCode.fromApiCode
                // and the HTTP reason phrase as the detail.
                int status = ErrorCode.fromApiCode(42);
                String statusDetail = httpConnection.getResponseMessage();
                session.contactListener.onGroupFailed(contactGroup, username, status, statusDetail);
            } else {
                checkResponse(httpConnection);
            }
        } finally {
            // The stream and connection are released on every exit path; close errors are
            // swallowed so they cannot replace an exception already in flight.
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void markNotLoading() {
        session.setLoading(false);
    }

    /**
     * Reads the whole error body as UTF-8 text. Takes its "error" object, or the top-level object
     * when there is none, and reports the mapped "code" and the "description" to the listener.
     */
    private void handleErrorResponse(HttpConnection connection)
            throws IOException, ApiException {
        DataInputStream dis = null;
        try {
            dis = connection.openDataInputStream();
            InputStreamReader reader = new InputStreamReader(dis, "UTF-8");
            StringBuffer buf = new StringBuffer();
            int b;
            while ((b = reader.read()) != -1) {
                buf.append((char) b);
            }
            reader.close();
            dis.close();
            // Clearing dis after the explicit close keeps the finally block from closing it a
            // second time.
            dis = null;
            buf.toString();
            JsonObject jo = new JsonObject(buf.toString());
            jo = jo.getObject("error");
            if (jo == null) {
                jo = new JsonObject(buf.toString());
            }
            int status = jo.getInt("code");
            String statusDetail = jo.getString("description");
            status = ErrorCode.fromApiCode(status);
            session.contactListener.onGroupFailed(contactGroup, username, status, statusDetail);
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
    }

    /**
     * Maps a raw API status through ErrorCode.fromApiCode and reports it as a failure for this
     * group and username.
     */
    public final void notifyStatus(int status, String statusDetail) {
        session.contactListener.onGroupFailed(contactGroup, username, ErrorCode.fromApiCode(status), statusDetail);
    }
}
