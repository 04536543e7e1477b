package unnamed;

import java.util.Vector;

/**
 * The controllers that want to hear of the app while they are shown: the buddy list registers
 * itself when it appears and leaves when it disappears.
 */
public final class ListenerRegistry {
    private final Vector listeners = new Vector();

    public final synchronized void register(BuddyViewController listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final synchronized void unregister(BuddyViewController listener) {
        listeners.removeElement(listener);
    }
}
