package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * The buddy list: ContactEntry records of one record store, loaded into memory, looked up by
 * lower-cased ID and written back as they change. Each entry's key is its record id, which the
 * groups hold for the rows they show.
 */
public final class ContactList {
    /** True while a download is writing a batch of contacts. */
    public boolean busy;

    private final String name;
    private final ChatEventListener listener;
    private final Vector entries = new Vector();
    private final Hashtable byId = new Hashtable();
    private final Hashtable byKey = new Hashtable();
    private final Hashtable keys = new Hashtable();
    /** The thread writing the batch, and the IDs it wrote since beginBatch. */
    private Thread batch;
    private final Hashtable written = new Hashtable();
    private boolean loaded;
    private int cursor;

    public ContactList(String name, ChatEventListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Reads every stored contact; an unreadable record is skipped. */
    public final synchronized void load() throws RecordStoreException {
        entries.removeAllElements();
        byId.clear();
        byKey.clear();
        keys.clear();
        RecordStoreHandle store = RecordStoreHandle.open(name, true);
        try {
            RecordEnumeration records = store.enumerate(null, null, false);
            while (records.hasNextElement()) {
                int key = records.nextRecordId();
                try {
                    put(new ContactEntry(store.getRecord(key)), key);
                } catch (Exception e) {
                    Log.error("ContactList " + name + ": bad record " + key, e);
                }
            }
            records.destroy();
            loaded = true;
        } finally {
            store.close();
        }
    }

    public final synchronized boolean isLoaded() {
        return loaded;
    }

    /** Loads the contacts unless they are loaded already. */
    public final void open() throws RecordStoreException {
        if (!isLoaded()) {
            load();
        }
    }

    /** Lets go of the contacts; the next open reads them again. */
    public final synchronized void close() {
        entries.removeAllElements();
        byId.clear();
        byKey.clear();
        keys.clear();
        loaded = false;
    }

    /** A sync is needed while the stored contacts are not loaded. */
    public final boolean needsSync() {
        return !isLoaded();
    }

    public final ContactEntry newContact() {
        return new ContactEntry();
    }

    /** The contact with this ID, in any case, or null. */
    public final synchronized ContactEntry find(String id) {
        return id == null ? null : (ContactEntry) byId.get(id.toLowerCase());
    }

    public final boolean contains(String id) {
        return find(id) != null;
    }

    /** The contact of a key that a group holds, or null. */
    public final synchronized ContactEntry getEntry(int key) {
        return (ContactEntry) byKey.get(new Integer(key));
    }

    public final synchronized int getCount() {
        return entries.size();
    }

    public final synchronized Enumeration elements() {
        Vector copy = new Vector(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            copy.addElement(entries.elementAt(i));
        }
        return copy.elements();
    }

    /** Starts a walk over the contacts: the first one, or null. */
    public final synchronized ContactEntry first() {
        cursor = 0;
        return next();
    }

    public final synchronized ContactEntry next() {
        return cursor < entries.size() ? (ContactEntry) entries.elementAt(cursor++) : null;
    }

    public final PresenceStatus getPresence(String id) {
        ContactEntry contact = find(id);
        return contact == null ? null : contact.presence;
    }

    public final void updatePresence(String id, PresenceStatus presence) {
        ContactEntry contact = find(id);
        if (contact != null) {
            contact.setPresence(presence);
        }
    }

    /** Adds the contact if it is new, and writes it to the store. */
    public final synchronized void update(ContactEntry contact) {
        String id = contact.getUsername().toLowerCase();
        Integer key = (Integer) keys.get(id);
        byte[] data = contact.toBytes();
        if (Thread.currentThread() == batch) {
            written.put(id, id);
        }
        RecordStoreHandle store = null;
        try {
            store = RecordStoreHandle.open(name, true);
            if (key == null) {
                put(contact, store.addRecord(data, 0, data.length));
            } else {
                store.setRecord(key.intValue(), data, 0, data.length);
                put(contact, key.intValue());
            }
        } catch (Exception e) {
            reportError(22, "Contact not stored: " + e.getMessage());
        } finally {
            RecordStoreHandle.closeQuietly(store);
        }
    }

    public final synchronized void removeContact(ContactEntry contact) {
        String id = contact.getUsername().toLowerCase();
        Integer key = (Integer) keys.remove(id);
        entries.removeElement(byId.remove(id));
        if (key != null) {
            byKey.remove(key);
            RecordStoreHandle store = null;
            try {
                store = RecordStoreHandle.open(name, true);
                store.deleteRecord(key.intValue());
            } catch (Exception e) {
                reportError(22, "Contact not removed: " + e.getMessage());
            } finally {
                RecordStoreHandle.closeQuietly(store);
            }
        }
    }

    public final synchronized void beginBatch() {
        busy = true;
        batch = Thread.currentThread();
        written.clear();
    }

    /**
     * The download is written: the contacts it did not write are dropped, then the app sorts the
     * groups and shows the list (onListsLoaded).
     */
    public final void endBatch() {
        for (Enumeration e = elements(); e.hasMoreElements();) {
            ContactEntry contact = (ContactEntry) e.nextElement();
            if (!written.containsKey(contact.getUsername().toLowerCase())) {
                removeContact(contact);
            }
        }
        batch = null;
        busy = false;
        if (listener != null) {
            listener.onListsLoaded();
        }
    }

    /** Hands a storage error to the app. */
    public final void reportError(int code, String message) {
        Log.error(message);
        if (listener != null) {
            listener.onStatusError(code, message);
        }
    }

    /** The group's members that are online: presence 0 or above. */
    public final int getOnlineCount(ContactGroup group) {
        int online = 0;
        Vector names = group.getNames();
        for (int i = 0; i < names.size(); i++) {
            if (isOnline(find((String) names.elementAt(i)))) {
                online++;
            }
        }
        return online;
    }

    public final int getOfflineCount(ContactGroup group) {
        Vector names = group.getNames();
        int known = 0;
        for (int i = 0; i < names.size(); i++) {
            if (find((String) names.elementAt(i)) != null) {
                known++;
            }
        }
        return known - getOnlineCount(group);
    }

    /**
     * Gives the group the keys of the members it shows: online ones first, then, where
     * showOffline is set, the offline ones, each part by display name. The one caller passes a
     * null name and false.
     */
    public final void sortGroup(ContactGroup group, boolean showOffline, String name, boolean s) {
        Vector online = new Vector();
        Vector offline = new Vector();
        Vector names = group.getNames();
        for (int i = 0; i < names.size(); i++) {
            ContactEntry contact = find((String) names.elementAt(i));
            if (contact != null) {
                insertByName(isOnline(contact) ? online : offline, contact);
            }
        }
        if (showOffline) {
            for (int i = 0; i < offline.size(); i++) {
                online.addElement(offline.elementAt(i));
            }
        }
        Vector shown = new Vector(online.size());
        synchronized (this) {
            for (int i = 0; i < online.size(); i++) {
                Integer key = (Integer) keys.get(((ContactEntry) online.elementAt(i)).getUsername().toLowerCase());
                if (key != null) {
                    shown.addElement(key);
                }
            }
        }
        group.setKeys(shown);
    }

    private static void insertByName(Vector sorted, ContactEntry contact) {
        String label = contact.getDisplayName().toLowerCase();
        int i = 0;
        while (i < sorted.size()
                && ((ContactEntry) sorted.elementAt(i)).getDisplayName().toLowerCase().compareTo(label) <= 0) {
            i++;
        }
        sorted.insertElementAt(contact, i);
    }

    private static boolean isOnline(ContactEntry contact) {
        return contact != null && contact.presence != null && contact.presence.presenceStatus >= 0;
    }

    private void put(ContactEntry contact, int key) {
        String id = contact.getUsername().toLowerCase();
        Object old = byId.put(id, contact);
        if (old != null) {
            entries.removeElement(old);
        }
        entries.addElement(contact);
        Integer boxed = new Integer(key);
        keys.put(id, boxed);
        byKey.put(boxed, contact);
    }
}
