package unnamed;

/**
 * Callback interface.
 */
public interface ThreadCallbacks {
    /**
     * Every method is abstract, so an implementation must supply all ten, even as empty bodies.
     */
    public abstract void onActivate();

    public abstract void onQueryChanged(String string);

    public abstract void onClearAll();

    public abstract void onItemUpdated(int i, String string);

    public abstract void onLoaded();

    public abstract void onIdle();

    public abstract void onRemoved(int i);

    public abstract void onMessageAdded(int i, String string);

    public abstract void onEnabledChanged(boolean bool);

    public abstract void onDetached();
}
