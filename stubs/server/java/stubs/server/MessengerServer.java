// Stands in for the messenger service and its sign-in service: an in-memory server with users,
// contacts in groups, buddy requests and chat messages (both kept for offline users), presence,
// long-polled event channels, display images and push registrations (a message to a registered
// user who is not polling also goes out as a push to the phone's push service). Plain HTTP and
// TLS share one port.
// Run: java stubs.server.MessengerServer [port] [users-file]
package stubs.server;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MessengerServer {
    /** Error codes in {"error":{"code":..,"description":..}} replies. */
    public static final int BAD_LOGIN = 1, BAD_TOKEN = 2, ALREADY_IGNORED = 3, STALE = 4, NO_SESSION = 5, NO_USER = 6,
            BAD_REQUEST = 7, NOT_FOUND = 8, INTERNAL = 9;

    private static final String JSON = "application/json; charset=utf-8";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Map<String, User> users = new LinkedHashMap<String, User>(); // by key(id)
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, String[]> cookies = new HashMap<String, String[]>(); // Y -> {T, key}
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private long holdMillis = 25000;
    private volatile int forcedStatus;
    private volatile String forcedPath;
    private static final int ERROR_STATUS = 299;
    private boolean stopped;
    private HttpServer back;
    private ExecutorService pool;
    private FrontDoor front;

    private static final class User {
        final String id;
        String password;
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>(); // by key(id)
        int state;
        String message = "";
        int dnd;
        int avatarPref; // 0 none, 2 custom image
        String imageHash = "";
        byte[] image;
        String crumb;
        String prevCrumb;
        final Set<String> ignored = new LinkedHashSet<String>();
        final Map<String, String> requests = new LinkedHashMap<String, String>(); // buddy requests: sender key -> message
        final List<String> offline = new ArrayList<String>(); // message items kept for next session
        final List<String> received = new ArrayList<String>(); // every message text sent to the user
        final List<String> deviceTokens = new ArrayList<String>();
        final List<Session> sessions = new ArrayList<Session>();

        User(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private static final class Contact {
        final String id;
        final List<String> groups = new ArrayList<String>();
        String nickname = "";

        Contact(String id) {
            this.id = id;
        }
    }

    private static final class Session {
        final String sid;
        final String im;
        final User user;
        final LinkedList<Object[]> events = new LinkedList<Object[]>(); // {seq, name, members}
        int nextSeq = 1;
        int polls; // polls held now
        long polledAt; // when the last poll came or went

        Session(String sid, String im, User user) {
            this.sid = sid;
            this.im = im;
            this.user = user;
        }

        void add(String name, String members) {
            events.add(new Object[] {Integer.valueOf(nextSeq++), name, members});
        }
    }

    /** An error reply, thrown from anywhere in request handling. */
    @SuppressWarnings("serial")
    private static final class Failure extends RuntimeException {
        final int status;
        final int code;

        Failure(int status, int code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    private static void check(boolean ok, int status, int code, String description) {
        if (!ok) {
            throw new Failure(status, code, description);
        }
    }

    /** One parsed request. */
    private static final class Req {
        String method;
        String path;
        String[] seg = {};
        final Map<String, String> query = new HashMap<String, String>();
        final Map<String, String> cookies = new HashMap<String, String>();
        String body = "";
        Map<String, Object> json;
        int status = 200;
        final Map<String, String> replyHeaders = new LinkedHashMap<String, String>();

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            if (json == null) {
                Object o = body.trim().length() == 0 ? new HashMap<String, Object>() : Json.parse(body);
                check(o instanceof Map, 400, BAD_REQUEST, "JSON object expected");
                json = (Map<String, Object>) o;
            }
            return json;
        }

        /** Method and path segments match ("*" matches any one segment). */
        boolean is(String m, String... parts) {
            if (!method.equals(m) || seg.length != parts.length) {
                return false;
            }
            for (int k = 0; k < parts.length; k++) {
                if (!parts[k].equals("*") && !parts[k].equals(seg[k])) {
                    return false;
                }
            }
            return true;
        }
    }

    // ---- life cycle ----------------------------------------------------------------------------

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with no users. */
    public static MessengerServer start(int port) throws IOException {
        final MessengerServer m = new MessengerServer();
        m.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "messenger-http");
            t.setDaemon(true);
            return t;
        });
        m.back = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        m.back.setExecutor(m.pool);
        m.back.createContext("/", m::exchange);
        m.back.start();
        m.front = new FrontDoor(port, tls(), m.back.getAddress());
        return m;
    }

    /** Stops listening and drops every connection, held polls included. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        front.close();
        back.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return front.port();
    }

    /** How long a push-channel poll is held when there is nothing to send (default 25 s). */
    public synchronized void setHoldMillis(long millis) {
        holdMillis = millis;
    }

    /** The key store: system property stubs.server.keystore, else stubs/server/localhost.p12. */
    private static SSLSocketFactory tls() throws IOException {
        String path = System.getProperty("stubs.server.keystore", "stubs/server/localhost.p12");
        if (!new File(path).isFile()) {
            System.out.println("no key store at " + path + ": TLS is off");
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("key store " + path + ": " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        MessengerServer m = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        if (args.length > 1) {
            m.loadUsers(args[1]);
        } else {
            m.addUser("alice", "alice-pw");
            m.addUser("bob", "bob-pw");
            m.addContact("alice", "bob", "Friends");
            m.addContact("bob", "alice", "Friends");
        }
        System.out.println("messenger stand-in on 127.0.0.1:" + m.port() + " (http and https)");
        Thread.currentThread().join();
    }

    /**
     * Users file: one user a line, "id password [contact@group ...]" (group URL-encoded, so
     * "Best+Friends" is "Best Friends"; no "@group" means "Friends"); '#' starts a comment line.
     */
    public void loadUsers(String file) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                String[] w = line.trim().split("\\s+");
                addUser(w[0], w.length > 1 ? w[1] : "");
                lines.add(w);
            }
        }
        for (String[] w : lines) {
            for (int k = 2; k < w.length; k++) {
                int at = w[k].indexOf('@');
                addContact(w[0], at < 0 ? w[k] : w[k].substring(0, at), at < 0 ? "Friends" : decode(w[k].substring(at + 1)));
            }
        }
    }

    // ---- API for tests (the HTTP handlers use the same methods) --------------------------------

    /** Adds a user, or sets the password of an existing one. */
    public synchronized void addUser(String id, String password) {
        User u = users.get(key(id));
        if (u == null) {
            users.put(key(id), new User(id, password));
        } else {
            u.password = password;
        }
    }

    /** Puts contactId into owner's list in group (both users must exist). */
    public synchronized void addContact(String owner, String contactId, String group) {
        addContact(need(owner), need(contactId), group, null, "");
    }

    /** Sets a custom display image (png null clears it) and tells the user's watchers. */
    public synchronized void setImage(String id, byte[] png, String hash) {
        User u = need(id);
        boolean checksumOnly = u.avatarPref == 2 && png != null;
        u.image = png;
        u.imageHash = png == null || hash == null ? "" : hash;
        u.avatarPref = png == null ? 0 : 2;
        if (checksumOnly) {
            toWatchers(u, "contactUpdate", "\"sender\":" + Json.q(u.id) + ",\"checksum\":" + Json.q(u.imageHash));
        } else {
            toWatchers(u, "displayImagePrefs", "\"sender\":" + Json.q(u.id) + ",\"avatarPreference\":"
                    + u.avatarPref + ",\"avatarHash\":\"\",\"checksum\":" + Json.q(u.imageHash));
        }
    }

    /** Sets a user's presence (-1 = invisible) and tells watchers if the user is signed in. */
    public synchronized void setPresence(String id, int state, String message) {
        User u = need(id);
        u.state = state;
        u.message = message == null ? "" : message;
        if (!u.sessions.isEmpty()) {
            fanOutPresence(u);
        }
    }

    /** Sends a chat message as from's client does; kept for to's next session if to is away. */
    public synchronized void sendMessage(String from, String to, String text) {
        User sender = need(from);
        User peer = need(to);
        if (peer.ignored.contains(key(sender.id))) {
            return;
        }
        peer.received.add(text);
        String item = "{\"message\":{\"sender\":" + Json.q(sender.id) + ",\"msg\":" + Json.q(text)
                + ",\"timeStamp\":" + System.currentTimeMillis() / 1000 + "}}";
        if (peer.sessions.isEmpty()) {
            peer.offline.add(item);
        }
        for (Session s : peer.sessions) {
            s.add("message", "\"messages\":[" + item + "]");
        }
        notifyAll();
        if (!polling(peer)) {
            try {
                push(peer, "USERID=" + URLEncoder.encode(peer.id, "UTF-8") + "&SENDER="
                        + URLEncoder.encode(sender.id, "UTF-8") + "&MESSAGE=" + URLEncoder.encode(text, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a session of u has a poll held, or had one within the hold time. */
    private boolean polling(User u) {
        for (Session s : u.sessions) {
            if (s.polls > 0 || System.currentTimeMillis() - s.polledAt < holdMillis) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a push to each of u's device tokens ("127.0.0.1:port/id": the phone's push service on
     * this machine, see stubs/java/com/samsung/spp/PushReceiver.java); a token the service no
     * longer knows is dropped.
     */
    private void push(final User u, final String data) {
        for (final String token : new ArrayList<String>(u.deviceTokens)) {
            pool.execute(() -> {
                int colon = token.indexOf(':');
                int slash = token.indexOf('/');
                if (colon < 0 || slash < colon || !token.startsWith("127.0.0.1:")) {
                    return;
                }
                try (java.net.Socket s = new java.net.Socket(InetAddress.getByName("127.0.0.1"),
                        Integer.parseInt(token.substring(colon + 1, slash)))) {
                    s.getOutputStream().write(("push " + token.substring(slash + 1) + " " + data + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                    String answer = new BufferedReader(new InputStreamReader(s.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    System.out.println("push to " + u.id + ": " + answer);
                    if ("gone".equals(answer)) {
                        synchronized (MessengerServer.this) {
                            u.deviceTokens.remove(token);
                        }
                    }
                } catch (IOException | NumberFormatException e) {
                    System.out.println("push to " + u.id + ": " + e);
                }
            });
        }
    }

    /** Device tokens registered through /mpns/yim/register. */
    public synchronized List<String> deviceTokens(String id) {
        return new ArrayList<String>(need(id).deviceTokens);
    }

    /** Whether id's client is polling for events (else messages go out as pushes too). */
    public synchronized boolean isPolling(String id) {
        return polling(need(id));
    }

    public synchronized boolean isSignedIn(String id) {
        return !need(id).sessions.isEmpty();
    }

    /** Whether id's buddies see id online (signed in and not invisible). */
    public synchronized boolean isVisible(String id) {
        return visible(need(id));
    }

    /** Ends every session of id, as the service does when it drops a user. */
    public synchronized void endSessions(String id) {
        for (Session s : new ArrayList<Session>(need(id).sessions)) {
            end(s);
        }
    }

    /** Answers the next request whose path starts so with this status (600 or more, e.g. 999). */
    public synchronized void replyNext(String path, int status) {
        forcedPath = path;
        forcedStatus = status;
    }

    /** Forgets id's sign-in tokens and cookies, as a restart of the server would. */
    public synchronized void forgetSignIn(String id) {
        User u = need(id);
        tokens.values().removeAll(Collections.singleton(u));
        for (Iterator<String[]> it = cookies.values().iterator(); it.hasNext(); ) {
            if (it.next()[1].equals(key(u.id))) {
                it.remove();
            }
        }
    }

    /** Makes id's crumbs stale, so that the next request gets error code 4. */
    public synchronized void expireCrumbs(String id) {
        User user = need(id);
        user.crumb = null;
        user.prevCrumb = null;
    }

    /** The texts of every message sent to id. */
    public synchronized List<String> messagesTo(String id) {
        return new ArrayList<String>(need(id).received);
    }

    /** Signs id in as another client would, with this presence, and tells the watchers. */
    public synchronized void signInAs(String id, int state, String message) {
        User u = need(id);
        Session s = new Session(newId(), newId(), u);
        sessions.put(s.sid, s);
        u.sessions.add(s);
        setPresence(id, state, message);
    }

    /** The IDs in id's contact list. */
    public synchronized List<String> contactsOf(String id) {
        List<String> ids = new ArrayList<String>();
        for (Contact c : need(id).contacts.values()) {
            ids.add(c.id);
        }
        return ids;
    }

    /** The IDs id ignores. */
    public synchronized Set<String> ignoredBy(String id) {
        return new HashSet<String>(need(id).ignored);
    }

    // ---- state helpers -------------------------------------------------------------------------

    private static String key(String id) {
        return id.toLowerCase(Locale.ENGLISH);
    }

    private User need(String id) {
        User u = id == null ? null : users.get(key(id));
        check(u != null, 404, NO_USER, "No such user: " + id);
        return u;
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return s.toString();
    }

    /**
     * Adding a user who does not have the owner as a contact sends them a buddy request (a
     * buddyRequest event now, or at their next sign-in); adding the sender of a request to
     * one's list accepts it.
     */
    private void addContact(User owner, User who, String group, String nickname, String message) {
        owner.requests.remove(key(who.id));
        if (!who.contacts.containsKey(key(owner.id)) && !who.requests.containsKey(key(owner.id))) {
            who.requests.put(key(owner.id), message);
            for (Session s : who.sessions) {
                s.add("buddyRequest", buddyRequest(owner.id, message));
            }
            notifyAll();
        }
        Contact c = owner.contacts.get(key(who.id));
        if (c == null) {
            owner.contacts.put(key(who.id), c = new Contact(who.id));
        }
        if (groupIndex(c, group) < 0) {
            c.groups.add(group);
        }
        if (nickname != null && nickname.length() > 0) {
            c.nickname = nickname;
        }
    }

    private static String buddyRequest(String sender, String message) {
        return "\"sender\":" + Json.q(sender) + ",\"message\":" + Json.q(message);
    }

    private static int groupIndex(Contact c, String group) {
        for (int k = 0; k < c.groups.size(); k++) {
            if (c.groups.get(k).equalsIgnoreCase(group)) {
                return k;
            }
        }
        return -1;
    }

    /** Signed in and not invisible. */
    private static boolean visible(User u) {
        return !u.sessions.isEmpty() && u.state != -1;
    }

    private static String presenceName(User u) {
        return visible(u) ? "buddyInfo" : "buddyOffline";
    }

    private static String presenceEvent(User u) {
        return visible(u) ? "\"sender\":" + Json.q(u.id) + ",\"presenceState\":" + u.state + ",\"presenceMessage\":"
                + Json.q(u.message) + ",\"customDNDStatus\":" + u.dnd + ",\"clientType\":0" : "\"buddy\":" + Json.q(u.id);
    }

    private void fanOutPresence(User u) {
        toWatchers(u, presenceName(u), presenceEvent(u));
    }

    /** Queues an event on every live session of every user that has u as a contact. */
    private void toWatchers(User u, String name, String members) {
        for (User w : users.values()) {
            if (w.contacts.containsKey(key(u.id))) {
                for (Session s : w.sessions) {
                    s.add(name, members);
                }
            }
        }
        notifyAll();
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ENGLISH);
        r.path = ex.getRequestURI().getRawPath();
        int status;
        String type = JSON;
        byte[] body;
        try {
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (r.method.equals("POST") && override != null) {
                r.method = override.trim().toUpperCase(Locale.ENGLISH);
            }
            String[] raw = r.path.substring(1).split("/", -1);
            r.seg = new String[raw.length];
            for (int k = 0; k < raw.length; k++) {
                r.seg[k] = decode(raw[k]);
            }
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!r.query.containsKey(name)) {
                    r.query.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            for (String h : cookieHeaders == null ? new ArrayList<String>() : cookieHeaders) {
                parseCookies(h, r.cookies);
            }
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (forcedStatus != 0 && r.path.startsWith(forcedPath)) {
                int forced = forcedStatus;
                forcedStatus = 0;
                throw new Failure(forced, INTERNAL, "forced reply " + forced);
            }
            Object result = route(r);
            status = r.status;
            if (result instanceof byte[]) {
                type = "image/png";
                body = (byte[]) result;
            } else {
                body = ((String) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Failure f = e instanceof Failure ? (Failure) e : e instanceof IllegalArgumentException
                    ? new Failure(400, BAD_REQUEST, e.getMessage()) : new Failure(500, INTERNAL, e.toString());
            if (f.status == 500) {
                e.printStackTrace();
            }
            // The client runs in MicroEmulator, whose HTTP connection cannot read the body of a
            // 4xx or 5xx reply; errors therefore go out with a 2xx status other than 200, which
            // the client's checks treat as an error and whose JSON they can read. A status a
            // test forces from 600 up (such as 999) goes out as it is.
            status = f.status >= 600 ? f.status : ERROR_STATUS;
            body = ("{\"error\":{\"code\":" + f.code + ",\"description\":" + Json.q(String.valueOf(f.getMessage()))
                    + "}}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + (r.method.equals(ex.getRequestMethod()) ? "" : "(" + r.method + ")")
                + " " + r.path + " " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : r.replyHeaders.entrySet()) {
            if (status < 300) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    /** Handles one request; returns the JSON reply text (or PNG bytes), or throws a Failure. */
    private synchronized Object route(Req r) throws InterruptedException, UnsupportedEncodingException {
        String last = r.seg[r.seg.length - 1];
        if (r.is("GET", "v1", "auth", "token")) {
            User u = users.get(key(String.valueOf(r.query.get("login"))));
            check(u != null && u.password.equals(r.query.get("passwd")), 401, BAD_LOGIN, "Invalid ID or password");
            String token = newId();
            tokens.put(token, u);
            return "{\"token\":" + Json.q(token) + "}";
        }
        if (r.is("GET", "v1", "auth", "cookies")) {
            User u = tokens.get(r.query.get("token"));
            check(u != null, 401, BAD_TOKEN, "Invalid token");
            String y = newId();
            String t = newId();
            cookies.put(y, new String[] {t, key(u.id)});
            return "{\"Y\":" + Json.q(y) + ",\"T\":" + Json.q(t) + "}";
        }
        if (r.is("GET", "images", "*")) {
            User u = last.endsWith(".png") ? users.get(key(last.substring(0, last.length() - 4))) : null;
            check(u != null && u.image != null, 404, NOT_FOUND, "No image");
            return u.image;
        }
        if (r.is("HEAD", "v1", "displayImage", "*", "yahoo", "*") || r.is("GET", "v1", "displayImage", "*", "yahoo", "*")) {
            User u = need(last);
            r.replyHeaders.put("x-yahoo-msgr-imageurl", "http://localhost:" + port() + "/images/"
                    + (u.image == null ? "nopic" : URLEncoder.encode(u.id, "UTF-8") + ".png"));
            return "{}";
        }
        if (r.is("POST", "mpns", "yim", "register")) {
            Object cookieValue = r.json().get("cookies");
            if (cookieValue instanceof String) {
                parseCookies((String) cookieValue, r.cookies);
            }
            User u = cookieUser(r);
            String token = str(r.json(), "deviceToken", "");
            check(token.length() > 0, 400, BAD_REQUEST, "deviceToken missing");
            if (!u.deviceTokens.contains(token)) {
                u.deviceTokens.add(token);
            }
            return "{}";
        }

        // Everything else needs the Y/T cookies, and all but the crumb fetch a current crumb.
        User u = cookieUser(r);
        if (r.is("GET", "v1", "session") && r.query.get("sid") == null) {
            u.prevCrumb = u.crumb;
            u.crumb = newId();
            return "{\"crumb\":" + Json.q(u.crumb) + "}";
        }
        String c = r.query.get("c");
        check(c != null && (c.equals(u.crumb) || c.equals(u.prevCrumb)), 401, STALE, "stale credentials");
        Session s = sessions.get(String.valueOf(r.query.get("sid")));
        s = s != null && s.user == u ? s : null;

        if (r.is("POST", "v1", "session")) {
            return createSession(u, r);
        }
        if (r.is("GET", "v1", "pushchannel", "*") || r.is("GET", "v1", "notifications")) {
            boolean mine = s != null && (r.seg.length == 2 || key(last).equals(key(u.id)));
            return mine ? poll(s, r, r.seg.length == 3) : "{\"responses\":[{\"disconnect\":{}}]}";
        }
        if (r.is("GET", "v1", "contacts")) {
            return contacts(u);
        }
        if (r.is("PUT", "v1", "presence")) {
            u.dnd = num(r.json(), "customDNDStatus", 0);
            setPresence(u.id, num(r.json(), "presenceState", u.state), str(r.json(), "presenceMessage", ""));
            return "{}";
        }
        if (r.is("POST", "v1", "message", "yahoo", "*")) {
            Object text = r.json().get("message");
            check(text instanceof String, 400, BAD_REQUEST, "message missing");
            sendMessage(u.id, need(last).id, (String) text);
            return "{}";
        }
        if (r.is("PUT", "v1", "group", "*", "contact", "yahoo", "*")) {
            User who = users.get(key(last));
            check(who != null, 400, NO_USER, "No such user: " + last);
            Object book = r.json().get("addressbook");
            Object nickname = book instanceof Map ? ((Map<?, ?>) book).get("nickname") : null;
            addContact(u, who, r.seg[2], nickname instanceof String ? (String) nickname : null, str(r.json(), "message", ""));
            r.status = 201;
            return "{}";
        }
        if (r.is("DELETE", "v1", "group", "*", "contact", "yahoo", "*")) {
            Contact ct = u.contacts.get(key(last));
            int at = ct == null ? -1 : groupIndex(ct, r.seg[2]);
            check(at >= 0, 404, NOT_FOUND, last + " is not in group " + r.seg[2]);
            ct.groups.remove(at);
            if (ct.groups.isEmpty()) {
                u.contacts.remove(key(ct.id));
            }
            return "{}";
        }
        if (r.is("DELETE", "v1", "buddyrequest", "yahoo", "*")) {
            u.requests.remove(key(need(last).id)); // declined: the request is dropped
            return "{}";
        }
        boolean ignore = r.is("GET", "v1", "ignorelist", "yahoo", "*") || r.is("PUT", "v1", "ignorelist", "yahoo", "*");
        if (ignore || r.is("DELETE", "v1", "ignorelist", "yahoo", "*")) {
            // The caller's own ID reads the list, another ID is ignored (DELETE: no longer). The reply is the list.
            String who = key(need(last).id);
            if (!ignore) {
                u.ignored.remove(who);
            } else if (!who.equals(key(u.id))) {
                check(u.ignored.add(who), 409, ALREADY_IGNORED, last + " is already ignored");
            }
            StringBuilder b = new StringBuilder("{\"ignorelist\":[");
            for (String id : u.ignored) {
                b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(Json.q(users.get(id).id)).append("}");
            }
            return b.append("]}").toString();
        }

        // The rest act on the caller's session.
        boolean known = r.is("GET", "v1", "session") || r.is("PUT", "v1", "session", "keepalive")
                || r.is("DELETE", "v1", "session") || r.is("PUT", "v1", "subscription", "presence");
        check(known, 404, NOT_FOUND, "No such request: " + r.method + " " + r.path);
        check(s != null, 404, NO_SESSION, "No such session");
        if (r.is("PUT", "v1", "session", "keepalive")) {
            r.replyHeaders.put("Set-Cookie", "IM=" + s.im + "; Path=/");
        } else if (r.is("DELETE", "v1", "session")) {
            end(s);
        } else if (r.is("PUT", "v1", "subscription", "presence")) {
            for (Contact ct : u.contacts.values()) {
                User cu = users.get(key(ct.id));
                s.add(presenceName(cu), presenceEvent(cu));
            }
            notifyAll();
        }
        return "{}"; // GET /v1/session with a live sid: the session can be rejoined
    }

    /** Ends the session: its client is told to disconnect, and the watchers see the user go. */
    private void end(Session s) {
        s.add("disconnect", "");
        sessions.remove(s.sid);
        s.user.sessions.remove(s);
        if (s.user.sessions.isEmpty()) {
            fanOutPresence(s.user);
        }
        notifyAll();
    }

    /** The user named by the Y/T cookies, else a code-4 Failure. */
    private User cookieUser(Req r) {
        String[] entry = cookies.get(String.valueOf(r.cookies.get("Y")));
        check(entry != null && entry[0].equals(r.cookies.get("T")), 401, STALE, "stale credentials");
        return users.get(entry[1]);
    }

    private String createSession(User u, Req r) {
        Session s = new Session(newId(), newId(), u);
        sessions.put(s.sid, s);
        u.sessions.add(s);
        u.state = num(r.json(), "presenceState", 0);
        u.message = str(r.json(), "presenceMessage", "");
        u.dnd = num(r.json(), "customDNDStatus", 0);
        if (!u.offline.isEmpty()) {
            String items = u.offline.toString(); // "[a, b]"
            s.add("message", "\"messages\":" + items);
            u.offline.clear();
        }
        for (Map.Entry<String, String> q : u.requests.entrySet()) {
            s.add("buddyRequest", buddyRequest(users.get(q.getKey()).id, q.getValue()));
        }
        fanOutPresence(u);
        r.replyHeaders.put("Set-Cookie", "IM=" + s.im + "; Path=/");
        String host = Json.q("localhost:" + port());
        String display = u.avatarPref == 2
                ? "{\"avatarPreference\":2,\"avatarHash\":\"\",\"checksum\":" + Json.q(u.imageHash) + "}"
                : "{\"avatarPreference\":0}";
        return "{\"sessionId\":" + Json.q(s.sid) + ",\"server\":" + host + ",\"primaryLoginId\":" + Json.q(u.id)
                + ",\"notifyServer\":" + host + ",\"displayInfo\":" + display + "}";
    }

    /**
     * Answers a push-channel poll: seq=N acknowledges (drops) the events below N; a non-numeric
     * seq, or one beyond the last event, means from the oldest kept event. At most count events
     * go out; when there are none the poll is held up to holdMillis.
     */
    private String poll(Session s, Req r, boolean hold) throws InterruptedException {
        int seq = num(r.query, "seq", -1);
        while (seq <= s.nextSeq && !s.events.isEmpty() && (Integer) s.events.getFirst()[0] < seq) {
            s.events.removeFirst();
        }
        long end = System.currentTimeMillis() + (hold ? holdMillis : 0);
        s.polls++;
        try {
            for (long left; s.events.isEmpty() && !stopped && (left = end - System.currentTimeMillis()) > 0;) {
                wait(left);
            }
        } finally {
            s.polls--;
            s.polledAt = System.currentTimeMillis();
        }
        StringBuilder b = new StringBuilder("{\"responses\":[");
        int n = 0;
        for (Object[] e : s.events) {
            if (n++ == Math.max(1, num(r.query, "count", 100))) {
                break;
            }
            String members = (String) e[2];
            b.append(n > 1 ? "," : "").append("{").append(Json.q((String) e[1])).append(":{").append(members)
                    .append(members.length() == 0 ? "" : ",").append("\"sequence\":").append(e[0]).append("}}");
        }
        return b.append("]}").toString();
    }

    private String contacts(User u) {
        StringBuilder b = new StringBuilder("{\"contacts\":[");
        for (Contact c : u.contacts.values()) {
            User cu = users.get(key(c.id));
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"contact\":{\"id\":").append(Json.q(c.id))
                    .append(",\"groups\":[");
            for (int k = 0; k < c.groups.size(); k++) {
                b.append(k == 0 ? "" : ",").append("{\"name\":").append(Json.q(c.groups.get(k))).append("}");
            }
            b.append("],\"addressbook\":{\"nickname\":").append(Json.q(c.nickname)).append("},\"presence\":{")
                    .append("\"presenceState\":").append(visible(cu) ? cu.state : -1).append(",\"presenceMessage\":")
                    .append(Json.q(visible(cu) ? cu.message : "")).append("},\"clientType\":0}}");
        }
        return b.append("]}").toString();
    }

    // ---- small helpers -------------------------------------------------------------------------

    private static void parseCookies(String header, Map<String, String> into) {
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                into.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
    }

    /** URL decoding; '+' and %20 both give a space. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int num(Map<String, ?> m, String name, int dflt) {
        Object v = m.get(name);
        try {
            return v instanceof Number ? ((Number) v).intValue() : v == null ? dflt : Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String str(Map<String, Object> m, String name, String dflt) {
        Object v = m.get(name);
        return v instanceof String ? (String) v : dflt;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) >= 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
