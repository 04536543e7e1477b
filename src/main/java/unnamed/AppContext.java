package unnamed;

import java.util.Vector;

public abstract class AppContext
    extends AbstractContext
{
    /**
     * Guarded by this instance's lock; a nested getSession or getData call during creation gets
     * null instead of recursing.
     */
    private boolean loading = false;
    public MessengerBaseApp cachedData = null;
    public ChatThread openedThread = null;
    private String lookupKey = null;
    public MessageDetails pendingMessage = null;
    public boolean changed = false;
    public boolean scheduled = false;
    public boolean failed = false;
    public Vector ignoredIds = null;
    /** The thread the buddy list last opened a chat on. */
    public MessageState selected = null;
    public boolean suspended = false;
    /** Whether the menu key may open the settings. */
    public boolean settingsAvailable = true;

    public final synchronized ImSession getSession()
    {
        if(session == null && !loading)
        {
            loading = true;
            ImSession session;
            try
            {
                session = AppConfig.app.createSession(index);
            }
            finally
            {
                loading = false;
            }
            // The session is wired to the app only after the flag is cleared, so getData can
            // build its app here.
            MessengerBaseApp app = getData();
            session.contactList = app.getContactList();
            session.groupDatabase = app.groupDatabase;
            if(AppConfig.sharedItems)
            {
                session.iconStore = app.buddyIcon;
            }

            session.presenceStore = app.getContactList();
            session.messageDao = app.getMessageStore();
            session.startThreads();
            session.attach(getData());
            this.session = session;
        }
        return session;
    }

    /** The session that adds buddies (AddBuddyScreen). */
    public final ImSession getBuddyService()
    {
        return getSession();
    }

    public final ImSession getTypedResponse()
    {
        return getSession();
    }

    public final void initSelection()
    {
        selection = new SavedSelection();
    }

    public abstract MessengerBaseApp createData();

    public final synchronized MessengerBaseApp getData()
    {
        // Builds the app once; later calls return the cached one.
        if(cachedData == null && !loading)
        {
            loading = true;
            try
            {
                cachedData = createData();
            }
            finally
            {
                loading = false;
            }
        }
        return cachedData;
    }

    public final BaseApp getSource()
    {
        return getData();
    }

    public final void setSelected(ContactEntry entry)
    {
        // Keeps only the username, so lookupEntry resolves against whatever contact list is
        // current.
        lookupKey = entry == null ? null : entry.getUsername();
    }

    public final ContactEntry lookupEntry()
    {
        if(lookupKey == null)
        {
            return null;
        }
        return getData().getContactList().find(lookupKey);
    }

    public final BuddyIconStore getBuddyIcon()
    {
        return getData().buddyIcon;
    }

    public final void resetFlags()
    {
        super.resetFlags();
        changed = false;
        scheduled = false;
    }
}
