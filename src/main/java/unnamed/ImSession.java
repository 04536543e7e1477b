package unnamed;

import java.util.Vector;

/**
 * One account's session with the messenger server: its sign-in state (token, cookies, crumb,
 * session id, hosts), the request queue that RequestProcessor runs, the comet thread and the
 * dispatch of its events to the handlers, and the calls the tasks and screens make, each queuing
 * the task that does the work. The app gets the results through its ChatEventListener.
 */
public final class ImSession {
    /** Comet event names and the handlers their payloads go to. */
    private static final String[] HANDLERS = {
        "message", "unnamed.IncomingMessageHandler",
        "buddyInfo", "unnamed.BuddyInfoHandler",
        "buddyOffline", "unnamed.BuddyOfflineHandler",
        "displayImagePrefs", "unnamed.AvatarPrefsHandler",
        "contactUpdate", "unnamed.ContactUpdateHandler",
        "buddyRequest", "unnamed.BuddyRequestHandler",
    };

    /** Account ID the cached token and cookies belong to, and its password. */
    public String accountId;
    public String password;
    /** Login token, crumb, session id, IM cookie. */
    public String loginToken;
    public String crumb;
    public String sessionId;
    public String imCookie;
    /** API host and comet host from the session reply, and the signed-in ID. */
    public String serverHost;
    public String cometHost;
    public String yid;
    public String name;
    public String sessionData;

    public SessionSettings settings;
    public ChatEventListener app;
    public ChatEventListener listener;
    public ChatEventListener contactListener;
    public ContactList contactList;
    /** Where the app keeps presence and messages (wired by AppContext). */
    public ContactList presenceStore;
    public com.mfluent.common.im.MessageDAO messageDao;
    /** Whether the server takes push notifications for this session (RegisterTask). */
    public boolean notificationsEnabled;
    /** Skips the next error dialog of the app (BaseApp). */
    public boolean suppressErrors;
    /** Set when the session is to come back as away (BaseApp.setAway). */
    public boolean away;
    public GroupDatabase groupDatabase;
    public BuddyIconStore iconStore;
    /** The phone's push service, as sign-in and sign-out use it and as RegisterTask does. */
    public PushRegistrar mpnsService = new PushRegistrar();
    public PushRegistrar pushService = mpnsService;
    /** The user the push service is registered for (RegisterTask). */
    public String pushUserId;
    /** Where a push registration was redirected to (RegisterTask). */
    public String redirectUrl;
    private PushGateway pushGateway;

    public boolean authRequested;
    public boolean iconsStopped;
    public boolean connected;
    public boolean loggedIn;
    public boolean rejoined;
    public boolean mpnsPending;
    public boolean mpnsRegistered;
    public String deviceToken;

    public RequestProcessor requestProcessor = new RequestProcessor();
    private final BoundedQueue cometQueue = new BoundedQueue(100);
    private CometPoller poller;
    private Thread requestThread;
    private Thread dispatchThread;
    private AuthCookies cookies;
    private String commandSeq = "0";
    /** Tasks waiting for the next sign-in. */
    private final Vector pending = new Vector();

    public ImSession(SessionSettings settings) {
        this.settings = settings;
        requestProcessor.queue = new BoundedQueue(100);
    }

    /** The app that receives the session's events. */
    public final void attach(SignInCallbacks app) {
        this.app = (ChatEventListener) app;
        listener = this.app;
        contactListener = this.app;
    }

    /** Starts the request thread and the comet event dispatcher. */
    public final synchronized void startThreads() {
        if (requestThread == null) {
            requestThread = new Thread(requestProcessor, "RequestProcessor");
            requestThread.start();
            dispatchThread = new Thread(new Runnable() {
                public void run() {
                    dispatchLoop();
                }
            }, "CometDispatcher");
            dispatchThread.start();
        }
    }

