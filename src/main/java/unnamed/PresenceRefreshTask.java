/*
 * Sends a PUT to the presence subscription with refresh=1 and checks the response. A
 * RetryableException puts the task back at the front of the session queue. An interrupt is flagged
 * again and rethrown, and other failures are dropped.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class PresenceRefreshTask extends HttpTask implements Task
{

	@Override
	public final void runTask() throws InterruptedException
	{
		try
		{
			doRequest();
		}
		catch (RetryableException e2)
		{
			// enqueue to retry
			session.enqueueFront( this );
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw e;
		}
		catch (Exception e)
		{
			// other failures are ignored
		}
	}

	public final void doRequest() throws IOException, ApiException, InterruptedException, RetryableException
	{
		HttpConnection conn = null;

		try
		{
			conn = HttpRequests.openPut( session, "/v1/subscription/presence", "&refresh=1" );
			checkResponse( conn );

		}
		finally
		{
			// The connection is closed on every path.
			if ( conn != null ) try
			{
				conn.close();
			}
			catch (IOException e)
			{
			}
		}

	}
}
