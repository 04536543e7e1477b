/*
 * Keeps each contact group as one record of two strings in a named record store that is opened on
 * first use. load reads a record and remembers its record id for the group. save and delete only
 * mark the group in pending; commit later adds, overwrites or deletes records, and the remembered
 * id decides between adding and overwriting. close commits before it closes, and clear discards
 * everything and deletes the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.rms.RecordEnumeration;

/**
 * The record store behind GroupDatabase: one record per group holding its name and display name.
 * save and delete are held back until commit writes them.
 */
public final class GroupStore {
    /**
     * A fresh object compared by identity in commit, so a pending save, which maps a group to
     * itself, is never read as a delete.
     */
    private static final Object DELETE = new Object();

    private final String name;
    private RecordStoreHandle store;
    /** Record id (Integer) of each group loaded or written. */
    private final Hashtable recordIds = new Hashtable();
    /** Group to write, mapped to itself, or to DELETE. */
    private final Hashtable pending = new Hashtable();

    /** Every caller passes false as the second argument. */
    public GroupStore(String name, boolean unused) {
        this.name = name;
    }

    public final synchronized void open() throws Exception {
        if (store == null) {
            store = RecordStoreHandle.open(name, true);
        }
    }

    public final synchronized void close() {
        if (store != null) {
            // Pending changes are written before the store closes. The handle is cleared even when
            // close fails, so the next open reopens the store.
            commit();
            try {
                store.close();
            } catch (Exception e) {
                Log.error("GroupStore " + name + ": close failed", e);
            }
            store = null;
        }
    }

    public final synchronized IntArray getRecordIds() {
        try {
            open();
            // No filter or comparator is given, so ids come in the enumeration's own order.
            RecordEnumeration records = store.enumerate(null, null, false);
            IntArray ids = new IntArray(records.numRecords(), 4, false);
            while (records.hasNextElement()) {
                ids.add(records.nextRecordId());
            }
            records.destroy();
            return ids;
        } catch (Exception e) {
            Log.error("GroupStore " + name + ": cannot list", e);
            return null;
        }
    }

    /** Null when the record cannot be read. */
    public final synchronized ContactGroup load(int recordId) {
        try {
            open();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            ContactGroup group = new ContactGroup(in.readUTF(), in.readUTF(), (byte) 0, false);
            // Remembered so that a later commit of this group overwrites this record instead of
            // adding a new one.
            recordIds.put(group, new Integer(recordId));
            return group;
        } catch (Exception e) {
            Log.error("GroupStore " + name + ": cannot read record " + recordId, e);
            return null;
        }
    }

    public final synchronized void save(ContactGroup group) {
        // Only marks the group; whichever of save or delete comes last for a group before commit
        // decides what commit does.
        pending.put(group, group);
    }

    public final synchronized void delete(ContactGroup group) {
        pending.put(group, DELETE);
    }

    /** Writes the saved groups and deletes the deleted ones. */
    public final synchronized void commit() {
        for (Enumeration e = pending.keys(); e.hasMoreElements(); ) {
            ContactGroup group = (ContactGroup) e.nextElement();
            // No id means the group was never loaded or added here, so a delete only drops the
            // pending entry and a save adds a record.
            Integer id = (Integer) recordIds.get(group);
            try {
                open();
                if (pending.get(group) == DELETE) {
                    if (id != null) {
                        store.deleteRecord(id.intValue());
                        recordIds.remove(group);
                    }
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    DataUtils.writeNullableString(out, group.displayName);
                    DataUtils.writeNullableString(out, group.name);
                    byte[] data = bytes.toByteArray();
                    if (id != null) {
                        store.setRecord(id.intValue(), data, 0, data.length);
                    } else {
                        // The new record's id is kept so that the next save of this group
                        // overwrites it.
                        recordIds.put(group, new Integer(store.addRecord(data, 0, data.length)));
                    }
                    group.dirty = false;
                }
            } catch (Exception failure) {
                // A failure on one group is logged, and the loop goes on with the rest.
                Log.error("GroupStore " + name + ": cannot write " + group.name, failure);
            }
        }
        // Cleared also for groups whose write failed, so those changes are not tried again.
        pending.clear();
    }

    /** Deletes every group record. */
    public final synchronized void clear() {
        // Pending changes are dropped first, so the commit inside close writes nothing before the
        // store is deleted.
        pending.clear();
        recordIds.clear();
        close();
        try {
            RecordStoreHandle.delete(name);
        } catch (Exception e) {
            // Deleting fails, for example, when no store of this name exists; that case is only
            // logged.
            Log.debug("GroupStore " + name + ": nothing to delete");
        }
    }
}
