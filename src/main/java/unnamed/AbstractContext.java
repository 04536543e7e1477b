package unnamed;

public abstract class AbstractContext
{
    public int index = -1;
    public boolean pending = false;
    public boolean enabled = true;
    public boolean ready = false;
    public boolean locked = false;
    public ImSession session = null;
    public MessageData selection = null;
    public Listener listener = null;

    public AbstractContext()
    {
        // Calls the overridable initSelection, so a subclass override runs before that subclass's own
        // field initializers.
        initSelection();
    }

    public void initSelection()
    {
        selection = new MessageData();
    }

    public ImSession getSession()
    {
        return session;
    }

    public void resetFlags()
    {
        ready = false;
    }

    public abstract BaseApp getSource();
}
