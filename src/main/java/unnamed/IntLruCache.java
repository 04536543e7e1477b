/*
 * Keeps at most maxSize int-keyed values in most-recent-first order, using an IntArray of keys and
 * a Vector of values kept at matching indexes. get and put move the touched key to index 0, and
 * put drops the entry at the tail when the count goes over maxSize.
 */
package unnamed;

import java.util.Vector;

public final class IntLruCache {
    private IntArray keys;
    private Vector values;
    public int maxSize;

    public IntLruCache(int maxSize) {
        this.maxSize = maxSize;
        int initialCapacity = this.maxSize + 1;
        this.keys = new IntArray(initialCapacity, initialCapacity, false);
        this.values = new Vector<>(initialCapacity);
    }

    /**
     * Returns null when the key is absent, the same result as a stored null value. A hit not
     * already at index 0 is moved there.
     */
    public final Object get(int key) {
        Object value = null;

        int size = keys.size;
        for (int x = 0; x < size; x++) {
            int check = keys.get(x);
            if (check == key) {
                value = values.elementAt(x);

                if (x != 0) {
                    keys.removeAt(x);
                    values.removeElementAt(x);
                    keys.insertAt(key, 0);
                    values.insertElementAt(value, 0);
                }

            }
        }

        return value;
    }

    public final void put(int key, Object value) {
        int size = keys.size;
        // Replacing the value of the front key needs no reordering or eviction check.
        if (size > 0 && key == keys.get(0)) {
            values.setElementAt(value, 0);
            return;
        }
        for (int x = 1; x < size; x++) {
            int check = keys.get(x);
            if (check == key) {
                keys.removeAt(x);
                values.removeElementAt(x);
                break;
            }
        }
        keys.insertAt(key, 0);
        values.insertElementAt(value, 0);

        size = keys.size;
        // Example: maxSize 2 with keys [5, 3] and put(7) gives [7, 5, 3]; the tail key 3 is then
        // removed, leaving [7, 5].
        if (size > maxSize) {
            int toRemove = size - 1;
            keys.removeAt(toRemove);
            values.removeElementAt(toRemove);
        }
    }

    public final void grow(int growSize) {
        if (growSize <= 0) {
            throw new IllegalArgumentException("growSize must be > 0");
        }

        // Appends growSize zero keys with null values at the tail and raises the limit by the same
        // amount.
        for (int x = 0; x < growSize; x++) {
            keys.add(0);
        }
        values.setSize(values.size() + growSize);
        maxSize += growSize;
    }

    public final void remove(int key) {
        int size = keys.size;
        for (int x = 0; x < size; x++) {
            int check = keys.get(x);
            if (check == key) {
                keys.removeAt(x);
                values.removeElementAt(x);
                return;
            }
        }
    }

    public final void clear() {
        keys.clear();
        values.removeAllElements();
    }

    public final int size() {
        return keys.size;
    }

    public final boolean containsValue(Object obj) {
        return values.contains(obj);
    }

    public final boolean containsKey(int key) {
        return keys.contains(key);
    }
}
