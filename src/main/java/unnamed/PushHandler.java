package unnamed;

/**
 * Handles push alerts
 * 
 */
public final class PushHandler
{

	/** The result code for the push. */
	public int resultCode = -1;

	/** The PushDataAlert object. */
	public PushDataAlert alertHandler = null;

	/** The active gateway. */
	public PushGateway gateway = null;

	private AppContext context;

	/**
	 * Handles incoming push data.
	 * 
	 * @param pushData
	 *            push data String
	 * @param rid
	 *            Connection ID
	 * @param fireAlert
	 *            Whether we should fire alert for this message.
	 * @return the alert handler's result, or 0 if there is no alert handler.
	 */
	public final int handlePush(String pushData, int rid, boolean fireAlert)
	{
		if (fireAlert)
		{
			// The delay, the resultCode reset and resumeRequest happen only when an alert is
			// fired. The alert handler is called either way.
			Timing.delay( 60000L );

			// Reset to -1 before the resume request.
			resultCode = -1;
			Config.app.resumeRequest();
		}

		int result = 0;
		if (alertHandler != null)
		{
			result = alertHandler.handleAlert( pushData, rid, fireAlert );
		}
		Log.debug( "exiting handlePush, alert: valid=" + result ); //$NON-NLS-1$
		return result;
	}

}
