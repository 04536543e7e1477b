/*
 * Gets a push registration id from one of two device push receivers, binds it to a user and
 * releases it. AppConfig.sppPush picks the receiver, and AppConfig.mpnsSupported turns push on or
 * off. For the MPNS receiver, startRegistration schedules a timer task that polls for a token and
 * hands it to ImSession.onMpnsToken, or reports failure through ImSession.onRegistrationFailed;
 * the SPP receiver is driven through fetchRegistrationId instead. Both paths write the last id
 * read into registrationId. The unregister and registerUser paths turn any failure into a
 * ProtocolException.
 */
package unnamed;

import com.samsung.spp.PushReceiver;

public final class PushRegistrar
{
    private String registrationId;

    /**
     * Returns false when push is switched off, when the receiver picked by the sppPush flag has no
     * instance, or when looking it up throws anything.
     */
    public final boolean isPushSupported()
    {
        try
        {
            if(!AppConfig.mpnsSupported)
            {
                return false;
            }
            if(AppConfig.sppPush)
            {
                if(PushReceiver.getInstance() != null)
                {
                    return true;
                }
            } else
            if(com.samsung.mpns.PushReceiver.getInstance() != null)
            {
                return true;
            }
        }
        catch(Throwable e)
        {
            Log.debug("Throwable: calling daemon ()");
        }
        return false;
    }

    /**
     * Only the MPNS receiver is polled here; under SPP this returns at once without any callback
     * to the session.
     */
    public final void startRegistration(ImSession session)
    {
        if(AppConfig.sppPush)
        {
            return;
        }
        if(!isPushSupported())
        {
            notifyError(session, -1, "Device does not support mpns push", null);
            return;
        }
        // A stored id is passed to the session straight away, and the polling below still starts
        // and may report a token again.
        if(Strings.isNotEmpty(registrationId))
        {
            session.onMpnsToken(registrationId);
        }
        if(!AppConfig.mpnsSupported)
        {
            notifyError(session, -1, "Device does not support mpns push", null);
            return;
        }
        com.samsung.mpns.PushReceiver instance = com.samsung.mpns.PushReceiver.getInstance();
        // With the 1000 ms delay and period below, the task first runs about one second after
        // scheduling and polls once a second until about 30 seconds have passed, so roughly 30
        // attempts.
        long deadlineMillis = System.currentTimeMillis() + 30000L;
        // Polls the receiver every second until a token arrives or the deadline passes
        Runnable task = new Runnable() {

            private final long deadline;
            private final ImSession callbackSession;
            private final com.samsung.mpns.PushReceiver receiver;
            public final PushRegistrar outer;

            public final void run()
            {
                try
                {
                    // Each run overwrites the stored id with whatever the receiver returns, so an
                    // empty or null token replaces an earlier value.
                    PushRegistrar.setRegistrationId(this.outer, receiver.getToken());
                    if(Strings.isNotEmpty(PushRegistrar.getRegistrationId(this.outer)))
                    {
                        callbackSession.onMpnsToken(PushRegistrar.getRegistrationId(this.outer));
                        AppConfig.timer.cancel(this);
                        return;
                    }
                    // Before the deadline an empty token just waits for the next tick; after it,
                    // the session gets code -1 with an empty message and the task is cancelled.
                    if(System.currentTimeMillis() < deadline)
                    {
                        return;
                    }
                    PushRegistrar.reportError(this.outer, callbackSession, -1, "", null);
                    AppConfig.timer.cancel(this);
                    return;
                }
                catch(Exception e)
                {
                    // An exception stops the polling and reports code -100 with the exception
                    // attached; other Throwables are logged and reported the same way, but with no
                    // exception.
                    AppConfig.timer.cancel(this);
                    PushRegistrar.reportError(this.outer, callbackSession, -100, "Unknown error occured", e);
                }
                catch(Throwable e2)
                {
                    Log.debug("Throwable: calling daemon ()");
                    AppConfig.timer.cancel(this);
                    PushRegistrar.reportError(this.outer, callbackSession, -100, "Unknown error occured", null);
                }
            }
        
            {
                outer = PushRegistrar.this;
                receiver = instance;
                callbackSession = session;
                deadline = deadlineMillis;
            }
        };
        AppConfig.timer.schedule(task, 1000L, 1000L);
    }