    /** Ends the threads and drops what is queued; the session can be started again. */
    public final void shutdown() {
        try {
            stopAsync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Thread t;
        synchronized (this) {
            t = requestThread;
            requestThread = null;
            if (dispatchThread != null) {
                dispatchThread.interrupt();
                dispatchThread = null;
            }
        }
        if (t != null) {
            t.interrupt(); // on the request thread itself (SignOutTask), it ends after its task
        }
    }

    //---- sign-in state ------------------------------------------------------

    public final String getServerHost() {
        return Strings.isEmpty(serverHost) ? ServerConfig.host : serverHost;
    }

    public final AuthCookies getCookies() {
        if (cookies == null && settings != null
                && !Strings.isEmpty(settings.getYCookie()) && !Strings.isEmpty(settings.getTCookie())) {
            cookies = new AuthCookies(settings.getYCookie(), settings.getTCookie());
        }
        return cookies;
    }

    /** Keeps the cookies and stores them in the settings for the next start. */
    public final void setCookies(AuthCookies cookies) {
        this.cookies = cookies;
        settings.setYCookie(cookies == null ? null : cookies.yCookie);
        settings.setTCookie(cookies == null ? null : cookies.tCookie);
    }

    /** Trades the login token for the sign-in service's Y and T cookies. */
    public final AuthCookies fetchCookies() throws java.io.IOException {
        JsonObject reply = HttpRequests.getJson("http://" + ServerConfig.host + "/v1/auth/cookies?token="
                + UrlEncoder.encode(Strings.nullToEmpty(loginToken)));
        if (reply == null || Strings.isEmpty(reply.getText("Y")) || Strings.isEmpty(reply.getText("T"))) {
            // The service answered but refused the token: the sign-in's data is cleared.
            throw new AuthException();
        }
        return new AuthCookies(reply.getText("Y"), reply.getText("T"));
    }

    public final void setLoginToken(String token) {
        loginToken = token;
    }

    /** The crumb; stored for a rejoin. */
    public final void setCrumb(String crumb) {
        this.crumb = crumb;
        settings.setCrumb(crumb);
    }

    /** The IM cookie ("IM=..") that goes with the comet poll. */
    public final void setImCookie(String imCookie) {
        this.imCookie = imCookie;
    }

    public final String getCommandSeq() {
        return commandSeq;
    }

    /** The next comet sequence number; stored so a rejoin goes on from it. */
    public final void setCommandSeq(String seq) {
        commandSeq = Strings.isEmpty(seq) ? "0" : seq;
        settings.setCommandSeq(seq);
    }

    public final void resetCommandSeq() {
        setCommandSeq(null);
    }

    /** Signed in with the contact list downloaded. */
    public final boolean isActive() {
        return connected;
    }

    /** A session exists but its contact list has not arrived yet. */
    public final boolean isPending() {
        return sessionId != null && !connected;
    }

    /** A server error that no task reports in its own way goes to the app. */
    public final void handleError(int code, String message) {
        app.onStatusError(code, message);
    }

    /** Forgets the session and its credentials (after sign-out). */
    public final void disconnectClean() {
        connected = false;
        sessionId = null;
        imCookie = null;
        settings.setSessionId(null);
        setCrumb(null);
        setCookies(null);
    }

    /**
     * The device's push token: the server is told it for this user (RegisterTask), and the push
     * channel to the phone's push service opens, unless it is open already.
     */
    public final void onMpnsToken(String token) {
        deviceToken = token;
        pushUserId = yid;
        RegisterTask task = new RegisterTask();
        task.session = this;
        enqueueCommand(task);
        if (pushGateway == null || !pushGateway.isAlive()) {
            pushGateway = new PushGateway(token, AppConfig.currentApp.appId);
            pushGateway.start();
        }
    }

    /** Push registration goes to the API host, or where it was redirected to. */
    public final String getPushBaseUrl() {
        return Strings.isEmpty(redirectUrl) ? "http://" + getServerHost() : redirectUrl;
    }

    /** The messenger server this session is on. */
    public final String getServerName() {
        return getServerHost();
    }

    /** Runs the task again (after a redirect). */
    public final void resubmit(Task task) {
        enqueueCommand(task);
    }

    public final void onRegistrationFailed(int code, String message, Exception e) {
        mpnsRegistered = false;
        Log.debug("push registration failed: " + code + " " + message);
    }

    //---- queue --------------------------------------------------------------

    public final void enqueueCommand(Task task) {
        try {
            requestProcessor.queue.put(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public final void enqueueFront(Task task) {
        try {
            requestProcessor.queue.offerFirst(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the task again after a fresh crumb. */
    public final void reauthenticate(Task task) {
        CrumbFetchTask crumb = new CrumbFetchTask();
        crumb.client = this;
        enqueueFront(task);
        enqueueFront(crumb);
    }

    /** Keeps the task for the next sign-in. */
    public final void retryAfterLogin(Task task) {
        pending.addElement(task);
    }

    /** Queues the tasks kept for the sign-in that just completed. */
    public final void retryPending() {
        while (!pending.isEmpty()) {
            Task task = (Task) pending.elementAt(0);
            pending.removeElementAt(0);
            enqueueCommand(task);
        }
    }

    //---- calls --------------------------------------------------------------

    /**
     * Signs in with the presence to start with, then, once signed in, downloads the contact list.
     * The sign-in runs on the request thread, so it is never done on return: false says it is
     * pending (the app then waits for onSignInSuccess).
     */
    public final boolean signIn(PresenceStatus presence) {
        startThreads();
        SignInCommand signIn = new SignInCommand();
        signIn.session = this;
        signIn.presence = presence;
        enqueueCommand(signIn);
        enqueueCommand(new Task() {
            public boolean isDeferred() {
                return false;
            }

            public void runTask() {
                // signed in when the session has its id and IM cookie
                if (sessionId != null && imCookie != null) {
                    reloadContactList(rejoined);
                }
            }
        });
        return false;
    }

    /**
     * Signs out: ends the session on the server and stops the comet thread. The request thread
     * runs it now, also after a local sign-out ended that thread, so it never waits for the next
     * sign-in (whose tasks it would clear).
     */
    public final void signOut() {
        startThreads();
        enqueueCommand(newTask(new SignOutCommand()));
    }

    /** Local sign-out, without a request. */
    public final void signOutLocally() {
        enqueueCommand(newTask(new SignOutTask()));
    }

    public final void taskFailed(Task task) {
        shutdown();
    }

    public final void sendChatMessage(ChatThread thread, MessageDetails message) {
        SendMessageTask task = new SendMessageTask();
        task.session = this;
        task.thread = thread;
        task.message = message;
        enqueueCommand(task);
    }

    public final void setPresenceStatus(PresenceStatus presence) {
        PresenceSender task = new PresenceSender();
        task.session = this;
        task.presence = presence;
        enqueueCommand(task);
    }

    /** The own display name: the app keeps it, and the status form shows it again (event 27). */
    public final void setDisplayName(String name) {
        ((BaseApp) app).displayName = name;
        EventBus.post(new AppEvent(27, app, null));
    }

    /** Invisible (false) or seen with the stored presence (true). */
    public final void setVisible(boolean visible) {
        PresenceStatus presence = storedPresence();
        presence.setInvisibleTo(!visible);
        setPresenceStatus(presence);
    }

    /** The presence stored with the session, else available. */
    private PresenceStatus storedPresence() {
        PresenceStatus presence = settings.getStatus();
        return presence == null ? new PresenceStatus(0) : presence;
    }

    public final boolean isPushEnabled() {
        return notificationsEnabled;
    }

    public final void setAway(boolean away) {
        this.away = away;
    }

    /** Ignores a user. */
    public final void ignoreUser(String id) {
        IgnoreListFetcher task = new IgnoreListFetcher();
        task.session = this;
        task.username = id;
        enqueueCommand(task);
    }

    /** Asks for the own ignore list, which the app gets through onListUpdated. */
    public final void requestIgnoreList() {
        ignoreUser(yid);
    }

    /** Adds a contact seen in a chat to the default group. */
    public final void addBuddy(ContactEntry contact) {
        addBuddy(null, contact.getUsername(), null, null);
    }

    /** Adds a contact to a group that does not exist yet. */
    public final void addBuddy(String groupName, String id, String message, String groupDescription) {
        ContactGroup group = new ContactGroup(groupDescription, groupName, (byte) 0, true);
        addBuddyToGroup(group, id, message, null);
    }

    public final void addBuddyToGroup(ContactGroup group, String id, String message, String nickname) {
        ContactAddTask task = new ContactAddTask();
        task.session = this;
        task.contactGroup = group;
        task.username = id;
        task.message = message;
        task.nickname = nickname;
        enqueueCommand(task);
    }

    /** Removes a contact from every group it is in. */
    public final void removeBuddy(ContactEntry contact) {
        String[] groups = contact.getGroups();
        for (int i = 0; groups != null && i < groups.length; i++) {
            ContactGroup group = groupDatabase.findByName(groups[i]);
            removeFromGroup(contact, group != null ? group : new ContactGroup(groups[i], groups[i], (byte) 0, false));
        }
    }

    public final void removeFromGroup(ContactEntry contact, ContactGroup group) {
        DeleteContactTask task = new DeleteContactTask();
        task.session = this;
        task.contact = contact;
        task.group = group;
        enqueueCommand(task);
    }

    /** Deletes a contact; confirmed also declines its pending buddy request. */
    public final void deleteBuddy(ContactEntry contact, boolean confirmed) {
        if (confirmed) {
            DeclineBuddyRequestTask task = new DeclineBuddyRequestTask();
            task.session = this;
            task.buddyId = contact.getUsername();
            enqueueCommand(task);
        }
        removeBuddy(contact);
    }

    public final void requestKeepAlive() {
        enqueueCommand(newTask(new KeepAliveTask()));
    }

    /** Refreshes the contacts' presence and pictures after the list arrived. */
    public final void requestStatus() {
        enqueueCommand(newTask(new PresenceRefreshTask()));
        enqueueCommand(newTask(new RefreshIconsTask()));
    }

    public final void requestPing() {
        requestKeepAlive();
    }

    /** The contact list changed on the server: download it again. */
    public final void reloadContactList(boolean resume) {
        rejoined = resume;
        enqueueCommand(newTask(new ContactListFetcher()));
    }

    /** Hands the ignore list the server sent to the app (onListUpdated). */
    public final void onIgnoreListReceived(Vector ids) {
        listener.onListUpdated(ids);
    }

    public final void setLoading(boolean loading) {
        if (!loading) {
            reloadContactList(false);
        }
    }

    private Task newTask(HttpTask task) {
        task.session = this;
        return (Task) task;
    }

    //---- comet --------------------------------------------------------------

    /** Starts the comet thread once a session exists. */
    public final synchronized void startAsync() {
        if (sessionId == null || yid == null) {
            return;
        }
        if (poller == null) {
            poller = new CometPoller();
            poller.client = this;
            poller.queue = cometQueue;
        }
        poller.start();
    }

    public final void stopAsync() throws InterruptedException {
        CometPoller p = poller;
        if (p != null) {
            // Interrupted, so that a wait between polls ends at once.
            p.stopThread(true);
        }
    }

    /** Drops the open comet poll; the comet thread goes on with a new one. */
    public final void disconnect() {
        CometPoller p = poller;
        if (p != null) {
            p.dropConnection();
        }
    }

    private void dispatchLoop() {
        try {
            while (true) {
                dispatch((CometMessage) cometQueue.take());
            }
        } catch (InterruptedException e) {
            // shut down
        }
    }

    /** Hands a comet event's payload to its handler; unknown names are logged and dropped. */
    public final void dispatch(CometMessage message) {
        if (message instanceof CometTask) {
            ((CometTask) message).execute();
            return;
        }
        for (int i = 0; i < HANDLERS.length; i += 2) {
            if (HANDLERS[i].equals(message.name)) {
                try {
                    BaseHandler handler = (BaseHandler) Class.forName(HANDLERS[i + 1]).newInstance();
                    handler.session = this;
                    handler.handle(message);
                } catch (Exception e) {
                    Log.error("comet event " + message.name + ": " + e, e);
                }
                return;
            }
        }
        if ("disconnect".equals(message.name)) {
            if (sessionId == null || !sessionId.equals(message.sid)) {
                return; // the end of a session signed out of since, not of the live one
            }
            // The server ended the session: the app is told, as a cancelled sign-in (35) or, when
            // online, a drop (36).
            EventBus.post(new AppEvent(35, app, null));
            EventBus.post(new AppEvent(36, app, null));
            return;
        }
        Log.debug("comet event not handled: " + message.name);
    }
}
