package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Shares RecordStore instances across callers by name and keeps at most 10 of them open, closing
 * the least recently used one and reopening it on its next use. Each successful openRecordStore or
 * openRecordStoreWith must be balanced by one closeStore. A handle's lock is always taken before
 * the controller lock, never while holding it.
 */
public final class RecordStoreController {

    // entries whose RecordStore is currently open, most recently used first
    private static Vector openStores = new Vector();
    // all entries that have been opened through this controller and not yet closed
    private static Vector allStores = new Vector();
    /**
     * Guards openStores, allStores and shutdown; every read or change of them happens while
     * holding it.
     */
    public static Lock lock = new Lock("RecordStoreController.m_lock");

    /**
     * Set by closeAll, so every later open or store access fails in checkNotShutdown; cleared
     * only when deleteAll has deleted the stores, which then open again.
     */
    private static boolean shutdown = false;

    private RecordStoreController() {
    }

    /**
     * Caller holds the handle's lock. Returns the live RecordStore for the handle, reopening it if
     * it was evicted, and marks it most recently used. Handles are matched by identity: one fully
     * released by closeStore gets RecordStoreNotOpenException, and after closeAll the shutdown
     * check fails first.
     */
    private static RecordStore openStore(RecordStoreHandle handle) throws RecordStoreNotFoundException, RecordStoreException, RecordStoreFullException, RecordStoreNotOpenException {

        StoreEntry entry = null;

        lock.acquire();
        try {
            checkNotShutdown(handle.name);
            RecordStore result = null;

            int size = allStores.size();
            int i = 0;
            StoreEntry p;
            for (; i < size; ++i) {
                p = (StoreEntry) allStores.elementAt(i);
                if (p.handle == handle) {
                    // Evicted entry: reopened with createIfNecessary false, so this path never
                    // creates a store.
                    if (p.store == null) {
                        // open it
                        p.store = RecordStore.openRecordStore(p.handle.name, false);
                        touchOpened(p);
                    } else {
                        entry = p;
                        moveToFront(entry);
                    }
                    result = p.store;
                    break;
                }
            }
            // The loop ran to the end without finding the handle.
            if (i == size) {
                throw new RecordStoreNotOpenException("RecordStore \"" + handle.name + "\" is not currently open.");
            }

            return result;
        } finally {
            lock.release();
        }
    }

    // caller must hold lock; keeps at most 10 RecordStores open, closing the least recently used
    private static void touchOpened(StoreEntry entry) throws RecordStoreNotOpenException, RecordStoreException {

        openStores.insertElementAt(entry, 0);
        int size = openStores.size();
        // Example: with 10 open and an 11th inserted at the front, the entry at index 10 is
        // evicted; it is never the one just inserted.
        if (size > 10) {
            StoreEntry p = (StoreEntry) openStores.elementAt(size - 1);
            openStores.removeElementAt(size - 1);
            RecordStore store = p.store;
            // Cleared before closing, so even if closeRecordStore throws, the entry counts as
            // closed and the next openStore reopens it.
            p.store = null;

            store.closeRecordStore();
        }
    }
    /**
     * Caller must hold lock. Removing first keeps each entry at most once in openStores.
     */
    private static void moveToFront(StoreEntry entry) throws RecordStoreNotOpenException, RecordStoreException {
        openStores.removeElement(entry);
        touchOpened(entry);
    }

    /**
     * Adds the specified byte array to the record store
     * as a new record and assigned a recordId.
     * @param data
     * @param offset
     * @param numBytes
     * @return recordId the recordId of the new record
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws RecordStoreException if a general record store exception occurs
     * @throws RecordStoreFullException if the operation cannot be accomplished
     * because the record store is full
     */
    public final static int addRecord(RecordStoreHandle handle, byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        // The handle lock is held across the whole call, serializing operations on this handle and
        // making closeAll wait for it.
        handle.lock();
        try {
            RecordStore store = openStore(handle);
            return store.addRecord(data, offset, numBytes);
        } finally {
            handle.unlock();
        }
    }

