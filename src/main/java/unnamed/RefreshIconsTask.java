package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs in steps. The first run builds the queue and requeues itself. Each later run refreshes one
 * contact and requeues only on success, so any failure abandons the remaining contacts.
 */
public final class RefreshIconsTask extends HttpTask implements RequestTask
{
    private Vector staleIcons = null;
    private int index = 0;

    public final void runTask()
    {
        // With no icon store nothing happens and the queue stays null, so a later run starts over.
        if(staleIcons == null)
        {
            if(session.iconStore == null)
                return;
            staleIcons = new Vector();
            collectStaleIcons();
            session.enqueueCommand(this);
        }
        else
        if(index < staleIcons.size())
        {
            // The index advances before loading, so a contact that fails is never retried.
            String key = (String)staleIcons.elementAt(index++);
            boolean failure = false;
            boolean storageFull = false;
            
            ContactEntry contact = session.contactList.find( key );
            try
            {
                ContactIconLoader loader = new ContactIconLoader();
                loader.session = session;
                loader.updateContactIcon(contact);
                session.enqueueCommand(this);
            }
            catch(IOException e)
            {
                session.authRequested = false;
                session.app.onStatusError( Integer.MAX_VALUE, (new StringBuffer("RefreshContactIconsCommand:")).append(e.getMessage()).toString() );
            }
	        catch(IconStorageException e)
	        {
	            session.authRequested = false;
	            session.iconsStopped = true;
	        	session.app.onStatusError( 24, (new StringBuffer("Contact icon not stored for \"")).append(contact.getUsername()).append("\" (ICF)").toString());
            }
	        
            catch (StorageFullException e)
            {
                storageFull = true;
                failure = true;
            }
           catch( OutOfMemoryError e)
           {
               failure = true;
           }
            
           // Out of memory stops the icon loads without a report. A full store also reports error 24
           // with the RSF marker.
           if( failure)
           {
	           session.authRequested = false;
	           session.iconsStopped = true;
	           if( storageFull)
	        	   session.app.onStatusError( 24, (new StringBuffer("Contact icon not stored for \"")).append(contact.getUsername()).append("\" (RSF)").toString());
	       }
            
        }
    }

    /**
     * Queues the iconKey of each friend that has both iconKey and iconHash, when the
     * icon store has no hash for it or a hash different from the iconHash.
     */
    private void collectStaleIcons()
    {
        ContactList contacts = session.contactList;
        BuddyIconStore iconStore = session.iconStore;
        
        for( Enumeration enumeration = contacts.elements(); enumeration.hasMoreElements();)
        {
            ContactEntry contact = null;
            if((contact = (ContactEntry)enumeration.nextElement()) != null)
                if(contact.iconKey != null && contact.iconHash != null && 
                		contact.friend)
                {
                    String hash;
                    if((hash = iconStore.getIconHash(contact.getUsername())) == null || !hash.equals(contact.iconHash))
                    {
                        staleIcons.addElement(contact.iconKey);
                    }
                }
        }
    }
}
