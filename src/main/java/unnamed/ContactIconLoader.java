/*
 * Downloads a contact's display image when the hash stored for it differs from the contact's
 * current hash, saves it in the session's icon store and reports the contact as changed.
 * updateContactIcon compares the hashes and picks an avatar or a custom-image URL by hash prefix.
 * fetchImage requests that URL with the session cookies. An image reply is saved directly; any
 * other reply may name a second URL in a response header, which fetchImageFollowingRedirect loads,
 * following at most one 301/302. Network and storage exceptions propagate to the caller, and
 * connections are closed in finally blocks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads and stores contact icons downloaded from the icon server.
 *
 */
public final class ContactIconLoader {
    
    /**
     * Must be set before any call: it supplies the icon store, crumb, cookies, contact list and
     * the app that receives change notifications.
     */
    public ImSession session;

    /**
     * Updates the contact's icon, if it changed.
     */
    public final void updateContactIcon(ContactEntry buddy)
            throws IOException, IconStorageException, StorageFullException, OutOfMemoryError {
        // Both fields are required: iconKey is the key passed to the icon store and the URL,
        // and iconHash is the hash that gets compared and stored. If either is empty, nothing is
        // fetched.
        if (Strings.isEmpty(buddy.iconKey) || Strings.isEmpty(buddy.iconHash)) {
            return;
        }

        // Without a store there is nowhere to save or compare, so the update is skipped silently.
        BuddyIconStore iconStore = session.iconStore;
        if (iconStore == null) {
            return;
        }

        // Check the stored icon to see if it is the same as the new icon.
        String storedIconHash = iconStore.getIconHash(buddy.iconKey);
        // An empty or missing stored hash counts as different. For example, stored null against
        // new "1:abc" leads to a fetch.
        boolean same = !Strings.isEmpty(storedIconHash) && storedIconHash.equals(buddy.iconHash);
        if (same) {
            return;
        }

        // Download the contact's avatar or custom icon.
        if (buddy.iconHash.startsWith("1:")) {
            // onContactChanged runs here whenever the fetch returns normally, in addition to any
            // notification the fetch itself sends.
            this.fetchAvatarIcon(buddy.iconKey, iconStore, buddy.iconHash);
            session.app.onContactChanged(buddy);
        } else if (buddy.iconHash.startsWith("2:")) {
            this.fetchCustomIcon(buddy.iconKey, iconStore, buddy.iconHash);
            session.app.onContactChanged(buddy);
        }
    }

    /**
     * Builds the same URL as fetchAvatarIcon except for the path segment. The contact id is
     * appended unencoded and only the crumb is URL-encoded. A null store returns before any
     * request.
     */
    public final void fetchCustomIcon(String yid, BuddyIconStore store, String hash)
            throws IOException, IconStorageException, StorageFullException, OutOfMemoryError {
        if (store == null) {
            return;
        }
        
        // Resulting shape: baseUrl + path + contact + "?size=medium&format=png&type=png&c=" +
        // URL-encoded session crumb.
        StringBuffer sb = new StringBuffer();
        sb.append(ServerConfig.baseUrl);
        sb.append("/v1/displayImage/custom/yahoo/");
        sb.append(yid);
        sb.append("?size=").append("medium");
        sb.append("&format=").append("png");
        sb.append("&type=").append("png");
        sb.append("&c=").append(UrlEncoder.encode(session.crumb));
        this.fetchImage(yid, store, hash, sb.toString());
    }

