package unnamed;

import java.io.IOException;

/**
 * Asks the sign-in service, over HTTPS, for a login token with an ID and its password.
 */
public final class PwTokenClient {

    /** The token, or null when the service refuses the ID or the password. */
    public final String login(String id, String password) throws IOException {
        JsonObject reply = HttpRequests.getJson("https://" + ServerConfig.host + "/v1/auth/token?login="
                + UrlEncoder.encode(Strings.nullToEmpty(id)) + "&passwd=" + UrlEncoder.encode(Strings.nullToEmpty(password)));
        return reply == null ? null : reply.getText("token");
    }
}
