package unnamed;

import java.io.IOException;

public final class AvatarPrefsHandler extends BaseHandler {

    @Override
    public final void handle(final CometMessage response) {
        try {
            final JsonObject json = response.payload;
            final String sender = json.getString("sender");

            final ContactList cl = session.contactList;
            final ContactEntry contact = cl.find(sender.toLowerCase());
            if (contact == null) {
                return;
            }

            final int avatarPreference = json.getInt("avatarPreference");
            // Values other than 0, 1 and 2 leave the contact unchanged, though it is still updated
            // and reported below.
            switch ( avatarPreference ) {
                case 0:
                    contact.setIconHash("");
                    session.iconStore.remove(contact.iconKey);
                    break;

                case 1:

                    // The avatar hash is preferred and the checksum is the fallback; if both are
                    // empty the icon hash is kept as it was.
                    String avatarId = json.optString("avatarHash");

                    if (Strings.isEmpty(avatarId)) {
                        avatarId = json.optString("checksum");
                    }

                    if (!Strings.isEmpty(avatarId)) {
                        // The icon hash becomes "1:" plus the id, e.g. hash "ab12" gives "1:ab12".
                        contact.setIconHash(new StringBuffer("1:").append(avatarId).toString());
                    }
                    break;

                case 2:

                    String checksum = json.optString("checksum");
                    if (!Strings.isEmpty(checksum)) {
                        contact.setIconHash(new StringBuffer("2:").append(checksum).toString());
                    }
                    break;

                default:
                    break;
            }

            cl.update(contact);

            // Preference 0 empties the icon hash, so no icon is fetched for it.
            if (!Strings.isEmpty(contact.iconHash)) {
				storeIcon(contact);
			}
			
            System.out.println(new StringBuffer().append("<<< onContactUpdated(").append(contact.getUsername()).append(", DisplayImagePrefsHandler(").append(contact.iconHash).append(")").toString());

            this.session.listener.onContactChanged(contact);

        } catch (ApiException x) {
            Log.write(new StringBuffer().append("<<< ").append(this.session.name).append(": DisplayImagePrefsHandler: ERROR PROCESSING: ").append(response.payload).toString(), 21);
            Log.error(x.getMessage(), x);

            return;
        }
    }

	/**
	 * Once storage is disabled, every later call in the session returns here without trying to
	 * load an icon.
	 */
	private void storeIcon(ContactEntry contact) {
		// Retrieve and store avatar
		// This is to handle the exception thrown by ContactIconLoader
		// if storage is full.
		if(this.session.iconsStopped)
			return;

		boolean isOOM = false;
		boolean iconSet = false;
		
		try{
			ContactIconLoader icl = new ContactIconLoader();
			icl.session = session;
			icl.updateContactIcon( contact );	
		} catch(IOException io) {
			this.session.listener.onStatusError(Integer.MAX_VALUE, new StringBuffer("DisplayImagePrefsHandler: ").append(io.getMessage()).toString());
			Log.error(io.getMessage(), io);
		} catch(IconStorageException ice) {
        	this.session.listener.onStatusError(24, new StringBuffer("Contact icon not stored for \"").append(contact.getUsername()).append("\" (ICF) ").append(ice.getMessage()).toString());
		} catch(StorageFullException sfe) {
			isOOM = true;
			iconSet = true;
		} catch(OutOfMemoryError oom) {
			isOOM = true;
		}
		
		// Set a session-wide flag that will prevent contact icon updates,
		// once we detect we are running out of memory or that storage is full
		if(isOOM) {
			this.session.iconsStopped = true;
			if(iconSet) {
	        	this.session.listener.onStatusError(24, new StringBuffer("Contact icon not stored for \"").append(contact.getUsername()).append("\" (RSF)").toString());
			}
		}
	}
}
