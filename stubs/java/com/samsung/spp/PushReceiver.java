// Stands in for the phone's SPP push service (com.samsung.spp.PushReceiver), which this machine
// does not have. It registers an app id and hands out its registration id, keeps the app's user
// data and deregisters. The registration id names where the service listens, on 127.0.0.1 only:
// "127.0.0.1:port/id". There a client sends one line: "push <id> <data>" (the messenger server
// stand-in delivering a push; answered "ok", "away" when the app has no channel open, or "gone"
// when the id is not registered) or "listen <id>" (the program's push channel, which then gets
// each push's data as one line, and is closed when the id is deregistered).
package com.samsung.spp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;

public final class PushReceiver {
    private static PushReceiver instance;

    private final Hashtable regids = new Hashtable(); // app id -> registration id
    private final Hashtable userdata = new Hashtable(); // app id -> user data
    private final Hashtable channels = new Hashtable(); // id -> the program's open channel (Socket)
    private final Random random = new Random();
    private ServerSocket door;

    public static synchronized PushReceiver getInstance() {
        if (instance == null) {
            instance = new PushReceiver();
        }
        return instance;
    }

    /** Registers the app id (again: keeps its id); false when the service cannot listen. */
    public synchronized boolean register(String appId) {
        if (appId == null) {
            return false;
        }
        if (!regids.containsKey(appId)) {
            try {
                listen();
            } catch (IOException e) {
                return false;
            }
            regids.put(appId, "127.0.0.1:" + door.getLocalPort() + "/" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        }
        return true;
    }

    public synchronized boolean isRegistered(String appId) {
        return appId != null && regids.containsKey(appId);
    }

    /** The registration id of the app id, null when it is not registered. */
    public synchronized String getRegid(String appId) {
        return appId == null ? null : (String) regids.get(appId);
    }

    public synchronized void setUserdata(String appId, String data) {
        if (isRegistered(appId) && data != null) {
            userdata.put(appId, data);
        }
    }

    /** Forgets the app id, its user data and its id; the program's channel is closed. */
    public synchronized void deregister(String appId) {
        String regid = appId == null ? null : (String) regids.remove(appId);
        userdata.remove(appId == null ? "" : appId);
        if (regid != null) {
            close((Socket) channels.remove(regid.substring(regid.indexOf('/') + 1)));
        }
    }

    private void listen() throws IOException {
        if (door != null) {
            return;
        }
        door = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("spp-push") {
            public void run() {
                try {
                    while (true) {
                        final Socket s = door.accept();
                        Thread c = new Thread("spp-push-connection") {
                            public void run() {
                                serve(s);
                            }
                        };
                        c.setDaemon(true);
                        c.start();
                    }
                } catch (IOException e) {
                    // the door is closed: the service ends
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
            String[] part = line == null ? new String[0] : line.split(" ", 3);
            if (part.length == 2 && part[0].equals("listen")) {
                synchronized (this) {
                    if (known(part[1])) {
                        close((Socket) channels.put(part[1], s));
                        return;
                    }
                }
            } else if (part.length == 3 && part[0].equals("push")) {
                String answer;
                synchronized (this) {
                    Socket channel = (Socket) channels.get(part[1]);
                    answer = !known(part[1]) ? "gone" : channel == null ? "away" : "ok";
                    if (channel != null) {
                        try {
                            OutputStream out = channel.getOutputStream();
                            out.write((part[2] + "\n").getBytes("UTF-8"));
                            out.flush();
                        } catch (IOException e) {
                            channels.remove(part[1]);
                            answer = "away";
                        }
                    }
                }
                s.getOutputStream().write((answer + "\n").getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // the caller went away
        }
        close(s);
    }

    private boolean known(String id) {
        for (java.util.Enumeration e = regids.elements(); e.hasMoreElements(); ) {
            String regid = (String) e.nextElement();
            if (regid.endsWith("/" + id)) {
                return true;
            }
        }
        return false;
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // closed already
        }
    }
}
