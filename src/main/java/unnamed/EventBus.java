package unnamed;

import java.util.Vector;

/**
 * Delivers AppEvents to the handlers subscribed to their type. A handler subscribed with a
 * source gets only the events whose source equals it; with null, every event of the type.
 */
public final class EventBus {
    /** Each entry is {handler, Integer type, source or null}. */
    private static final Vector subscriptions = new Vector();

    private EventBus() {
    }

    public static void subscribe(AppEventHandler handler, int type, Object source) {
        synchronized (subscriptions) {
            if (indexOf(handler, type, source) < 0) {
                subscriptions.addElement(new Object[] {handler, new Integer(type), source});
            }
        }
    }

    public static void unsubscribe(AppEventHandler handler, int type, Object source) {
        synchronized (subscriptions) {
            int index = indexOf(handler, type, source);
            if (index >= 0) {
                subscriptions.removeElementAt(index);
            }
        }
    }

    public static void post(Object source, int type, java.util.Hashtable properties) {
        post(new AppEvent(type, source, properties));
    }

    /** Handlers run on the posting thread, in the order they subscribed. */
    public static void post(AppEvent event) {
        Vector targets = new Vector();
        synchronized (subscriptions) {
            for (int i = 0; i < subscriptions.size(); i++) {
                Object[] s = (Object[]) subscriptions.elementAt(i);
                if (((Integer) s[1]).intValue() == event.type
                        && (s[2] == null || s[2].equals(event.source))) {
                    targets.addElement(s[0]);
                }
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            ((AppEventHandler) targets.elementAt(i)).handle(event);
        }
    }

    private static int indexOf(AppEventHandler handler, int type, Object source) {
        for (int i = 0; i < subscriptions.size(); i++) {
            Object[] s = (Object[]) subscriptions.elementAt(i);
            if (s[0] == handler && ((Integer) s[1]).intValue() == type && s[2] == source) {
                return i;
            }
        }
        return -1;
    }
}