    /**
     * Deletes the record from the record store.
     * @param recordId the ID of the record to delete
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws InvalidRecordIDException if the record ID is invalid
     * @throws RecordStoreException if a general record store exception occurs
     */
    public final static void deleteRecord(RecordStoreHandle handle, int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        handle.lock();
        try {
            RecordStore store = openStore(handle);
            store.deleteRecord(recordId);
        } finally {
            handle.unlock();
        }
    }

    /**
     * Closes the given record store.
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws RecordStoreException if a record store-related exception occurred
     */
    public final static void closeStore(RecordStoreHandle handle) throws RecordStoreNotOpenException, RecordStoreException {

        // Handle lock before controller lock, the same order used in every other method.
        handle.lock();
        lock.acquire();
        try {
            StoreEntry entry = null;
            int size = allStores.size();
            int i = 0;
            for (; i < size; ++i) {
                entry = (StoreEntry) allStores.elementAt(i);
                if (entry.handle == handle) {
                    // Only the last close releases the entry. Example: opened twice, the first
                    // closeStore leaves refCount 1 and the store stays shared.
                    --entry.refCount;
                    if (entry.refCount <= 0) {
                        // Once removed, the handle is dead: calls through it throw
                        // RecordStoreNotOpenException, and the next open by this name creates a
                        // new handle.
                        allStores.removeElementAt(i);
                        // An evicted entry has no open store and is not in openStores, so there is
                        // nothing to close.
                        if (entry.store != null) {
                            openStores.removeElement(entry);
                            entry.store.closeRecordStore();
                        }
                    }
                    break;
                }
            }
            if (i == size) {
                throw new RecordStoreNotOpenException("RecordStore \"" + handle.name + "\" is not currently open.");
            }
        } finally {
            lock.release();
            handle.unlock();
        }
    }

    /**
     * Returns the number of records currently in the record store.
     * @return number of records
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws RecordStoreException if a general record store exception occurs
     */
    public final static int getNumRecords(RecordStoreHandle handle) throws RecordStoreNotOpenException, RecordStoreException {
        handle.lock();
        try {
            return openStore(handle).getNumRecords();
        } finally {
            handle.unlock();
        }
    }

    /**
     * Returns the amount of remaining record space in bytes.
     *
     * @return amount of space available in the record store in bytes
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws RecordStoreException if a general record store exception occurs
     */
    public final static int getSizeAvailable(RecordStoreHandle handle) throws RecordStoreNotOpenException, RecordStoreException {
        handle.lock();
        try {
            return openStore(handle).getSizeAvailable();
        } finally {
            handle.unlock();
        }
    }

    /**
     * Returns the size (the number of bytes) of the
     * application data available in the specified
     * record.
     *
     * @param recordId the ID of the record within the record
     * store from which data will be read
     * @return the size of the application data available in
     * the specified record
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws InvalidRecordIDException if the record ID is invalid
     * @throws RecordStoreException if a general record store exception occurs
     */
    public final static int getRecordSize(RecordStoreHandle handle, int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        handle.lock();
        try {
            return openStore(handle).getRecordSize(recordId);
        } finally {
            handle.unlock();
        }
    }

    /**
     * Copies the data stored in the given record into buffer, starting at offset.
     *
     * <p><b>The returned amount of data may be less than the record's size,
     * if buffer.length is insufficient.</b>
     * The calling Thread is responsible for checking whether the returned amount
     * is sufficient.</p>
     *
     * @param recordId the ID of the record to use in this operation
     * @param buffer The destination array
     * @param offset The offset where to start writing the received data
     * @return the number of bytes actually read
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws InvalidRecordIDException if the record ID is invalid
     * @throws RecordStoreException if a general record store exception occurs
     */
    public final static int readRecord(RecordStoreHandle handle, int recordId, byte[] buffer, int offset) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {

        // getRecord takes and releases the handle lock itself; the copy below runs without it.
        byte[] result = getRecord(handle, recordId);
        if (result == null) {
            // a record with no data, such as an emptied id table
            return 0;
        }

        // Copies at most the room left after offset. Example: a 30-byte record into a 100-byte
        // buffer at offset 90 copies 10 bytes and returns 10. offset must not exceed
        // buffer.length, or n is negative and arraycopy throws.
        int n = Math.min(buffer.length - offset, result.length);
        System.arraycopy(result, 0, buffer, offset, n);

        return n;
    }

