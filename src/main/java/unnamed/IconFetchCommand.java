/*
 * Brings a session's stored icon in line with the hash the server reports, downloading a new image
 * over HTTP when they differ. Callers set mode and iconHash before runTask runs. runTask checks
 * that the session has an icon store and logs failures; I/O errors are also reported to the app as
 * a status error. updateIcon compares the two hashes and picks the action, and the two fetch
 * methods build the image URL for the chosen mode. downloadIcon saves an image body, or else
 * follows an image URL taken from a response header through downloadWithRedirect. Each successful
 * save is followed by onListsRefreshed on the app.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Compares the stored icon hash with iconHash and brings the icon up to date. Mode 1 fetches the
 * avatar image and mode 2 the custom image; any other mode fetches nothing.
 */
public final class IconFetchCommand extends HttpTask
    implements Task{
    /**
     * Chooses which URL is fetched when the hashes differ: 1 for the avatar image and 2 for the
     * custom image; any other value leaves the store untouched.
     */
    public int mode = 0;
    /**
     * Hash the server reports for the remote icon; it is compared with the stored hash and passed
     * to the store on save. Strings.isEmpty treats null and empty alike.
     */
    public String iconHash = null;

    public final void runTask(){
        BuddyIconStore icon;
        // Without an icon store on the session there is nowhere to save, so the task ends quietly.
        if((icon = this.session.iconStore) == null)
            return;
        try{
            this.updateIcon(icon);
        }catch(IOException e){
            session.app.onStatusError(1, new StringBuffer("Failed to fetch icon because: ").append(e.getMessage()).toString());
            Log.error(e.getMessage(), e);
        }catch(IconStorageException e){
            Log.error(e.getMessage(), e);
        }catch(StorageFullException e){
            Log.error(e.getMessage(), e);
        }catch(OutOfMemoryError e){
            // OutOfMemoryError is an Error, not an Exception, so it needs its own handler; it is
            // logged and the app is not told.
            Log.info(new StringBuffer("FetchIconForSelfCommand: OutOfMemoryError = ").append(e.getMessage()).toString());
        }
    }

    private void updateIcon(BuddyIconStore contactIcon)
        throws IOException, IconStorageException, StorageFullException, OutOfMemoryError{
        // Null and empty both count as empty. If both hashes are empty, or both are set and equal,
        // nothing is done. A stored hash with no remote hash only clears the store. A remote hash
        // with none stored, or two different hashes, fetches for the current mode; for example,
        // stored a1 and remote b2 reach the last branch and fetch.
        String localHash = contactIcon.getHash();
        if( Strings.isEmpty(localHash) && Strings.isEmpty(iconHash))
            return;

        if( !Strings.isEmpty(localHash) && !Strings.isEmpty(iconHash) && localHash.equals(this.iconHash))
            return;

        // The stale local icon is dropped; there is no remote icon to download.
        if( !Strings.isEmpty(localHash) && Strings.isEmpty(this.iconHash)){
            /**
             * local has icon, remote does not. remove it but do not bother to
             * download it again
             */
            contactIcon.clear();
            return;
        }else if( Strings.isEmpty(localHash) && !Strings.isEmpty(this.iconHash)){
            /*
             * Local user has no icon while remote user has an icon. So merely fetch it.
             */
            if( this.mode == 1){
                this.fetchAvatarIcon(contactIcon, this.iconHash);
            }else if( this.mode == 2){
                this.fetchCustomIcon(contactIcon, this.iconHash);
            }
            return;
        }else if( !this.iconHash.equals(localHash)){
            // Only reached with both hashes non-empty and unequal, because every earlier case
            // returns, so iconHash is never null at this equals call.
            if( this.mode == 1){
                this.fetchAvatarIcon(contactIcon, this.iconHash);
            }else if( this.mode == 2){
                this.fetchCustomIcon(contactIcon, this.iconHash);
            }
            return;
        }
        throw new RuntimeException("Unknow state for contacts icon.");
    }

    /**
     * The custom and avatar URLs differ in one path segment only; both ask for a medium PNG and
     * carry the session yid and the URL-encoded session crumb as the c parameter.
     */
    public final void fetchCustomIcon(BuddyIconStore contactIcon, String expectedHash)
        throws IOException, IconStorageException, StorageFullException, OutOfMemoryError{
        downloadIcon(
            contactIcon,
            expectedHash,
            new StringBuffer(String.valueOf(ServerConfig.imageHost)).append("/")
                .append("v1").append("/")
                .append("displayImage").append("/")
                .append("custom").append("/")
                .append("yahoo").append("/")
                .append(this.session.yid)
                .append("?size=medium")
                .append("&format=png")
                .append("&type=png")
                .append("&c=").append(UrlEncoder.encode(this.session.crumb)).toString() );
    }

    public final void fetchAvatarIcon(BuddyIconStore contactIcon, String expectedHash)
        throws IOException, IconStorageException, StorageFullException, OutOfMemoryError{
        downloadIcon(
            contactIcon,
            expectedHash,
            new StringBuffer(String.valueOf(ServerConfig.imageHost)).append("/")
                .append("v1").append("/")
                .append("displayImage").append("/")
                .append("avatar").append("/")
                .append("yahoo").append("/")
                .append(this.session.yid)
                .append("?size=medium")
                .append("&format=png")
                .append("&type=png")
                .append("&c=").append(UrlEncoder.encode(this.session.crumb)).toString() );
    }

    private void downloadIcon(BuddyIconStore contactIcon, String expectedHash, String url)
        throws IOException, IconStorageException, StorageFullException, OutOfMemoryError{
        HttpConnection connection = null;
        try{
            // True asks for timeout exceptions.
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            // Request headers must be set before getResponseCode sends the request, since an
            // HttpConnection only accepts them while it is still in its setup state.
            connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");                                                
            IconFetchCommand.setCookie(this.session, connection);
            connection.setRequestMethod(HttpConnection.GET);

            String type;
            int status = connection.getResponseCode();
            // Any status other than 200 ends the attempt without an error and leaves the stored
            // icon as it was.
            if( status != HttpConnection.HTTP_OK){
                return;
            }

            // The content type is lowercased so that the image/ prefix test also matches a value
            // such as Image/PNG.
            if(Strings.isNotEmpty(type = connection.getHeaderField("content-type")))
                type = type.toLowerCase();
            if( Strings.isNotEmpty(type) && type.startsWith("image/")){
                DataInputStream dataInputStream = connection.openDataInputStream();
                try{
                    // The stream is passed to the store together with the expected hash, and
                    // finally closes it even when save throws.
                    contactIcon.save(dataInputStream, expectedHash);
                }finally{
                    dataInputStream.close();
                }
                session.app.onListsRefreshed();
                return;
            }
            // A reply that is not an image may carry an image URL in this header, so it is read
            // before the connection is closed.
            type = connection.getHeaderField("x-yahoo-msgr-imageurl");
            // Closing now frees this connection before the second request, and clearing the
            // reference stops finally from closing it again.
            connection.close();
            connection = null;

            // An empty header, or one containing nopic, means there is no picture to fetch.
            if( Strings.isEmpty(type) || type.indexOf("nopic") >= 0 ){
                return;
            }else{
                //try the image url given by the server
                downloadWithRedirect(contactIcon, expectedHash, type);
            }
        } finally{
            try{
                if( connection != null)
                    connection.close(); //also ensures to close input connection
            }catch (IOException e){
                //ignore
            }
        }
    }
    
    /**
     * Follows at most one 301 or 302 redirect through the Location header. The reopened connection
     * does not ask for timeout exceptions and relies on the default GET method. A redirect without
     * a Location, any final status other than 200, or a body that is not an image ends the attempt
     * quietly.
     */
    private void downloadWithRedirect(BuddyIconStore contactIcon, String expectedHash, String redirectUrl)
        throws IOException, StorageFullException, OutOfMemoryError{
        HttpConnection connection = null;
        try{
            connection = (HttpConnection)Connector.open(redirectUrl, Connector.READ_WRITE, true);
            connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");                                                
            IconFetchCommand.setCookie(this.session, connection);

            String type;
            int status;
            switch( (status = connection.getResponseCode())){
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                    if( Strings.isEmpty(redirectUrl = connection.getHeaderField("Location")))
                        return;
                    connection.close();
                    connection = (HttpConnection)Connector.open(redirectUrl);                                                
                    connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");                                                
                    IconFetchCommand.setCookie(this.session, connection);
            }
            // Without a redirect this reads the status of the same connection again; after a
            // redirect it is the status of the new request.
            status = connection.getResponseCode();
            if( status != HttpConnection.HTTP_OK){
                return;
            }

            if(Strings.isNotEmpty(type = connection.getHeaderField("content-type")))
                type = type.toLowerCase();
            if( !Strings.isEmpty(type) && type.startsWith("image/")){
                DataInputStream dataInputStream = connection.openDataInputStream();
                try{
                    contactIcon.save(dataInputStream, expectedHash);
                }finally{
                    dataInputStream.close();
                }
                this.session.app.onListsRefreshed();

                return;
            }
        } finally{
            try{
                if( connection != null)
                    connection.close(); //also ensures to close input connection
            }catch (IOException e){
                //ignore
            }
        }        
    }
    
    /**
     * Adds the user agent and the session's cookies as a Cookie header, so it has to run before
     * the response code is requested.
     */
    private static void setCookie(ImSession imSession, HttpConnection connection)
        throws IOException{
        HttpRequests.applyUserAgent(connection);
        connection.setRequestProperty("Cookie", imSession.getCookies().toCookieHeader() );
    }
}
