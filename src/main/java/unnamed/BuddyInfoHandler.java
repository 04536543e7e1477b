package unnamed;

public final class BuddyInfoHandler
	extends BaseHandler
{
	public final void handle(CometMessage item)
	{
		try
		{
			JsonObject contact = item.payload;
			String username =
				contact.getString("sender");

			int presenceState =
				contact.getInt("presenceState");

			String customMsg =
				contact.optString("presenceMessage");

			int customDND =
				contact.optInt("customDNDStatus");

			ContactList list =
				session.contactList;

			//
			// Update the status.
			//
			ContactEntry data =
				list.find(username.toLowerCase());
			// A sender who is not in the list is ignored.
			if( data == null )
				return;

			PresenceStatus status = null;

			// An existing presence object is updated in place. A new one is made only when the
			// contact has none.
			if( (status = data.presence) == null )
				status = new PresenceStatus( presenceState );
			else
				status.setPresenceStatus( presenceState );

			status.setCustomMessage( customMsg );

			// Any non-zero customDNDStatus turns do-not-disturb on.
			if( customDND == 0 )
				status.setDoNotDisturb( false );
			else
				status.setDoNotDisturb( true );

			//
			// Update the device type
			//
			int clientType = contact.optInt("clientType");

			// Client types 1 and 2 both map to device type 1. Every other value maps to 0.
			if( clientType == 1)
			{
				status.setDeviceType( 1 );
			}
			else if( clientType == 2 )
			{
				status.setDeviceType( 1 );
			}
			else
			{
				status.setDeviceType( 0 );
			}

			//
			// Set the new status.
			//
			data.setPresence(
				status
			);

			list.update(data);

			System.out.println( new StringBuffer()
				.append("<<< onContactUpdated(")
				.append(data.getUsername())
				.append(", Presence=")
				.append(data.presence.presenceStatus)
				.append(")")
				.toString()
			);

			// Listeners are notified only after the contact list has been updated.
			session.listener.onContactChanged(data);
		}
		catch(ApiException e)
		{
			System.out.println(new StringBuffer()
				.append("<<< ").append(session.name)
				.append(": BuddyInfoHandler: ERROR PROCESSING: ")
				.append(item.payload).toString());
				Log.log(e.getMessage(), e);
		}
	}

}