    /**
     * Returns a copy of the data stored in the given record.
     *
     * @param recordId the ID of the record to use in this operation
     * @return a copy of the data in the given record
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws InvalidRecordIDException if the record ID is invalid
     * @throws RecordStoreException if a general record store exception occurs
     */
    public final static byte[] getRecord(RecordStoreHandle handle, int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {

        handle.lock();
        try {
            return openStore(handle).getRecord(recordId);
        } finally {
            handle.unlock();
        }
    }

    /**
     * Sets the data in the given record to the supplied data.
     *
     * @param recordId the ID of the record to use in this operation
     * @param newData the new data with which the record will be
     * updated
     * @param offset the offset into the byte array value
     * @param numBytes the number of bytes in the byte array value
     * @throws RecordStoreNotOpenException if the record store is not open
     * @throws InvalidRecordIDException if the record ID is invalid
     * @throws RecordStoreException if a general record store exception occurs
     * @throws RecordStoreFullException if the operation cannot be accomplished
     * because the record store is full
     */
    public final static void setRecord(RecordStoreHandle handle, int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
        handle.lock();
        try {
            openStore(handle).setRecord(recordId, newData, offset, numBytes);
        } finally {
            handle.unlock();
        }
    }

    /**
     * Returns an enumeration for traversing a set of records in
     * the record store in an optionally-specified order.
     *
     * @param filter if not null, only records which match
     * are returned
     * @param comparator if not null, a comparator object used
     * to establish the order in which records are returned
     * @param keepUpdated if true, the enumerator will keep
     * its enumeration current with any changes in the records
     * of the record store.
     * @return an enumeration for traversing the records
     * of the record store
     * @throws RecordStoreNotOpenException if the record store is not open
     * @see RecordEnumeration
     */
    public final static RecordEnumeration enumerateRecords(RecordStoreHandle handle, RecordFilter filter,
            RecordComparator comparator, boolean keepUpdated)
            throws RecordStoreNotOpenException, RecordStoreException {

        handle.lock();
        try {
            RecordEnumeration result = openStore(handle).enumerateRecords(filter, comparator, keepUpdated);
            return new RecordEnumerationWrapper(result, handle);
        } finally {
            handle.unlock();
        }
    }

    /**
     * Opens and returns a handle to the named record store.
     * If the record store does not exist, it is created if and only if the
     * <code>createIfNecessary</code> parameter is true.
     *
     * @param recordStoreName the name of the record store
     * to be opened
     * @param createIfNecessary if true, the record store will
     * be created if necessary
     * @return the handle of the record store
     * @throws RecordStoreException if a record store-related exception occurred
     * @throws RecordStoreFullException if the operation cannot be accomplished
     * because the record store system storage is full
     * @throws RecordStoreNotFoundException if the record store could not be
     * found
     */
    public final static RecordStoreHandle openRecordStore(
            String recordStoreName, boolean createIfNecessary)
            throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        return openRecordStoreWith(recordStoreName, createIfNecessary, RecordStore.AUTHMODE_PRIVATE, true);
    }

    /**
     * Every open of a name returns the same handle while it stays registered and adds one
     * reference. An evicted entry is reopened with this call's createIfNecessary, authmode and
     * writable.
     */
    public final static RecordStoreHandle openRecordStoreWith(
            String recordStoreName, boolean createIfNecessary, int authmode, boolean writable)
            throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {

        StoreEntry entry = null;

        lock.acquire();
        try {
            checkNotShutdown(recordStoreName);
            // first find out whether the requested is already open
            int size = allStores.size();
            int i = 0;
            for (; i < size; ++i) {
                StoreEntry p = (StoreEntry) allStores.elementAt(i);
                if (p.handle.name.equals(recordStoreName)) {
                    if (p.store == null) {
                        // open it
                        entry = p;
                        p.store = RecordStore.openRecordStore(recordStoreName, createIfNecessary, authmode, writable);
                        touchOpened(p);
                    } else {
                        entry = p;
                        moveToFront(entry);
                    }
                    break;
                }
            }
            // No entry for this name: the store is opened before the entry is registered, so a
            // failing open leaves allStores unchanged.
            if (i == size) {
                entry = new StoreEntry();
                entry.store = RecordStore.openRecordStore(recordStoreName, createIfNecessary, authmode, writable);
                entry.handle = new RecordStoreHandle(recordStoreName);
                allStores.addElement(entry);
                touchOpened(entry);
            }
            entry.refCount++;
            return entry.handle;
        } finally {
            lock.release();
        }
    }

