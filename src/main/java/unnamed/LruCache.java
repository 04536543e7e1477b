package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps at most maxSize values by object key; a hit or an insert makes the key the most recent,
 * and an insert past maxSize drops the least recent.
 */
public final class LruCache {
    private final int maxSize;
    private final Hashtable values = new Hashtable();
    private final Vector keys = new Vector();

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public final synchronized Object get(Object key) {
        Object value = values.get(key);
        if (value != null) {
            keys.removeElement(key);
            keys.insertElementAt(key, 0);
        }
        return value;
    }

    public final synchronized void insert(Object key, Object value) {
        if (values.put(key, value) != null) {
            keys.removeElement(key);
        }
        keys.insertElementAt(key, 0);
        if (keys.size() > maxSize) {
            values.remove(keys.lastElement());
            keys.removeElementAt(keys.size() - 1);
        }
    }

    public final synchronized void remove(Object key) {
        values.remove(key);
        keys.removeElement(key);
    }

    public final synchronized void clear() {
        values.clear();
        keys.removeAllElements();
    }
}
