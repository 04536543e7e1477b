package unnamed;

import javax.microedition.rms.RecordStore;

public final class StoreEntry {

    // this is basically a resource-allocation monitor structure (as in OS-design)
    public RecordStoreHandle handle;
    /**
     * Null while closed to stay within the open limit; reopened on demand.
     */
    public RecordStore store;

    // the number of times the RecordStore has been opened per StoreEntry.handle
    public int refCount;

    StoreEntry() {
        handle = null;
        store = null;
        refCount = 0;
    }
}
