/*
 * Applies a presence update from a message payload to the matching contact. The sender is looked
 * up lowercased, and its state, custom message, do-not-disturb flag and device type are set. The
 * contact is then written back to the list and the session listener is told. An ApiException
 * raised along the way is logged with the raw payload.
 */
package unnamed;

public final class BuddyInfoHandler
	extends BaseHandler
{
	public final void handle(CometMessage item)
	{
		try
		{
			JsonObject payload = item.payload;
			String sender =
				payload.getString("sender");

			int presenceState =
				payload.getInt("presenceState");

			String customMsg =
				payload.optString("presenceMessage");

			int customDND =
				payload.optInt("customDNDStatus");

			ContactList list =
				session.contactList;

			//
			// Update the status.
			//
			ContactEntry contact =
				list.find(sender.toLowerCase());
			// A sender who is not in the list is ignored.
			if( contact == null )
				return;

			PresenceStatus status = null;

			// Reuses and changes the contact's existing status object when there is one; otherwise
			// a new one is built from the state.
			if( (status = contact.presence) == null )
				status = new PresenceStatus( presenceState );
			else
				status.setPresenceStatus( presenceState );

			status.setCustomMessage( customMsg );

			if( customDND == 0 )
				status.setDoNotDisturb( false );
			else
				status.setDoNotDisturb( true );

			//
			// Update the device type
			//
			int clientType = payload.optInt("clientType");

			// Client types 1 and 2 both give device type 1; every other value gives 0.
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
			contact.setPresence(
				status
			);

			list.update(contact);

			System.out.println( new StringBuffer()
				.append("<<< onContactUpdated(")
				.append(contact.getUsername())
				.append(", Presence=")
				.append(contact.presence.presenceStatus)
				.append(")")
				.toString()
			);

			session.listener.onContactChanged(contact);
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
