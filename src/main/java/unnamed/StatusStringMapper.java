package unnamed;

/**
 * A base class that provides text for the different presence states.
 */
public abstract class StatusStringMapper
	implements TextFormatter
{
	//---- Text to go along with our different status states ------------------
	/**
	 * Returns the text associated with this status. A custom message
	 * takes priority over the text for the status type.
	 *
	 * @param status
	 * 		the status whose string is to be returned.
	 *
	 * @param showOnline
	 *      whether state 0 (online) gets a text
	 *
	 * @param showOffline
	 *      whether state -1 (offline) gets a text
	 *
	 * @param showHidden
	 *      not used here
	 *
	 * @return
	 * 		the string associated with this status.
	 */
	public String formatText(PresenceStatus status, boolean showOnline, boolean showOffline, boolean showHidden)
	{
		int prompt = -1;
		String customMessage = null;

		// A non-empty custom message always wins, even for states whose show flag is false.
		if( !Strings.isEmpty( status.customMessage ) )
			customMessage = status.customMessage;
		else
		{
			// States -1 and 0 get text only when their flag is set. Unlisted states get no text.
			switch( status.presenceStatus )
			{
				case -1:
					if(showOffline){
						prompt = 1058;
					}
					break;
				case 0:
					if(showOnline){
						prompt = 1057;
					}
					break;
				case 1:
					prompt = 15;
					break;

				case 2:
					prompt = 1036;
					break;

				case 3:
					prompt = 19;
					break;

				case 4:
					prompt = 16;
					break;

				case 5:
					prompt = 17;
					break;

				case 6:
					prompt = 13;
					break;

				case 7:
					prompt = 14;
					break;

				case 8:
					prompt = 18;
					break;

				case 9:
					prompt = 1059;
					break;

				case 999:
					prompt = 20;
					break;

				default: break;
			}
		}

		// With no custom message and no prompt the result is null, for example state 0 with
		// showOnline false.
		if( prompt != -1 )
			customMessage = LocalStrings.getString(prompt);

		return customMessage;
	}
	public abstract int getIconId(PresenceStatus status, boolean caseInsensitive, boolean showOffline);
}
