package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The program's push channel: a thread that opens a connection to the phone's push service at
 * the address its device token names ("host:port/id"), asks for the pushes of that id, and hands
 * each one (a line) to its PushHandler, with an alert when the program is not in front. It ends
 * when the service closes the channel (the device was unregistered).
 */
public final class PushGateway extends Thread {
    private final String token;
    private final PushHandler handler = new PushHandler();

    public PushGateway(String token, int appId) {
        super("PushGateway");
        this.token = token;
        handler.alertHandler = new PushDataAlert(appId);
        handler.gateway = this;
    }

    public final void run() {
        int slash = token.indexOf('/');
        StreamConnection connection = null;
        try {
            connection = (StreamConnection) Connector.open("socket://" + token.substring(0, slash));
            OutputStream out = connection.openOutputStream();
            out.write(("listen " + token.substring(slash + 1) + "\n").getBytes("UTF-8"));
            out.flush();
            InputStream in = connection.openInputStream();
            StringBuffer line = new StringBuffer();
            int rid = 0;
            for (int c; (c = in.read()) != -1; ) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                handler.handlePush(line.toString(), ++rid, !Config.app.isInFront());
                line.setLength(0);
            }
        } catch (IOException e) {
            Log.debug("push channel: " + e.getMessage());
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
