package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class SignOutCommand
	extends HttpTask
	implements Task
{
	//---- Task ---------------------------------------------------------------
	/**
	 * @throws InterruptedException
	 */
	public final void runTask()
		throws InterruptedException
	{
		try
		{
			signOut();
		}
		catch( AuthException e )
		{
			// An AuthException puts the task back at the front and returns, leaving
			// Config.lastSignOut unchanged.
			session.enqueueFront( this );
			return;
		}
		// Reached only after signOut returns normally.
		Config.lastSignOut = 0L;

	}	//	end of runTask()

	//---- Open --------------------------------------------------------------
	/**
	 * Ends the current session on the server.
	 *
	 * @throws AuthException
	 */
	public final void signOut()
		throws InterruptedException, AuthException
	{
		try
		{
			//
			// Clear up our pref field.
			//
			session.settings.setCommandSeq( null );

			//
			// Unregister from MPNS.
			//
			if( session.mpnsRegistered )
			{
				session.mpnsService.unregister();
			}
		}
		catch( ProtocolException e )
		{
			Log.log(new StringBuffer()
				.append("problem with MPNS during signout: [")
				.append(e.getMessage())
				.append("]")
				.toString()
			);
		}

		//
		// Fast case
		//
		if(	session.getCookies() == null )
		{
			resetTransport();
			return;
		}

		//
		// cannot sign off without a session id
		//
		if( session.sessionId == null )
		{
			resetTransport();
			return;
		}

		//
		// cannot sign off without a crumb
		//
		if( session.crumb == null )
		{
			resetTransport();
			return;
		}

		HttpConnection connection =
			null;

		try
		{
			String path =
				"/v1/session";

			String query =
				null;

			connection =
				HttpRequests.openDelete(
					session,
					path,
					query
				);

			// The closing state is set before the response is checked, so it holds even when the
			// check throws.
			ServiceStates.setStateClosing(
				2
			);

			checkResponse( connection );

			readJsonBody(connection);
		}
		catch(IOException io)
		{
			Log.log(new StringBuffer()
				.append(io.getMessage())
				.append(", ")
				.append(io)
				.toString(),
				21
			);
		}
		catch( ApiException e )
		{
			//
			// Print out the stack trace, but continue teardown.
			//
			Log.log(e.getMessage(), e);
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
			// The transport is reset whatever happened to the request.
			resetTransport();
		}

	}	//	end of signOut()

	/**
	 * closes the connection and clears out the session.
	 */
	private void resetTransport()
		throws InterruptedException
	{
		session.disconnectClean();
		session.app.onSignOutSuccess();
		session.stopAsync();
		// Leftover requests are polled out with a 100 ms wait and logged. Errors while polling are
		// ignored, and the queue is cleared afterwards anyway.
		if( session.requestProcessor.queue.size() > 0 )
		{
			Log.log(new StringBuffer().append("!!!!! Transport request queue size is: ").append(session.requestProcessor.queue.size()).append(" but should be 0").toString());
			try{
			BoundedQueue queue = session.requestProcessor.queue;
			while(queue.size() > 0 ){
				Object obj = queue.poll(100L);
				Log.log(new StringBuffer().append("    ----> Queued Message is: ").append(obj).toString());
			}
			}catch(Exception e){
			}
		}
		session.requestProcessor.queue.clear();
	}
}
