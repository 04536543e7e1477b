/*
 * Registers the device for push notifications with the session's push server and records the
 * outcome on the session. runTask chooses between registering and switching notifications off.
 * registerDevice POSTs a JSON description of the session and device, and follows a 301 or 302 by
 * resubmitting the task. Otherwise it asks the push service to register the session's push user
 * and turns notifications on or off by the result.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RegisterTask
        extends HttpTask
        implements Task {

    /**
     * CookiesRefreshedException reauthenticates with this task. Every other failure, or a device without push
     * support, turns notifications off.
     */
    public final void runTask()
            throws InterruptedException {
        try {
            if (session.pushService.isPushSupported()) {
                registerDevice();
            } else {
                disableNotifications();
            }
        } catch (CookiesRefreshedException e) {
            session.reauthenticate(this);
        } catch (ApiException e) {
            disableNotifications();
        } catch (IOException e) {
            disableNotifications();
        } catch (Exception e) {
            disableNotifications();
        }
    }

    public final void registerDevice()
            throws InterruptedException,
            CookiesRefreshedException,
            ApiException,
            IOException,
            ProtocolException {
        HttpConnection conn = null;
        try {
            // The current time in the .rand parameter makes each request URL differ.
            String url = session.getPushBaseUrl() + "/mpns/yim/register?.rand="
                    + System.currentTimeMillis();
            // READ_WRITE is needed to send the POST body and read the reply.
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            conn.setRequestProperty("X-Wap-Proxy-Cookie", "none");
            conn.setRequestMethod("POST");
            HttpRequests.applyUserAgent(conn);
            HttpRequests.applyHeaders(session, conn);

            StringBuilderWriter writer = new StringBuilderWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            JsonWriter map = jsonWriter.beginObject();
            map.key("o").value("env=" + session.sessionId);
            map.key("deviceToken").value(session.deviceToken);
            map.key("yserver").value(session.getServerName());
            map.key("crumb").value(session.crumb);
            map.key("sid").value(session.sessionId);
            map.key("cookies").value(session.getCookies().toCookieHeader());
            map.key("lang").value(LocaleInfo.getInstance().getLanguage());
            // The app id defaults to the class name of Config.midlet. Only when running as a
            // MIDlet is it replaced by the spp-appid application property, with mpns-env also
            // added.
            String appId = Config.midlet.getClass().getName();
            if (Config.runningAsMidlet) {
                map.key("mpns-env").value(
                        Config.midlet.getAppProperty("umx-mpns-env"));
                appId = Config.midlet.getAppProperty("spp-appid");
            }
            map.key("appId").value(appId);

            map.endObject();

            String data = writer.toString();

            OutputStream os = conn.openOutputStream();
            try {
                // The body is sent as UTF-8 bytes, and the output stream is closed even if the
                // write fails.
                os.write(data.getBytes("UTF-8"));
            } finally {
                os.close();
            }

            // On a permanent or temporary redirect, the decoded Location becomes the session's
            // redirect URL and the task is handed to session.resubmit without reading the body.
            if (conn.getResponseCode() == HttpConnection.HTTP_MOVED_PERM
                    || conn
                            .getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
                String location = conn.getHeaderField("Location");
                location = UrlEncoder.decode(location);
                session.redirectUrl = location;

                session.resubmit(this);
                return;
            }
            // When called from runTask, any exception from here on turns notifications off, except
            // CookiesRefreshedException, which reauthenticates.
            checkResponse(conn);

            readJsonBody(conn);
            // session.pushUserId is read only after the body, and the registration result is
            // stored in mpnsRegistered either way.
            boolean result = session.pushService.registerUser(session.pushUserId);
            session.mpnsRegistered = result;
            if (result) {
                session.notificationsEnabled = true;
                session.listener.onEnabledChanged(true);
            } else {
                Log.error(
                        "register() - Failed to register with MPNS daemon. Notificaitons are disabled.");
                disableNotifications();
            }
        } finally {
            // Closing errors are ignored so they cannot replace an exception already on its way
            // out.
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Clears the session flag, tells the listener notifications are off, and asks it to refresh
     * its notifications.
     */
    private void disableNotifications() {
        session.notificationsEnabled = false;
        session.listener.onEnabledChanged(false);
        session.listener.refreshNotifications();
    }
}