    /**
     * Deletes the named recordstore. If the record store is open
     * through this controller, a RecordStoreException is thrown.
     * @param recordStoreName one of the record stores returned by
     * <CODE>listRecordStores</CODE>
     * @throws RecordStoreException if a record store-related exception occurred
     * @throws RecordStoreNotFoundException if the record store could not be
     * found
     */
    public final static void deleteRecordStore(String recordStoreName)
            throws RecordStoreException, RecordStoreNotFoundException {

        lock.acquire();
        try {
            int size = allStores.size();
            for (int i = 0; i < size; ++i) {
                StoreEntry p = (StoreEntry) allStores.elementAt(i);
                // Any registered entry blocks deletion, including one whose store is currently
                // closed by eviction.
                if (p.handle.name.equals(recordStoreName)) {
                    throw new RecordStoreException("RecordStore \"" + recordStoreName + "\" is open. Cannot delete.");
                }
            }
            RecordStore.deleteRecordStore(recordStoreName);
        } finally {
            lock.release();
        }
    }

    private static void checkNotShutdown(String name) throws RecordStoreException {
        if (shutdown) {
            throw new RecordStoreException("All RecordStores have been closed for exiting. (" + name + ')');
        }
    }

    /**
     * Closes every store and shuts the controller down, in three phases: snapshot the
     * open entries and set shutdown; take each snapshotted handle's lock to wait for running
     * operations; then close and forget everything.
     */
    public final static void closeAll() {
        StoreEntry[] list = null;
        lock.acquire();
        try {
            // need to clone the entries so that we can use locks
            int size = openStores.size();
            list = new StoreEntry[size];
            for (int i = 0; i < size; ++i) {
                list[i] = (StoreEntry) openStores.elementAt(i);
            }
            // Set before releasing the lock, so no store can be opened between the snapshot and
            // the closing below.
            shutdown = true;
        } finally {
            lock.release();
        }

        // must not call methods of StoreEntry.handle while holding lock

        // lock each RecordStore to ensure that it is not currently being used. 
        for (int i = 0; i < list.length; ++i) {
            StoreEntry p = list[i];
            // Taken without the controller lock held, keeping the handle-before-controller order.
            p.handle.lock();
        }

        lock.acquire();
        try {
            // Reads the live list rather than the snapshot; with shutdown set, it can only have
            // shrunk since the snapshot.
            int size = openStores.size();
            for (int i = 0; i < size; ++i) {
                StoreEntry p = (StoreEntry) openStores.elementAt(i);
                try {
                    // A failing close is logged and the remaining stores are still closed.
                    p.store.closeRecordStore();
                } catch (RecordStoreException ex) {
                    Log.error("Could not close RecordStore: " + p.handle.name, ex);
                }
            }
            openStores.removeAllElements();
            allStores.removeAllElements();
            shutdown = true;
        } finally {
            lock.release();
            // unlock handles in reverse order
            for (int i = list.length - 1; i >= 0; --i) {
                StoreEntry p = list[i];
                p.handle.unlock();
            }
        }
    }

    /**
     * Closes everything first, since deleting a record store fails while it is open. A failed
     * delete is logged and the remaining stores are still deleted.
     */
    public final static void deleteAll() {
        closeAll();
        String[] array = RecordStore.listRecordStores();
        for (int i = 0; array != null && i < array.length; ++i) {
            try {
                RecordStore.deleteRecordStore(array[i]);
            } catch (RecordStoreException ex) {
                Log.error("Could not delete RecordStore: " + array[i], ex);
            }
        }
        lock.acquire();
        shutdown = false;
        lock.release();
    }
}
