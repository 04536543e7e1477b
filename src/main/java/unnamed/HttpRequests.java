/*
 * Builds the session's API connections. Each URL is made of the server host, the path, the crumb,
 * the session id when there is one, the extra query and a timestamp, and the connection then gets
 * the request method, the user agent and the session cookies. getJson separately fetches a given
 * URL with only the user agent and parses a 200 reply as JSON.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens the session's API requests: http://{server host}{path}?c={crumb}[&sid={session id}]
 * {extra query}&.rand={ms}, with the user agent and the session's cookies set. The connections
 * stay writable, so a body can follow on every method.
 */
public final class HttpRequests {
    /**
     * Sent as User-Agent on every connection this class opens.
     */
    public static final String USER_AGENT = "Messenger/1.0 Profile/MIDP-2.0 Configuration/CLDC-1.1";

    private HttpRequests() {
    }

    public static HttpConnection openGet(ImSession session, String path, String extraQuery) throws IOException {
        return open(session, HttpConnection.GET, path, extraQuery);
    }

    public static HttpConnection openPost(ImSession session, String path, String extraQuery) throws IOException {
        return open(session, HttpConnection.POST, path, extraQuery);
    }

    public static HttpConnection openPut(ImSession session, String path, String extraQuery) throws IOException {
        return open(session, "PUT", path, extraQuery);
    }

    public static HttpConnection openDelete(ImSession session, String path, String extraQuery) throws IOException {
        return open(session, "DELETE", path, extraQuery);
    }

    private static HttpConnection open(ImSession session, String method, String path, String extraQuery)
            throws IOException {
        StringBuffer url = new StringBuffer("http://").append(session.getServerHost()).append(path);
        // A null crumb still sends an empty c= parameter, so the query always starts here.
        url.append("?c=").append(UrlEncoder.encode(Strings.nullToEmpty(session.crumb)));
        if (!Strings.isEmpty(session.sessionId)) {
            url.append("&sid=").append(UrlEncoder.encode(session.sessionId));
        }
        if (!Strings.isEmpty(extraQuery)) {
            url.append(extraQuery);
        }
        // The clock value makes repeated requests for the same call differ in URL.
        url.append("&.rand=").append(System.currentTimeMillis());
        // The true flag asks for timeout exceptions. The method and headers must be set here,
        // before anything is sent or read.
        HttpConnection connection = (HttpConnection) Connector.open(url.toString(), Connector.READ_WRITE, true);
        connection.setRequestMethod(method);
        applyHeaders(session, connection);
        return connection;
    }

    public static void applyUserAgent(HttpConnection connection) throws IOException {
        connection.setRequestProperty("User-Agent", USER_AGENT);
    }

    /** The user agent and, once the session has them, its Y/T cookies. */
    public static void applyHeaders(ImSession session, HttpConnection connection) throws IOException {
        applyUserAgent(connection);
        AuthCookies cookies = session.getCookies();
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies.toCookieHeader());
        }
    }

    /** GETs a URL of the sign-in service and returns its JSON reply, or null unless it is a 200. */
    public static JsonObject getJson(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ, true);
        InputStream in = null;
        try {
            applyUserAgent(connection);
            // Reading the response code sends the request. Any other status returns null without
            // reading the body, and finally still closes the connection.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = connection.openInputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer text = new StringBuffer();
            int c;
            // Decodes the body as UTF-8, one character at a time, into the buffer.
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            return new JsonObject(text.toString());
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }
}
