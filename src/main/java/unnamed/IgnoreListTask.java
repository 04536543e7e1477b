/*
 * Sends an HTTP DELETE that removes the set username from the ignore list, then asks the session
 * for a ping. Any failure goes to the app's request-error callback, with Integer.MAX_VALUE as the
 * code.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class IgnoreListTask extends HttpTask implements Task
{
	public String username; 

	@Override
	public final void runTask()
	{ 
		if ( username == null ) throw new RuntimeException( "username should not be null" );

		sendUnignoreRequest();
	}

	public final void sendUnignoreRequest()
	{
		HttpConnection conn = null;
		try
		{
			String path = "/v1/ignorelist/yahoo/" + username;
			conn = HttpRequests.openDelete( session, path, null );
			checkResponse( conn );

			readJsonBody( conn );

			// The ping runs only after checkResponse and readJsonBody both return without
			// throwing.
			session.requestPing();

		}
		catch ( Exception e )
		{
			session.app.onRequestError( username, Integer.MAX_VALUE, e.getMessage() );
			Log.debug( e.getMessage(), e );
		}
		finally
		{
			if ( conn != null ) try
			{
				conn.close();
			}
			catch ( IOException e )
			{
			}
		}
	}

	public final void notifyStatus( int code, String desc )
	{
		// Status codes go through ErrorCode.fromApiCode before reaching the listener.
		session.app.onRequestError( username, ErrorCode.fromApiCode( code ), desc );
	}
}
