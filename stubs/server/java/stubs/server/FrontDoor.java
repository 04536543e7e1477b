// Stands in for the messenger service's front end: one loopback port that takes both plain HTTP
// and TLS. The first byte of each connection decides (0x16 starts a TLS handshake); either way the
// plain bytes are relayed to the internal HTTP server.
package stubs.server;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class FrontDoor implements Runnable {
    private final ServerSocket listener;
    private final SSLSocketFactory tls;
    private final InetSocketAddress backend;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());

    /** tls may be null: then every connection is taken as plain HTTP. */
    FrontDoor(int port, SSLSocketFactory tls, InetSocketAddress backend) throws IOException {
        this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.tls = tls;
        this.backend = backend;
        daemon(this, "front-door-" + listener.getLocalPort());
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() {
        try {
            listener.close();
        } catch (IOException e) {
        }
        synchronized (open) {
            for (Socket s : open.toArray(new Socket[0])) {
                quietClose(s);
            }
        }
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                final Socket s = listener.accept();
                open.add(s);
                daemon(() -> serve(s), "front-conn");
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket raw) {
        Socket front = raw;
        Socket back = null;
        try {
            InputStream rawIn = raw.getInputStream();
            int first = rawIn.read();
            if (first < 0) {
                quietClose(raw);
                return;
            }
            InputStream seen = new ByteArrayInputStream(new byte[] {(byte) first});
            InputStream in;
            if (first == 0x16 && tls != null) {
                SSLSocket ssl = (SSLSocket) tls.createSocket(raw, seen, true);
                ssl.setUseClientMode(false);
                front = ssl;
                open.add(ssl);
                in = ssl.getInputStream();
            } else {
                in = new SequenceInputStream(seen, rawIn);
            }
            back = new Socket();
            open.add(back);
            back.connect(backend);
            final Socket f = front;
            final Socket b = back;
            daemon(() -> {
                try {
                    copy(b.getInputStream(), f.getOutputStream());
                } catch (IOException e) {
                    // either side gone
                }
                quietClose(f);
                quietClose(b);
                quietClose(raw);
            }, "front-reply");
            copy(in, back.getOutputStream());
            back.shutdownOutput();
        } catch (IOException e) {
            quietClose(front);
            quietClose(back);
            quietClose(raw);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0;) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private void quietClose(Socket s) {
        if (s != null) {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