    /**
     * For contact "alice" the URL is baseUrl, the avatar path,
     * "alice?size=medium&format=png&type=png&c=", and then the encoded crumb.
     */
    public final void fetchAvatarIcon(String yid, BuddyIconStore store, String hash)
            throws IOException, IconStorageException, StorageFullException, OutOfMemoryError {
        if (store == null) {
            return;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(ServerConfig.baseUrl);
        sb.append("/v1/displayImage/avatar/yahoo/");
        sb.append(yid);
        sb.append("?size=").append("medium");
        sb.append("&format=").append("png");
        sb.append("&type=").append("png");
        sb.append("&c=").append(UrlEncoder.encode(session.crumb));
        this.fetchImage(yid, store, hash, sb.toString());
    }

    /**
     * Gets the icon URL. If the reply is typed as an image, its body is saved. Otherwise the URL
     * in the x-yahoo-msgr-imageurl header is fetched instead.
     */
    private void fetchImage(String yid, BuddyIconStore store, String hash, String url)
            throws IOException, StorageFullException, IconStorageException, OutOfMemoryError {
        // Stays null once a connection has been closed early, so the finally block does not close
        // it a second time.
        HttpConnection connection = null;
        
        try {
            int status;
            String header;

            // The true flag asks for timeout exceptions.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            ContactIconLoader.addCookieHeader(session, connection);
            connection.setRequestMethod(HttpConnection.GET);
            
            // getResponseCode sends the request, so the cookie header and GET method must be set
            // before this line.
            status = connection.getResponseCode();
            
            // Any status other than 200 ends quietly: nothing is saved and no exception is thrown.
            if (status != HttpConnection.HTTP_OK) {
                return;
            }
            
            header = connection.getHeaderField("content-type");
            
            if (Strings.isNotEmpty(header)) {
                // Lowercasing lets a value such as "Image/PNG" pass the "image/" prefix test.
                header = header.toLowerCase();
            }
            
            if (!Strings.isEmpty(header) && header.startsWith("image/")) {
                DataInputStream input = connection.openDataInputStream();
                try {
                    store.saveIcon(yid, input, hash);
                } finally {
                    // Closing the stream in finally releases it even when saveIcon throws.
                    input.close();
                }

                // After saving, the store is read back through the session's current icon store. A
                // save that left no hash then surfaces as IconStorageException instead of a change
                // notification.
                ContactEntry ce = session.contactList.find(yid.toLowerCase());
                // A contact without an icon key ends here with no notification.
                if (ce.iconKey == null) {
                    return;
                }

                store = session.iconStore;
                if (store == null) {
                    return;
                }

                // A null hash right after a save is treated as a storage failure rather than a
                // silent no-op.
                String iconHash = store.getIconHash(ce.iconKey);
                if (iconHash == null) {
                    throw new IconStorageException("Contact icon not stored for \"" + ce.getUsername() + "\"");
                }

                session.app.onContactChanged(ce);
            } else {
                String redirectUrl;

                // The header is read before the connection is closed, since its fields cannot be
                // read afterwards.
                redirectUrl = connection.getHeaderField("x-yahoo-msgr-imageurl");
                
                // The first connection is closed before the second request opens, so two are never
                // held at once.
                connection.close();
                connection = null;

                if (Strings.isEmpty(redirectUrl)) {
                    return;
                }
                
                // A URL containing "nopic" stores nothing.
                if (redirectUrl.indexOf("nopic") >= 0) {
                    return;
                }

                // Passes along the original store argument and hash unchanged.
                this.fetchImageFollowingRedirect(yid, store, hash, redirectUrl);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Loads a URL taken from a response header, following one 301 or 302 at most. The request
     * method stays at the HttpConnection default, GET. Unlike fetchImage, it does not re-check the
     * stored hash after saving.
     */
    private void fetchImageFollowingRedirect(String yid, BuddyIconStore store, String hash, String url)
            throws IOException, StorageFullException, OutOfMemoryError {
        HttpConnection connection = null;
        
        try {
            int status;
            String header;

            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            ContactIconLoader.addCookieHeader(session, connection);
            
            status = connection.getResponseCode();
            
            // Only one level of redirect is followed; a second redirect status then fails the 200
            // check below and ends quietly.
            if (status == HttpConnection.HTTP_MOVED_PERM || status == HttpConnection.HTTP_MOVED_TEMP) {
                String newLoc;
                
                newLoc = connection.getHeaderField("Location");
                connection.close();
                
                // Opened with the default mode and no timeout flag, unlike the first request.
                connection = (HttpConnection) Connector.open(newLoc);
                // Cookies are added only if the Location host matches the configured base host.
                ContactIconLoader.addCookieHeader(session, connection);
            }
            
            // Reads the status again from whichever connection is now current.
            status = connection.getResponseCode();
            
            if (status != HttpConnection.HTTP_OK) {
                return;
            }
            
            header = connection.getHeaderField("content-type");
            
            if (Strings.isNotEmpty(header)) {
                header = header.toLowerCase();
            }
            
            // A non-image reply saves nothing and sends no notification.
            if (Strings.isNotEmpty(header) && header.startsWith("image/")) {
                DataInputStream input = connection.openDataInputStream();
                try {
                    store.saveIcon(yid, input, hash);
                } finally {
                    input.close();
                }

                ContactEntry contact = session.contactList.find(yid.toLowerCase());
                // The contact is notified without checking whether a hash was stored.
                session.app.onContactChanged(contact);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * The user agent is always set. Session cookies go only to the host of ServerConfig.baseUrl,
     * compared case-insensitively, so a redirect to another host gets none.
     */
    private static void addCookieHeader(ImSession session, HttpConnection connection) throws IOException {
        HttpRequests.applyUserAgent(connection);
        String host = connection.getHost();
        // Both sides are lowercased. A null host never gets cookies.
        if (host != null && host.toLowerCase().equals(hostOf(String.valueOf(ServerConfig.baseUrl)))) {
            connection.setRequestProperty("Cookie", session.getCookies().toCookieHeader());
        }
    }

    private static String hostOf(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String authority = url.substring(start, end);
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        int colon = authority.indexOf(':');
        if (colon >= 0) {
            authority = authority.substring(0, colon);
        }
        return authority.toLowerCase();
    }
}
