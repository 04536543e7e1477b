/*
 * Runs one contact deletion as a queued HTTP task. runTask calls deleteContact, which builds a
 * path from the group name and username, sends a DELETE, checks and reads the reply, and then asks
 * the session to reload the contact list. Each failure is reported to the session's app as a
 * failed contact status.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Deletes one contact from a group over HTTP DELETE. Failures reach onContactStatus as code 16 for a
 * 999 response, 1 for I/O errors and 22 for server errors.
 */
public final class DeleteContactTask extends HttpTask implements RequestTask
{
    public ContactGroup group;
    public ContactEntry contact;
    
    public final void runTask() throws InterruptedException
    {
        try
        {
            deleteContact();
        }
        catch (IOException e)
        {
            session.app.onContactStatus(contact, false, 1, e.getMessage());
            Log.error(e.getMessage(), e);
        }
        catch (ApiException e)
        {
            session.app.onContactStatus(contact, false, 22, e.getMessage());
            Log.error(e.getMessage(), e);
        }
        catch (AuthException af)
        {
            // An auth failure puts this same task back at the front of the session queue so it
            // runs again before other work; no status is reported for it.
            session.enqueueFront(this);
        }
    }

    public final void deleteContact()
        throws InterruptedException, IOException, ApiException, AuthException
    {
        HttpConnection connection = null;
        try
        {
            // The group name is URL-encoded; the username is appended as it is.
            String path = (new StringBuffer("/v1/group/")).append(UrlEncoder.encode(group.name)).append("/contact/yahoo/").append(contact.getUsername()).toString();
           
            connection = HttpRequests.openDelete(session, path, null);
            // The 999 response is handled before checkResponse, returns early and skips
            // reloadContactList.
            if(connection.getResponseCode() == 999)
            {
                session.app.onContactStatus(contact, false, 16, connection.getResponseMessage());
                Log.error("MAX_PENDING_BUDDY_AUTHORIZATIONS_ERROR while trying to delete contact");                
                return;
            }
            checkResponse(connection);
            readJsonBody(connection);
            session.reloadContactList(false);
        }
        finally
        {
            // The connection is closed on every path, the 999 return included, and close failures
            // are swallowed.
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch (IOException ioexception) { }
        }
    }

    public final void notifyStatus(int errorType, String errorText )
    {
        // Converts the API error code to the app's error code before reporting the failed
        // deletion.
        session.app.onContactStatus(contact, false, ErrorCode.fromApiCode( errorType), errorText );
    }
}
