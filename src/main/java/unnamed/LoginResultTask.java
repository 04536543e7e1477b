/*
 * Applies the server's reply to a login. execute branches on loginSucceeded: a failure reports
 * sign-in error 19, and a success copies the session id, hosts and login id from the JSON payload
 * into the ImSession and its stored settings. A success also queues an icon fetch from displayInfo
 * and sets up push registration when notifications are on. Only then does it signal sign-in
 * success and apply the presence status. execute reads loginSucceeded, presence, serverSession and
 * the inherited payload, so these must be set before it runs.
 */
package unnamed;

public final class LoginResultTask extends CometMessage implements Validatable, CometTask
{
    public boolean loginSucceeded;
    public PresenceStatus presence;
    public ImSession serverSession;
    
    public LoginResultTask()
    {
        // A new task counts as a failed login until the flag is set.
        loginSucceeded = false;
    }

    public final void execute()
    {
        if(loginSucceeded)
            handleLoginSuccess();
        else
            showSignInFailure();
    }

    private void showSignInFailure()
    {
        serverSession.app.onSignInError( 19, "Failed to sign-in. Please check user ID and password.");
    }

    private void handleLoginSuccess()
    {
        try
        {
            JsonObject object = payload;
            // Without a reply object nothing is stored and onSignInSuccess is not called.
            if(object == null)
                return;
            // The session fields are set and the icon fetch is queued even when sessionId is null;
            // only the persisted settings and the success signal below need a session id.
            String sessionId = object.getString("sessionId");
            serverSession.sessionId = sessionId;
            serverSession.serverHost = object.getText("server");
            serverSession.yid = object.getString( "primaryLoginId" );
            ((BaseApp) serverSession.app).displayName = serverSession.yid;
            serverSession.cometHost = object.getText("notifyServer");
            sendDisplayInfo(object, serverSession.iconStore);
            if(sessionId == null)
                return;
            
            SessionSettings settings = serverSession.settings;
            
            settings.setSessionId( sessionId);
            settings.setServerHost( serverSession.getServerHost());
            settings.setNotifyServer( serverSession.cometHost);
            settings.setPrimaryLoginId( serverSession.yid);
            
            // Push setup runs only with notifications on. Registration also needs pushEnabled. An
            // empty token starts the service, otherwise the token goes to the session.
            if(serverSession.settings.isNotificationsOn())
            {
            	if(AppConfig.pushEnabled)
            		serverSession.mpnsService.registerUser(serverSession.yid);
            	
	            String deviceToken = null;
	            if(Strings.isEmpty( deviceToken = serverSession.mpnsService.fetchRegistrationId( serverSession)) == true)
	                serverSession.mpnsService.startRegistration(serverSession);
	            else
	                serverSession.onMpnsToken( deviceToken );
            }
            // Success is signalled before the presence is applied, and then the presence is saved
            // in settings.
            serverSession.app.onSignInSuccess();
            serverSession.app.onPresenceChanged( presence );
            serverSession.settings.setStatus( presence );
        }
        catch(Exception exception)
        {
            Log.error(exception.getMessage(), exception);
        }
    }

    /**
     * Preference 1 takes avatarHash and 2 takes checksum. Any other mode still queues a fetch,
     * with a null hash.
     */
    private void sendDisplayInfo(JsonObject response, BuddyIconStore iconStore)
    {
        if(iconStore == null)
            return;
        JsonObject displayInfo;
        if((displayInfo = response.getObject("displayInfo")) != null)
        {
            int mode = displayInfo.getInt("avatarPreference");
            // Example: mode 2 reads checksum; mode 0 queues a command with a null hash and mode 0.
            String iconHash = null;
            if(mode == 1)
                iconHash = displayInfo.getText("avatarHash");
            else
            if(mode == 2)
                iconHash = displayInfo.getText("checksum");
            
            IconFetchCommand command = new IconFetchCommand();
            command.session = serverSession;
            command.iconHash = iconHash;
            command.mode = mode;
            serverSession.enqueueCommand(command);
        }
    }

    public final boolean isActive()
    {
        return true;
    }
}
