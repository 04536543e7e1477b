package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

/**
 * Rejoins the session stored in settings and creates a new one if that fails. Connection and
 * general failures are retried once by putting this task back at the front of the queue.
 */
public final class SignInCommand
	extends HttpTask
	implements Task
{
	//---- Fields -------------------------------------------------------------
	/**
	 * The user's status
	 */
	public PresenceStatus presence;

	/**
	 * Keep track of retries.
	 */
	private int retryCount = 0;

	//---- Task ---------------------------------------------------------------
	/**
	 * @throws InterruptedException
	 */
	public final void runTask()
		throws InterruptedException
	{
		try
		{
			String accountId =
				session.accountId;

			String cachedUsername =
				session.settings.getUsername();

			// When the configured username differs (ignoring case) from the one the cached data
			// belongs to, the token and cookies are cleared so they are fetched again for the new
			// user.
			if(
				cachedUsername != null
				&& !accountId.equalsIgnoreCase(cachedUsername)
			)
			{
				Log.log(new StringBuffer()
					.append("Username mis-match. [")
					.append(accountId)
					.append("] != [")
					.append(cachedUsername)
					.append("]")
					.toString()
				);
				clearTransportProperties();
			}
			// A password typed at the sign-in form (applyAccount) cleared the app's flag: the
			// stored token and cookies are dropped, so a new token is fetched with that password.
			else if( !((BaseApp) session.app).hasToken() )
				clearTransportProperties();
			// The cached data now belongs to this user.
			session.settings.setUsername(accountId);

			// A token and both cookies must be in place before rejoining. Any failure here skips
			// straight to the handlers below.
			ensureToken();
			ensureCredentials();

			// A failed rejoin wipes the stored session before creating a fresh one.
			if( !rejoinSession() )
			{
				Log.log("################### Failed to rejoin...");
				clearSessionInformation();
				createSession();
			}
			else
			{
				Log.log("################### Rejoin success...");
			}
		}
		catch( AuthException e )
		{
			clearTransportProperties();
			session.app.onSignInError( 5, "Bad cookies" );
			return;
		}
		catch( InterruptedException ie )
		{
			// The interrupt flag is set again before rethrowing, so callers further up still see
			// it.
			Thread.currentThread().interrupt();
			throw ie;
		}
		catch( ConnectionNotFoundException e )
		{
			// Because of the post-increment, the first failure (0 < 1) is requeued. The second (1
			// < 1) reports status 1.
			if( retryCount++ < 1 )
			{
				session.enqueueFront( this );
				return;
			}

			session.app.onSignInError(
				1,
				e.getMessage()
			);
			return;
		}
		catch( CrumbException e )
		{
			// A missing token is treated like bad cookies: the cached transport data is cleared
			// and status 5 is reported.
			clearTransportProperties();
			session.app.onSignInError(
				5,
				e.getMessage()
			);
			return;
		}
		catch( Exception e )
		{
			if( retryCount++ < 1 )
			{
				session.enqueueFront( this );
				return;
			}

			// After the second general failure the stored session is wiped, so the next attempt
			// creates a new one instead of rejoining.
			clearSessionInformation();
			session.app.onSignInError(
				2,
				e.getMessage()
			);
		}

	}	//	end of runTask()

	//--- Session and connection management ------------------------------------
	/**
	 * Clear any session information.
	 */
	private void clearSessionInformation()
	{
		Log.log( "entered SignInCommand.clearSessionInformation" );

		// Clearing the session id removes the stored SID, so a later rejoinSession stops at its SID
		// check and returns false.
		session.resetCommandSeq();
		session.sessionId = null;
		session.settings.setSessionId( null );

	}	//	end of clearSessionInformation()

	/**
	 * This is used to clear out anything that might prevent
	 * the user from signing in again. It wipes out anything
	 * cached related to the login token, username, and password.
	 */
	private void clearTransportProperties()
	{
		Log.log( "entered SignInCommand.clearTransportProperties" );

		// Clears every value that ensureToken and ensureCredentials reuse, including the token
		// kept in the settings' token field, so the next run fetches all of them again.
		session.setLoginToken( null );
		session.setCookies( null );
		session.setCrumb( null );
		session.sessionId = null;
		session.settings.setToken( null );
		session.settings.setCrumb( null );
		session.settings.setYCookie( null );
		session.settings.setTCookie( null );
		session.settings.setSessionId( null );

		Log.log( "calling delegate.onTokenCleared" );
		session.app.onTokenCleared();

		Log.log( "exiting SignInCommand.clearTransportProperties" );
	}

	//-------------------------------------------------------------------------
	/**
	 * Makes sure auth cookies are good enough to attempt to create a session.
	 */
	private void ensureCredentials()
		throws IOException
	{
		AuthCookies cookies = session.getCookies();

		// The cookies are fetched again when either the Y or the T cookie is missing.
		if(
			cookies == null
			|| Strings.isEmpty( cookies.yCookie )
			|| Strings.isEmpty( cookies.tCookie )
		)
		{
			session.setCookies( session.fetchCookies() );
		}

	}	//	end of ensureCredentials()

	/**
	 * Make sure a login token is available.
	 */
	private void ensureToken()
		throws IOException, CrumbException
	{
		// The token stored in the settings' token field is reused before a new one is fetched from
		// the network.
		if( Strings.isEmpty( session.loginToken ) )
			session.setLoginToken( session.settings.getToken() );

		if( Strings.isEmpty( session.loginToken ) )
		{
			String authorization = fetchToken();

			session.setLoginToken( authorization );

			//
			// stash the token in the settings so it can be reused on startup
			//
			session.settings.setToken( authorization );
		}

	}	//	end of ensureToken()

	//-------------------------------------------------------------------------
	/**
	 * Attempt to rejoin an existing session.
	 *
	 * @return
	 *		true   if session rejoined, or false if a new session should be created.
	 */
	public final boolean rejoinSession()
		throws IOException
	{
		Log.log(">>> Attempting to rejoin session. Server["+session.getServerHost()+"]");

		// Stays true for the whole rejoin and is reset only when the server does not answer 200.
		session.mpnsPending =
			true;

		SessionSettings settings =
			session.settings;

		session.setCommandSeq(
			settings.getCommandSeq()
		);

		// A rejoin needs the SID (session id), CMB (crumb) and SA (server host) from settings.
		// Any empty value returns false before a request is sent, but values copied earlier stay
		// set on the session.
		String sid = settings.getSessionId();
		if( Strings.isEmpty( sid ) )
		{
			Log.log("No SID. Cannot rejoin session.");
			return false;
		}
		session.sessionId =
			sid;

		String cmb = settings.getCrumb();
		if( Strings.isEmpty( cmb ) )
		{
			Log.log("No CMB. Cannot rejoin session.");
			return false;
		}
		session.setCrumb(
			cmb
		);

		String sa = settings.getServerHost();
		if( Strings.isEmpty( sa ) )
		{
			Log.log("No SA. Cannot rejoin session.");
			return false;
		}
		session.serverHost =
			sa;

		HttpConnection connection =
			null;

		try
		{
			String path =
				"/v1/session";

			String params =
				"";

			connection = HttpRequests.openGet(
				session,
				path,
				params
			);

			// Any status other than 200 makes the caller create a new session.
			if( connection.getResponseCode() != HttpConnection.HTTP_OK )
			{
				Log.log(new StringBuffer()
					.append("[http://")
					.append(session.getServerHost())
					.append(path)
					.append(params)
					.append("] returned [")
					.append(connection.getResponseCode())
					.append(": ")
					.append(connection.getResponseMessage())
					.append("] . Cannot rejoin sessiong.")
					.toString()
				);
				Log.log("Cookies: [hidden]");
				session.mpnsPending = false;
				session.app.onEnabledChanged(false);
				return false;
			}

			//
			// Now get the entities and convert to text
			//
			InputStream in =
				null;

			InputStreamReader reader =
				null;

			try
			{
				in =
					connection.openInputStream();

				reader =
					new InputStreamReader( in, "UTF-8" );

				StringBuffer str =
					new StringBuffer();

				int rc =
					-1;

				while( (rc = reader.read()) != -1 )
					str.append( (char)rc );

				str.toString();

				//
				// Restore the session from the stored settings.
				//
				session.yid =
					settings.getPrimaryLoginId();

				// The IM cookie that createSession saved in the settings' IM cookie field becomes the
				// session's IM cookie again.
				session.setImCookie(
					settings.getImCookie()
				);

				session.sessionData =
					settings.getSessionData();

				//
				// check the session key in preferences. If not set, or if
				// set but didn't match the server's session key, then
				// try to recover the registration.
				//

				String currentSessionKey =
					session.settings.getSessionKey();	//	mpns session key

				String newSessionKey =
					session.mpnsService.fetchRegistrationId( session );

				// The session signs in directly only when the stored key is non-empty and equal to
				// the server's key. Otherwise it goes through recovery.
				if(
					Strings.isNotEmpty( currentSessionKey )
					&& currentSessionKey.equals(newSessionKey)
				)
				{
					session.mpnsPending = true;
					session.app.onEnabledChanged( true );
				}
				else
				{
					recoverSession();
				}

				// Failures in this setup step are swallowed, and the rejoin still counts as
				// successful.
				try
				{
					//
					// Set things up as if createSession had been called.
					//
					session.rejoined =
						true;

					session.app.onSignInSuccess();

					PresenceStatus presenceStatus =
						session.settings.getStatus();

					// A presence stored in settings wins. Otherwise this command's presence is
					// applied and saved for next time.
					if( presenceStatus != null )
					{
						session.app.onPresenceChanged(
							presenceStatus
						);
					}
					else
					{
						session.app.onPresenceChanged(
							presence
						);
						session.settings.setStatus(
							presence
						);
					}
				}
				catch( Exception e )
				{
				}
			}
			finally
			{
				if( reader != null )
				{
					reader.close();
				}

				if( in != null )
				{
					in.close();
				}
			}	//	end of try/finally
		}
		catch( IOException io )
		{
			Log.log(new StringBuffer()
				.append("Exception[")
				.append(io.getMessage())
				.append("]. Cannot rejoin session.")
				.toString()
			);
			// Rethrown after logging, it reaches runTask's general handler, which allows one
			// retry.
			throw io;
		}
		finally
		{
			if( connection != null )
			{
				try
				{
					connection.close();
				}
				catch( IOException io )
				{
				}
			}
		}

		// Returns true even when the session key did not match and recovery ran.
		return true;

	}	//	end of rejoinSession()

	//---- Crash recovery -----------------------------------------------------
	/**
	 * Called when the stored session key is missing or doesn't match
	 * the server's. Either unregisters from the MpnsService or passes
	 * the fetched key on to the session.
	 */
	private void recoverSession()
	{
		// Recovery happens only when isNotificationsOn is true. Otherwise nothing is done.
		if( session.settings.isNotificationsOn() )
		{
			String mpnsToken =
				session.mpnsService.fetchRegistrationId( session );

			// An empty key unregisters the session. The -2 failure callback is sent only when
			// Config.showUnknownError is set.
			if( Strings.isEmpty( mpnsToken ) )
			{
				session.mpnsService.unregister( session );
				if(Config.showUnknownError){
				session.onRegistrationFailed( -2, "Unknown Error occurred", null );
				}
			}
			else
			{
				session.onMpnsToken( mpnsToken );
			}
		}

	}	//	end of recoverSession()

	//-------------------------------------------------------------------------
	/**
	 * Creates a new session.
	 *
	 * @throws AuthException
	 */
	public final void createSession()
		throws IOException, ApiException, InterruptedException, AuthException, CrumbException
	{
		// Clears the host, rejoined and pending flags that a rejoin may have set before building a
		// new session.
		session.serverHost = null;

		session.rejoined =
			false;

		session.mpnsPending = false;

		//-------------------------------------------------------------------------
		// Create Session ID
		//-------------------------------------------------------------------------
		CrumbFetcher fetcher = new CrumbFetcher();

		AuthCookies cookies = session.getCookies();

		String crumb =
			fetcher.fetchCrumb(
				cookies,
				session.getServerHost()
			);

		session.setCrumb( crumb );

		HttpConnection connection =
			null;

		try
		{
			String path =
				"/v1/session";

			String params =
				"&notifyServerToken=1";

			connection =
				HttpRequests.openPost(
					session,
					path,
					params
				);

			//
			// We need the presense status copied from the user's prefs,
			// in case it has a custom message set. Otherwise we'll
			// use the one given to this command.
			//
			int initPresenceState =
				0;

			String initPresenceMessage =
				"";

			// With no presence, the body carries state 0 and an empty message.
			if( presence != null )
			{
				initPresenceState =
					presence.presenceStatus;

				// Invisible users send state -1 and keep their own custom message. The stored
				// message is not copied in.
				if( presence.isInvisibleTo )
					initPresenceState = -1;

				PresenceStatus ps =
					session.settings.getStatus();

				// A stored status supplies the custom message, which is also copied into this
				// command's presence.
				if( ps != null && !presence.isInvisibleTo )
				{
					initPresenceMessage =
						Strings.nullToEmpty(
							ps.customMessage
						);

					presence.setCustomMessage(
						initPresenceMessage
					);
				}
				else
				{
					initPresenceMessage =
						Strings.nullToEmpty(
							presence.customMessage
						);
				}
			}

			//
			// Construct our JSON object.
			//
			StringBuilderWriter stringWriter = new StringBuilderWriter();
			JsonWriter jsonWriter = new JsonWriter(stringWriter);
			// Produces roughly
			// {"presenceState":1,"presenceMessage":"","clientCapabilities":[{"clientCapability":"smiley"},{"clientCapability":"buzz"}]}.
			jsonWriter.beginObject()
				.key("presenceState")
				.value(initPresenceState)
				.key("presenceMessage")
				.value(initPresenceMessage)
				.key("clientCapabilities")
				.beginArray()
				.beginObject()
				.key("clientCapability")
				.value("smiley")
				.endObject()
				.beginObject()
				.key("clientCapability")
				.value("buzz")
				.endObject()
				.endArray()
				.endObject();

			String bodyText = stringWriter.toString();

			OutputStream out =
				connection.openOutputStream();

			// The body must be fully written and the stream closed before the response is checked.
			try
			{
				out.write(
					bodyText.getBytes("UTF-8")
				);
			}
			finally
			{
				out.close();
			}

			ServiceStates.setStateLocked(
				2
			);

			checkResponse( connection );

			// The IM cookie is kept by the session and also stored in the settings' IM cookie field,
			// where rejoinSession reads it back.
			String sessionCookie = findSessionCookie(connection);
			session.setImCookie( sessionCookie );
			session.settings.setImCookie( sessionCookie );

			//
			// Now get the entities and convert to text
			//
			InputStream in =
				null;

			InputStreamReader reader =
				null;

			try
			{
				in =
					connection.openInputStream();

				reader =
					new InputStreamReader( in, "UTF-8" );

				StringBuffer str =
					new StringBuffer();

				int rc =
					-1;

				while( (rc = reader.read()) != -1 )
					str.append( (char)rc );

				str.toString();

				// The parsed reply and the requested presence are handed to LoginResultTask,
				// which runs on this thread.
				LoginResultTask loginTask = new LoginResultTask();
				loginTask.payload = new JsonObject(str.toString());
				loginTask.loginSucceeded = true;
				loginTask.serverSession = session;
				loginTask.presence = presence;

				loginTask.execute();
			}
			finally
			{
				if( reader != null )
				{
					reader.close();
				}

				if( in != null )
				{
					in.close();
				}
			}	//	end of try/finally
		}
		finally
		{
			if( connection != null )
			{
				try
				{
					connection.close();
				}
				catch( IOException io )
				{
				}
			}
		}

	}	//	end of createSession()

	/**
	 * Returns the "IM=" cookie set by the response, without its attributes,
	 * or null if there is none.
	 */
	private String findSessionCookie(HttpConnection connection) throws IOException {
		// Walks the header indexes until both key and value are null. The key is matched ignoring
		// case, but the "IM=" prefix is matched exactly. For example, "IM=abc; path=/" becomes
		// "IM=abc".
		int index = 0;
		while(true ){
			String key = connection.getHeaderFieldKey( index );
			String value = connection.getHeaderField( index );
			if(key == null && value == null ) break;
			if("set-Cookie".equalsIgnoreCase(key)){
				if(!Strings.isEmpty(value) && value.startsWith("IM=")){
					int cut = value.indexOf(';');
					if( cut >= 0 ) value = value.substring(0, cut );
					return value;
				}
			}
			index++;
		}
		return null;
	}

	//-------------------------------------------------------------------------
	/**
	 * Gets a token from the server
	 *
	 * @return
	 *		the login token.
	 *
	 * @throws CrumbException
	 *		if no token was returned.
	 */
	private String fetchToken()
		throws IOException, CrumbException
	{
		PwTokenClient tokenClient = new PwTokenClient();
		String authorization =
			tokenClient.login( session.accountId, session.password );

		// An empty token raises CrumbException, which runTask answers by clearing the transport
		// data and reporting status 5.
		if( Strings.isEmpty( authorization ) )
			throw new CrumbException( "Authorization failed. (TKN)" );

		session.app.onTokenReceived( authorization );

		return authorization;

	}	//	end of fetchToken()

}
