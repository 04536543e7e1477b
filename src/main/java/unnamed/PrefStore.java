package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Settings fields by numeric id (a string, an int or a boolean each), kept in one record of the
 * record store of the given name. The values are read when the store opens and written by commit;
 * close commits what is unsaved. A record written under another stamp is not read.
 */
public final class PrefStore {
    public boolean dirty;
    public boolean isOpen;

    private final String name;
    private final int stamp;
    private final Hashtable values = new Hashtable();

    public PrefStore(String name, int stamp, boolean open) {
        this.name = name;
        this.stamp = stamp;
        if (open) {
            open();
        }
    }

    /** Reads the stored fields; a missing or unreadable record leaves the store empty. */
    private void open() {
        values.clear();
        dirty = false;
        isOpen = true;
        RecordStoreHandle store = null;
        try {
            store = RecordStoreHandle.open(name, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                if (in.readInt() == stamp) {
                    for (int count = in.readInt(); count > 0; count--) {
                        Integer id = new Integer(in.readInt());
                        char type = in.readChar();
                        values.put(id, type == 's' ? (Object) in.readUTF()
                                : type == 'i' ? (Object) new Integer(in.readInt()) : new Boolean(in.readBoolean()));
                    }
                }
            }
        } catch (Exception e) {
            Log.error("PrefStore " + name + ": read failed", e);
        } finally {
            RecordStoreHandle.closeQuietly(store);
        }
    }

    /** Writes every field to the record store. */
    public final void commit() {
        ensureOpen();
        RecordStoreHandle store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stamp);
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
                Integer id = (Integer) e.nextElement();
                Object value = values.get(id);
                out.writeInt(id.intValue());
                if (value instanceof String) {
                    out.writeChar('s');
                    out.writeUTF((String) value);
                } else if (value instanceof Integer) {
                    out.writeChar('i');
                    out.writeInt(((Integer) value).intValue());
                } else {
                    out.writeChar('b');
                    out.writeBoolean(((Boolean) value).booleanValue());
                }
            }
            byte[] data = bytes.toByteArray();
            store = RecordStoreHandle.open(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            dirty = false;
        } catch (Exception e) {
            Log.error("PrefStore " + name + ": write failed", e);
        } finally {
            RecordStoreHandle.closeQuietly(store);
        }
    }

    /** Commits what is unsaved and lets go of the values; the next use reads them again. */
    public final void close() {
        if (isOpen && dirty) {
            commit();
        }
        values.clear();
        isOpen = false;
    }

    /** Deletes the record store and every value. */
    public final void destroy() {
        values.clear();
        dirty = false;
        isOpen = false;
        try {
            RecordStoreHandle.delete(name);
        } catch (Exception e) {
            Log.debug("PrefStore " + name + ": nothing to delete");
        }
    }

    public final boolean contains(int id) {
        ensureOpen();
        return values.containsKey(new Integer(id));
    }

    /** Null when the field is not set. */
    public final String getString(int id) {
        ensureOpen();
        Object value = values.get(new Integer(id));
        return value instanceof String ? (String) value : null;
    }

    /** 0 when the field is not set. */
    public final int getInt(int id) {
        ensureOpen();
        Object value = values.get(new Integer(id));
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    /** False when the field is not set. */
    public final boolean getBoolean(int id) {
        ensureOpen();
        Object value = values.get(new Integer(id));
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    /** A null value removes the field. */
    public final void put(int id, String value) {
        set(id, value);
    }

    public final void put(int id, int value) {
        set(id, new Integer(value));
    }

    public final void put(int id, boolean value) {
        set(id, new Boolean(value));
    }

    private void set(int id, Object value) {
        ensureOpen();
        Integer key = new Integer(id);
        Object old = value == null ? values.remove(key) : values.put(key, value);
        if (value == null ? old != null : !value.equals(old)) {
            dirty = true;
        }
    }

    private void ensureOpen() {
        if (!isOpen) {
            open();
        }
    }
}