    public final String fetchRegistrationId(ImSession session)
    {
        if(!isPushSupported())
        {
            return null;
        }
        try
        {
            if(!AppConfig.mpnsSupported)
            {
                return null;
            }
            if(AppConfig.sppPush)
            {
                // Registers the app id, then checks registration and registers once more if the
                // check says no; the regid is read only when the receiver reports it registered.
                PushReceiver instance;
                (instance = PushReceiver.getInstance()).register(AppConfig.app.getAppProperty("spp-appid"));
                boolean registered;
                if(!(registered = instance.isRegistered(AppConfig.app.getAppProperty("spp-appid"))))
                {
                    registered = instance.register(AppConfig.app.getAppProperty("spp-appid"));
                }
                AppConfig.app.getClass().getName();
                if(registered)
                {
                    registrationId = instance.getRegid(AppConfig.app.getAppProperty("spp-appid"));
                }
                // When registration fails, this returns the id stored before rather than clearing
                // it.
                return registrationId;
            }
            // Under MPNS the receiver's current token is stored and returned as it is; a failure
            // in either branch falls through to return null.
            registrationId = com.samsung.mpns.PushReceiver.getInstance().getToken();
            return registrationId;
        }
        catch(Exception e) { }
        catch(Throwable e)
        {
            Log.debug("Throwable: calling daemon ()");
        }
        return null;
    }

    private void notifyError(ImSession session, int code, String message, Exception e)
    {
        try
        {
            // Exceptions from the session's callback are dropped, so a failing handler cannot
            // escape into the polling task or the caller.
            session.onRegistrationFailed(code, message, e);
        }
        catch(Exception ignored) { }
    }

    public final void unregister()
        throws ProtocolException
    {
        try
        {
            if(!isPushSupported())
            {
                throw new ProtocolException();
            }
            if(!AppConfig.mpnsSupported)
            {
                throw new ProtocolException();
            }
            // SPP deregisters by the spp-appid property, MPNS by the application's class name.
            if(AppConfig.sppPush)
            {
                PushReceiver instance = PushReceiver.getInstance();
                AppConfig.app.getClass().getName();
                instance.deregister(AppConfig.app.getAppProperty("spp-appid"));
            } else
            {
                com.samsung.mpns.PushReceiver.getInstance().deregister(AppConfig.app.getClass().getName());
            }
        }
        catch(Throwable e)
        {
            // The ProtocolExceptions thrown above are caught here too, so every failure reaches
            // the caller as a new ProtocolException with no cause.
            throw new ProtocolException();
        }
    }

    /**
     * Unregisters without reporting a failure; the session is no longer registered either way.
     */
    public final void unregister(ImSession session)
    {
        try
        {
            unregister();
        }
        catch(ProtocolException e) { }
        // Cleared even when unregister threw.
        session.mpnsRegistered = false;
    }

    public final boolean registerUser(String userId)
        throws ProtocolException
    {
        int attempts = 0;
        try
        {
            if(!isPushSupported())
            {
                throw new ProtocolException();
            }
            if(!AppConfig.mpnsSupported)
            {
                throw new ProtocolException();
            }
            boolean registered;
            if(AppConfig.sppPush)
            {
                PushReceiver instance = PushReceiver.getInstance();
                String name = AppConfig.app.getClass().getName();
                if(!(registered = instance.isRegistered(AppConfig.app.getAppProperty("spp-appid"))))
                {
                    registered = instance.register(AppConfig.app.getAppProperty("spp-appid"));
                }
                // The user data is a query-style string; for example, userId "u1" gives
                // CLASSNAME=<app class>&PUSHPORT=<umx-sms-port>&USERID=u1. It is set whether or
                // not registration succeeded, and the returned value reflects only registration.
                instance.setUserdata(AppConfig.app.getAppProperty("spp-appid"), (new StringBuffer()).append("CLASSNAME=").append(name).append("&PUSHPORT=").append(AppConfig.app.getAppProperty("umx-sms-port")).append("&USERID=").append(userId).toString());
            } else
            {
                registered = com.samsung.mpns.PushReceiver.getInstance().registerWithUser(AppConfig.app.getClass().getName(), userId);
            }
            return registered;
        }
        catch(Throwable e)
        {
            throw new ProtocolException();
        }
    }

    /**
     * These static accessors let the anonymous polling task reach the private registrationId and
     * notifyError.
     */
    public static final void reportError(PushRegistrar registrar, ImSession session, int code, String message, Exception e)
    {
        registrar.notifyError(session, code, message, e);
    }

    public static final void setRegistrationId(PushRegistrar registrar, String value)
    {
        registrar.registrationId = value;
    }

    public static final String getRegistrationId(PushRegistrar registrar)
    {
        return registrar.registrationId;
    }
}
