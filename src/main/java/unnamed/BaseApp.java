/*
 * Base for each service app: it keeps every constructed instance in a shared list for lookup by
 * appId, reads connection status from ServiceStates keyed by appId, and forwards credential and
 * preference accessors to the subclass's settings(). Sign-in, sign-out, error and connection-loss
 * callbacks update ServiceStates and the manager context, post EventBus events and may show an
 * AlertDialog whose dismissal returns to onDialogDismissed. Record stores open lazily through
 * ensureDatabase, with dbOpened tracking whether openStores last succeeded. resolveErrorText turns
 * an error type into localized text, an optional flag reset and an optional dialog for the other
 * error paths.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public abstract class BaseApp implements DialogListener, SignInCallbacks, AppCallbacks, AppEventHandler
{
    /**
     * Key for this app in ServiceStates, ManagerRegistry and the instance list; hashCode, toString
     * and equals also derive from it.
     */
    public int appId;
    
    /**
     * Held by findById while it scans instances.
     */
    private static Lock appInstancesLock = new Lock("BaseApp.m_appInstancesLock");
    /**
     * Each constructor appends here and nothing in this class removes entries, so findById scans
     * them in creation order and the earliest instance wins when ids repeat.
     */
    private static Vector instances = new Vector();
    
    /**
     * Filled by LoginResultTask with the primary login id after a successful login.
     */
    public String      displayName;
    public boolean     dirty;
    /**
     * True only after openStores has returned without throwing; each close path and each failure
     * in openDatabase reset it.
     */
    public boolean     dbOpened;
    
    /**
     * Last error type seen by resolveErrorText, shared by all apps and -1 until the first error;
     * type 1 reads it to skip its dialog when it follows a type 2.
     */
    public static int lastErrorType = -1;
    private static BaseApp current = null;

    public BaseApp( String protocolName, int appId)
    {
        this.appId = appId;
        
        clearDirty();
        // Registration makes the app reachable through findById as soon as it is constructed.
        instances.addElement( this);
        // The session posts these when the server ends it (ImSession.dispatch).
        EventBus.subscribe(this, 35, this);
        EventBus.subscribe(this, 36, this);
    }
    
    public static final String getAppName(int appId)
    {
        return LocalStrings.getAppName(appId);
    }

    public final void clearDirty()
    {
        dirty = false;
    }

    public abstract Settings settings();

    /**
     * Returns the input unchanged after logging it at error level; a null input is returned as
     * null and logged as the text "null".
     */
    public String checkTrimDomain(String oldString)
    {
        String newString = oldString;
        Log.error(new StringBuffer("BaseApp.checkTrimDomain string = ").append(newString).toString());
        return newString;
    }

    /**
     * Registers the app with ServiceStates, moves a logged-in app to the retry state, then posts
     * events 4 and 5 with no payload, in that order.
     */
    public final void signOut()
    {
    	ServiceStates.register( appId);

    	if (isLoggedIn())
    		ServiceStates.setStateRetry( appId);
    	
        EventBus.post(this, 4, null);
        EventBus.post(this, 5, null);
    }
    
    /**
     * The status queries below each read ServiceStates for this appId: final means online, pending
     * or locked means connecting, retry means suspended.
     */
    public final boolean isOnline()
    {
        return ServiceStates.isStateFinal( appId);
    }

    public final boolean isConnecting()
    {
        return ServiceStates.isPendingOrLocked(appId);
    }

    public final boolean isSuspended()
    {
        return ServiceStates.isStateRetry(appId);
    }

    public final boolean isClosing()
    {
        return ServiceStates.isClosing(appId);
    }

    public final boolean isActive()
    {
        // Unlike the queries above, this reads the pending flag of the app's manager context
        // rather than ServiceStates.
        return ManagerRegistry.getContext(appId).pending;
    }

    /**
     * Runs the subclass's openStores and records the outcome; any exception or error leaves
     * dbOpened false instead of propagating. OutOfMemoryError must be caught before
     * VirtualMachineError because it is a subclass of it, and a plain Error is swallowed without
     * logging.
     */
    private void openDatabase()
    {
        try
        {
            openStores();
            dbOpened = true;
        }
        catch (OutOfMemoryError e)
        {
            Log.error(new StringBuffer("BaseApp.dbOpen outOfMemoryError = ").append(e.getMessage()).toString());
            dbOpened = false;
        }
        catch(VirtualMachineError vme)
        {
            Log.error(new StringBuffer("BaseApp.dbOpen VirtualMachineError = ").append(vme.getMessage()).toString());
            dbOpened = false;
        }
        catch (RecordStoreException e)
        {
            Log.error("BaseApp.dbOpen RecordStoreException = ", e);
            dbOpened = false;
        }
        catch (Exception e)
        {
            Log.error("BaseApp.dbOpen", e);
            dbOpened = false;
        }
        catch(Error e)
        {
            dbOpened = false;
        }
    }

    /**
     * Opens the stores only when they are not open yet, so repeated calls do no extra work, and
     * returns whether they are usable afterwards.
     */
    public final boolean ensureDatabase()
    {
        if (!dbOpened)
            openDatabase();
        return dbOpened;
    }

    /**
     * Flushes through flushStores and marks the stores closed, and does nothing when they are not
     * open. Memory errors during the flush are ignored; any other throwable propagates before the
     * flag is cleared.
     */
    public final void closeDatabase()
    {
        if(dbOpened)
        {
            try
            {
                flushStores();
            }
            catch(OutOfMemoryError oome) { }
            catch(VirtualMachineError vme) { }
            dbOpened = false;
        }
    }

    /**
     * Unlike closeDatabase, this calls closeStores whether or not dbOpened is set, does not flush,
     * and clears the flag even after a VM error.
     */
    public final void closeDatabaseSafely()
    {
        try
        {
            closeStores();
        }
        catch (OutOfMemoryError outofmemoryerror) { }
        catch (VirtualMachineError virtualmachineerror) { }
        dbOpened = false;
    }

    /**
     * The default does nothing, so ensureDatabase succeeds for a subclass that does not override
     * it.
     */
    public void openStores() throws RecordStoreException, IOException
    {
    }
    public abstract void closeStores();
    
    /**
     * The default flush deletes the settings record.
     */
    public void flushStores()
    {
        settings().delete();
    }

    /**
     * Linear scan under appInstancesLock; the finally block also releases the lock on the early
     * return, and null comes back when no instance has the id.
     */
    public static final BaseApp findById(int appId)
    {
        appInstancesLock.lock();
        try
        {
            final int count = instances.size();
            BaseApp element = null;

            for(int idx = 0; idx < count; idx++)
            {
                element = (BaseApp) instances.elementAt(idx);
                if(element.appId == appId)
                    return element;
            }
        }
        finally
        {
            appInstancesLock.unlock();
        }
        return null;
    }

    public final void clearSession()
    {
        // The state is reset before the session is asked to sign out.
        ServiceStates.resetState(appId);
        ManagerRegistry.getContext(appId).getSession().signOut();
    }

    public final void setAway( boolean flag)
    {
        // The state is marked pending before the away flag is forwarded to the session.
        ServiceStates.setStatePending( appId);
    	ManagerRegistry.getContext(appId).getSession().setAway( flag);
    }

    public void reloadStores()
    {
        // The open flag is captured before closeStores so the stores are reopened only if they
        // were open before; if they were closed, they stay closed.
        boolean flag = dbOpened;
        closeStores();

        if (flag)
            openDatabase();
    }

    public abstract boolean isReady();

    /**
     * Consistent with equals: two instances with the same appId are equal and hash alike.
     */
    public final int hashCode()
    {
        return appId;
    }

    public final String toString()
    {
        return (new Integer(appId)).toString();
    }

    public final boolean equals(Object obj)
    {
    	if (obj instanceof BaseApp)
    	{
    		if (((BaseApp) obj).appId == appId)
    			return true;
    	}
        return false;
    }

    public final void handle(AppEvent event)
    {
        if (event == null)
            return;
        // Event 36 reports connection loss with description 12, but only when online. Event 35
        // turns a pending or locked sign-in into a failure of type Integer.MAX_VALUE, which makes
        // resolveErrorText skip the dialog and the flag reset.
        switch (event.type)
        {
            case 36: // '$'
                if (isOnline())
                    onConnectionLost(12);
                break;

            case 35: // '#'
                if (ServiceStates.isPendingOrLocked(appId))
                    onSignInError(0x7fffffff, "");
                break;
        }
    }

    public final boolean isLoggedIn()
    {
        return settings().isLoggedIn();
    }

    /**
     * Online takes precedence and gives 3. Offline but suspended, closing, or logged in while
     * still connecting gives 6. Everything else gives 0.
     */
    public int getConnectionState()
    {
        int state = 0;
        // Example: offline, neither suspended nor closing, logged in and connecting gives 6; the
        // same case while logged out falls through to 0.
        if(!isOnline() &&
                (isSuspended() || isClosing() || 
                        (isLoggedIn() && isConnecting())))
        {
            state = 6;
        }
        else
        if(isOnline())
            state = 3;
        return state;
    }

    public final boolean isOnlineState()
    {
        return getConnectionState() == 3;
    }

    public final boolean isAwayState()
    {
        // True for every case mapped to 6, so suspended and closing apps also count as away.
        return getConnectionState() == 6;
    }

    /**
     * A null or empty token changes nothing.
     */
    public final void onTokenReceived(String token)
    {
        if(token != null && token.length() > 0)
        {
            setHasToken(true);
            // A received token replaces the stored password, which is cleared.
            setPassword(null);
        }
    }

    public final void onTokenCleared()
    {
        setHasToken(false);
    }

    public final boolean hasToken()
    {
        // This accessor and those below hold no state of their own; each reads or writes the
        // subclass's Settings object.
        return settings().hasToken();
    }

    public final void setHasToken(boolean hasToken)
    {
        settings().setHasToken(hasToken);
    }

    public final void setPassword( String password)
    {
        settings().setPassword(password);
    }

    public final String getPassword()
    {
        return settings().getPassword();
    }

    public final String getUserId()
    {
        return settings().getUserId();
    }

    public final void setUserId( String userId)
    {
        settings().setUserId(userId);
    }

    public final boolean hasPendingInvite()
    {
        // Reports the settings' enabled flag, the same flag setAutoSignIn writes.
        return settings().isEnabled();
    }

    public final void setAutoSignIn( boolean autoSignIn)
    {
        settings().setEnabled(autoSignIn);
    }

    public final int getAlertFlags()
    {
        return settings().getAlertFlags();
    }

    public final void setAlertFlags(int flags)
    {
        settings().setAlertFlags(flags);
    }

    public final void onSignInError( int errorType, String msg)
    {
    	System.out.println("public void onSignInError(int errorType, String errorDescription)  "); 
    	// The context is marked not ready and the state cleared before the text is resolved, then
    	// event 21 is posted.
    	ManagerRegistry.getContext(appId).ready = false;
        ServiceStates.clearState(appId);
        // Called with show false, so the only dialog for this error is the one raised below;
        // resolveErrorText may still reset the context flags.
        msg = resolveErrorText(errorType, msg, false);
        EventBus.post(new AppEvent( 21, this, null));

        System.out.println("m_appId XXXXXX="+ appId);
        if(!ManagerRegistry.getContext(appId).getSession().suppressErrors)
        {
        	System.out.println("errorDescription "+msg); 
	        AlertDialog dlg = new AlertDialog( null, msg, this, 1010);
	        dlg.show();
        }
        else
        {
        	// With suppressErrors set no dialog appears and the flag is cleared, so it silences
        	// only one error.
        	ManagerRegistry.getContext(appId).getSession().suppressErrors = false;
        }
    }

    public void onConnectionLost(int descriptionId)
    {
        // Resets the context flags and clears the state; the description id is passed on to
        // subclasses that override this.
        ManagerRegistry.getContext(appId).resetFlags();
        ServiceStates.clearState(appId);
    }

    /** The service was turned on or off: its context keeps the setting. */
    public void onEnabledChanged(boolean enabled)
    {
        ManagerRegistry.getContext(appId).enabled = enabled;
    }

    public void onSignInSuccess()
    {
    	// Acts only while the sign-in is pending or locked, so a repeated or late success is
    	// ignored. It moves the state to final, which isOnline reports as online, and posts event
    	// 20.
    	if (ServiceStates.isPendingOrLocked( appId))
    	{
    		ManagerRegistry.getContext(appId).ready = false;
    		ServiceStates.setStateFinal(appId);
    		EventBus.post( new AppEvent( 20, this, null));
    	}
    }

    public void onSignOutSuccess()
    {
        ManagerRegistry.getContext(appId).resetFlags();
        ServiceStates.clearState(appId);

        // When the context is locked, the app held in AppConfig.currentApp gets onSignInSuccess
        // before event 23 is posted.
        if (ManagerRegistry.getContext(appId).locked)
            AppConfig.currentApp.onSignInSuccess();
        EventBus.post(new AppEvent(23, this, null));
    }


    /**
     * Same sequence as onSignOutSuccess, except the state goes to retry and the user is marked logged in
     * before the event is posted.
     */
    public final void onIdle()
    {
    	ManagerRegistry.getContext(appId).resetFlags();
        ServiceStates.setStateRetry( appId);

        if (ManagerRegistry.getContext(appId).locked)
            AppConfig.currentApp.onSignInSuccess();
        settings().setLoggedIn(true);
        EventBus.post(new AppEvent(23, this, null));
    }

    public final void onDetached()
    {
        // Shows localized string 1174 only when the prompt is enabled in AppConfig and the
        // settings' alerts flag is set.
        if(AppConfig.showPasswordPrompt && isPasswordRequired())
        {
            AlertDialog dlg = new AlertDialog( null,
            		LocalStrings.getString(1174), this, 1010);
            dlg.show();
        }
    }

    public final boolean isPasswordRequired()
    {
        // Reads the same alerts flag that setAutoReconnect writes.
        return settings().isAlertsEnabled();
    }

    public final void setAutoReconnect(boolean autoReconnect)
    {
        settings().setAlertsEnabled(autoReconnect);
    }

    public final void reportError(int errorType, int textId)
    {
        // Looks up the text for the message id and routes it through onError.
        onError(errorType, LocalStrings.getString(textId));
    }

    public final void onError(int errorType, String msg)
    {
        Log.error(new StringBuffer("ErrorType(").append(errorType).append(") message \"").append(msg).append("\"").toString());

        // Type 0x7d0 (2000) skips resolveErrorText and shows a tagged dialog whose dismissal
        // resets the stores; every other type goes through resolveErrorText with show true.
        if(errorType == 0x7d0)
        {
            showErrorDialog( errorType, msg );
        }
        else
        {
            msg = resolveErrorText(errorType, msg, true);
        }
    }

    public final void showErrorDialog( int errorType, String errorString )
    {
        AlertDialog dialog = new AlertDialog( null, errorString, this, 1010);
        // This tag is how onDialogDismissed recognizes dialogs it must act on. Dialogs
        // without it are ignored there.
        dialog.errorType = 0x1c26;
        dialog.show();
    }

    /**
     * Clears the state, marks the user logged out and resets every record store, the app's own
     * closed before (the groups dropped) and opened again after. Reset failures are printed and
     * swallowed, so the session reset and reactivation still run.
     */
    public final void onDialogDismissed(AlertDialog dlg, int returnCode)
    {
        if(dlg.errorType == 0x1c26)
        {
            ServiceStates.clearState(appId);
            settings().setLoggedIn( false );
            try
            {
                closeDatabaseSafely();
                RecordStoreHandle.resetAll();
                ManagerRegistry.getContext(appId).getData().groupDatabase.clearAll();
                ensureDatabase();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            ManagerRegistry.getContext(appId).getSession().signOutLocally();

            AppConfig.currentApp.onSignInSuccess();
        }
    }

    public final void onWillDismissDialog(AlertDialog dialog, int index)
    {
    	System.out.println("willDismissWithButtonId BaseApp");        
    }

    /**
     * Returns the localized text when a message id is set, otherwise the caller's text, which may
     * be null. resetFlags decides whether flags are reset. showDialog decides whether non-empty text
     * is shown.
     */
    public final String resolveErrorText(int errorType, String errorText, boolean show )
    {
    	boolean showDialog = show;
    	int messageId = -1;
    	boolean resetFlags = true;
    	// Each case sets a message id, whether flags are reset and whether a dialog is shown. A
    	// type with no case keeps the caller's show flag and text and resets flags. Example: type
    	// 3 gives message 0x438 and keeps the flags; types 5, 19 and 21 share 0x415 and reset
    	// them.
    	switch(errorType)
        {
            // The silent type that handle uses: no dialog and no flag reset.
            case Integer.MAX_VALUE:
            	showDialog = false;
                resetFlags = false;
                break;

            case 1: // '\001'
            	System.out.println("Morwen BaseApp NETWORK_NOT_AVAILABLE_ERROR"); 
            	messageId = 0x414;
            	// A type 1 directly after a type 2 still resolves its text but shows no dialog.
            	if(lastErrorType == 2)
            		showDialog = false;
            	break;
            	
            case 2: // '\002'
            	messageId = 0x413;
                break;

            case 3: // '\003'
            	messageId = 0x438;
                resetFlags = false;
                break;

            case 4: // '\004'
            	messageId = 0x429;
                resetFlags = false;
                break;

            case 8: // '\b'
                resetFlags = false;
            	break;

            case 5: // '\005'
            case 19: // '\023'
            case 21: // '\025'
            	messageId = 0x415;
            	break;

            case 6: // '\006'
                resetFlags = false;
            	break;

            case 7: // '\007'
                resetFlags = false;
                break;

            case 9: // '\t'
                resetFlags = false;
                break;
                
            case 10: // '\n'
                messageId = 0x43c;
                resetFlags = false;
                break;

            case 11: // '\013'
                break;

            case 12: // '\f'
                messageId = 0x43b;
                break;

            case 13: // '\r'
                break;

            case 14: // '\016'
                resetFlags = false;
                break;

            case 15: // '\017'
                messageId = 0x405;
                resetFlags = false;
                break;

            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
                resetFlags = false;
                break;

            case 20: // '\024'
                resetFlags = false;
                break;

            case 22: // '\026'
                messageId = 0x4c6;
                showDialog = false;
                resetFlags = false;
                break;

            case 24: // '\030'
                messageId = 0x43f;
                resetFlags = false;
                break;

            case 25: // '\031'
                messageId = 0x49f;
                break;

            // Types 30 and 31 force the dialog even when the caller passed show false.
            case 30: // '\036'
            	System.out.println("block failed");
                messageId = 0x4a1;
            	resetFlags = false;
            	showDialog = true;
            	break;

            case 31: // '\037'
            	System.out.println("delete failed");
                messageId = 0x4a2;
            	resetFlags = false;
            	showDialog = true;
            	break;
            	
            case 32: // ' '
            	messageId = 0x4c4;
            	showDialog = false;
            	resetFlags = false;
            	break;
            }

        // Recorded for every type, silent ones included, before any flag reset.
        lastErrorType = errorType;
        if( resetFlags)
        {
        	ManagerRegistry.getContext(appId).resetFlags();
        }
        
        String displayText = errorText;
        // Message ids set above are positive, so -1 keeps the caller's text, which may be null.
        if(messageId > 0)
            displayText = LocalStrings.getString(messageId);

        // if errors are to be suppressed
        if(ManagerRegistry.getContext(appId).getSession().suppressErrors)
        	showDialog = false;
        else
        if(showDialog && Strings.isEmpty(displayText) != true)
        	new AlertDialog(null, displayText, this, 1010).show();
           
        return displayText;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        settings().setLoggedIn(loggedIn);
    }


    public final void reconnectIfNeeded()
    {
        // Acts only while online or connecting. App id 10000 also counts as logged in when any
        // session in AppConfig.sessionList has a logged-in source app, and the loop stops at the
        // first such app.
        boolean isUserLoggedIn = isLoggedIn();

        if(isOnline() || isConnecting())
        {
            if(!isUserLoggedIn)
            {
                if(appId == 10000)
                {
                    int count = AppConfig.sessionList.size;
                    for(int i = 0; i < count; i++)
                    {
                    	int tmpId = AppConfig.sessionList.get(i);

                        AbstractContext context = null;
                        BaseApp app = null;
                        // Sessions with no context or no source app are skipped.
                        if ((context = ManagerRegistry.getContext(tmpId)) != null)
                        {
                            app = context.getSource();
                        }
                        
                        if( (app != null) && 
								(isUserLoggedIn = app.isLoggedIn()))
                        {
                            break;
                        }
                    }
                }
            }
            // Logged in: state goes to pending with the away flag set. Otherwise the state and
            // session are cleared.
            if(isUserLoggedIn)
                setAway(true);
            else
                clearSession();
        }
    }
}
