/*
 * Declares the application-side callbacks for contact, group, conversation, message, presence,
 * request and authorization events, plus list loading, visibility, notification and shutdown
 * signals. Callers in the shown code report a failure by passing a numeric code and a message
 * string to the listener, not by throwing to it.
 */
package unnamed;

import java.util.Vector;

/**
 * Receives session events from the tasks and push handlers. The push handlers call
 * onContactChanged only after the contact list was updated. DeclineBuddyRequestTask calls onAuthError
 * with level 1 for I/O failures and 22 for API errors, or with a server code mapped through
 * ErrorCode.
 */
public interface ChatEventListener extends SignInCallbacks
{
    public void onListsRefreshed();
    /**
     * ContactUpdateHandler passes Integer.MAX_VALUE here when loading a contact icon fails with an
     * I/O error, and 24 when an icon could not be stored, with the contact's username in the
     * message.
     */
    public void onStatusError(int code,String message);
    public void onListsLoaded();
    
    public void onContactChanged(ContactEntry contact);
    public void onGroupChanged(ContactGroup group);
    public void onConversationOpened(ChatThread record);
    public void onMessageSent(ChatThread record,MessageDetails message);
    public void messageUpdated(ChatThread record,MessageDetails message);
    public void onMessageFailed(ChatThread record,MessageDetails message,int code,String errorMessage);
    public void onMessageReceived(ChatThread record, ContactEntry contact,MessageDetails message);
    public void onMessageEdited(ChatThread record,MessageDetails message);
    public void onMessageDeleted(ChatThread record, ContactEntry contact,MessageDetails message);
    public void onPresenceChanged(PresenceStatus presence);
    public void onPresenceFailed(PresenceStatus status,int code,String errorMessage);
    public void onGroupFailed(ContactGroup group,String name,int code,String errorMessage);
    public void onContactStatus(ContactEntry contact,boolean pending,int code,String errorMessage);
    public void onRequestFailed(String id,int code,String errorMessage);
    public void onRequestError(String username,int code,String errorMessage);
    public void onLoginResult(String username,String password,String result,boolean down);
    public void onAuthFailed(String id,String reason,int code,String errorMessage);
    public void onAuthSucceeded(String username,String password,String details);
    /**
     * From DeclineBuddyRequestTask, id is the buddy id of the declined request and reason is the
     * reason it sent, which stays empty unless one was set.
     */
    public void onAuthError(String id,String reason,int level,String errorMessage);
    public void onTypingChanged(ChatThread record, ContactEntry contact);
    public void onListUpdated(Vector vector);    
    public void onNotify(int status,String msg);
    public void onShutdown();
    public void onVisibilityChanged(boolean visible);
    public void refreshNotifications();
}
