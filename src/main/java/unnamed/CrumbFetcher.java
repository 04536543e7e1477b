/*
 * Fetches a session crumb token from a host over HTTPS. fetchCrumb runs requestCrumb up to three
 * times, pausing 500 ms after each failure. requestCrumb sends the cookie header built from
 * AuthCookies, reads the whole response as UTF-8 text, parses it as JSON and returns its crumb
 * value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CrumbFetcher {
    private static final int MAX_ATTEMPTS = 3;
    private static final int MILLIS_TO_WAIT_BETWEEN_ATTEMPTS = 500;

    public final String fetchCrumb(AuthCookies authCookies, String host)
    throws IOException, ApiException, InterruptedException, CookiesRefreshedException, CrumbException {
        int numAttempts = 0;

        // The post-increment makes numAttempts 1 during the first try, so the checks below match
        // on the third pass. Until then, a failure of any of the five caught types falls through
        // to the sleep and the loop tries again.
        while(numAttempts++ < MAX_ATTEMPTS) {
            try {
                return requestCrumb(authCookies, host);
            } catch (IOException e) {
                if(numAttempts==MAX_ATTEMPTS) throw e;
            } catch (ApiException e) {
                if(numAttempts==MAX_ATTEMPTS) throw e;
            } catch (InterruptedException e) {
                if(numAttempts==MAX_ATTEMPTS) throw e;
            } catch (CookiesRefreshedException e) {
                if(numAttempts==MAX_ATTEMPTS) throw e;
            } catch (CrumbException e) {
                if(numAttempts==MAX_ATTEMPTS) throw e;
            }
            Thread.sleep(MILLIS_TO_WAIT_BETWEEN_ATTEMPTS);
        }

        return null;
    }

    private String requestCrumb(AuthCookies authCookies, String host) 
    throws IOException, ApiException, InterruptedException, CookiesRefreshedException, CrumbException {
        // Null cookies give a null result, and fetchCrumb returns it at once without retrying.
        if (authCookies==null) {
            Log.debug("can't get crumb without loginInfo");
            return null;
        }

        HttpConnection connection = null;
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            // The current time as the .rand value gives each request a different URL.
            String url = 
                new StringBuffer("https://")
                .append(host)
                .append("/v1/session")
                .append("?.rand=")
                .append(System.currentTimeMillis())
                .toString();

            // The true argument asks for timeout exceptions on this connection.
            connection = (HttpConnection) Connector.open(url,Connector.READ_WRITE,true); 
            connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
            HttpRequests.applyUserAgent(connection);
            connection.setRequestProperty("Cookie", authCookies.toCookieHeader() );

            is = connection.openInputStream();
            reader = new InputStreamReader(is, "UTF-8");
            StringBuffer json = new StringBuffer();
            int c;
            while((c = reader.read()) != -1)
                json.append( (char) c);
            JsonObject sessionJson = new JsonObject( json.toString());

            String crumb = sessionJson.getText("crumb");
            // An empty crumb becomes a CrumbException, so fetchCrumb retries it like any other
            // failure.
            if (Strings.isEmpty(crumb))
                throw new CrumbException("Failed to get establish session.");

            return crumb;
        }
        finally {
            if (reader != null)
                reader.close();
            if (is!=null)
                is.close();
            // Only the connection close has its IOException swallowed, so a failing reader or
            // stream close above still propagates out of finally.
            if (connection != null)
                try {
                    connection.close();
                } catch (IOException e) {}
        }
    }
}
