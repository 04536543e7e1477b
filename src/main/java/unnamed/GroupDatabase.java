/*
 * Keeps contact groups in memory, keyed by display name in a Hashtable and ordered in a Vector
 * sorted case-insensitively by name, and mirrors them to an optional GroupStore. The in-memory
 * lists load lazily from the store the first time an accessor finds the map empty. Writes reach
 * the store as they happen, but flush commits them, and so do put and remove when autoFlush is
 * set. A sync pass calls markAllStale, puts every group that is still current, then calls
 * removeStale, which deletes the rest and commits. One Lock guards all shared state, and methods
 * acquire it again while already holding it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GroupDatabase 
{
    
    /** Name to use for default group */
    private String m_defaultGroupName = "";
    
    /**
     * Keyed by each group's displayName; the same objects also sit in m_groupOrder, and put,
     * remove and loadIfEmpty keep the two in step.
     */
    private Hashtable m_groupsByName = new Hashtable();
    /**
     * Kept in order by insertSorted; getByIndex and elements read groups in this order.
     */
    private Vector m_groupOrder = new Vector(5);
    
    /**
     * Guards both collections and the store calls; put calls loadIfEmpty and insertSorted, which
     * acquire it again, so acquisitions nest within one thread.
     */
    private Lock m_lock = new Lock("GroupDatabase.m_groupListLock");
    
    /**
     * Null when the database was built with useStore false; every store call is then skipped and
     * the groups live only in memory.
     */
    private GroupStore m_recordStore = null;
    
    /**
     * When true, put and remove commit after each save or delete; markAllStale clears it, and
     * removeStale and enableAutoSave set it.
     */
    public boolean autoFlush = false;

    public GroupDatabase(String storagename,boolean useStore, String defaultGroupName) 
    {

        // The store is opened before the default name is settled; openStorage only logs an open
        // failure, so that failure does not stop construction.
        if(useStore){
            this.m_recordStore = new GroupStore(storagename,false);
            openStorage();
        }        
        // A null or empty name falls back to LocalStrings entry 1047.
        if(defaultGroupName == null || defaultGroupName.length() < 1){
            defaultGroupName = LocalStrings.getString(1047);
        }
        this.m_defaultGroupName = defaultGroupName;
        
    }
    /**
     * flush, put and loadIfEmpty call this again before they use the store; any exception is
     * logged and swallowed, so callers go on to the store call either way.
     */
    private void openStorage()
    {
        if(this.m_recordStore != null){
            try{
                this.m_recordStore.open();
            }catch(Exception exp){
                Log.error("GroupDatabase.openDb exception = ",exp);
            }
        }
    }
    

    /** Close the recordstore */
    public final void close()
    {
        m_lock.acquire();
        try {
            if(m_recordStore != null){
                m_recordStore.close();
            }
        } finally {
            m_lock.release();
        }
    }

    /** Empty the grouplist of all values and clear the store */
    public final void clearAll()
    {
        // Clears memory and store under one lock; the map is left empty, so the next accessor runs
        // loadIfEmpty again and finds whatever the cleared store still reports.
        m_lock.acquire();
        try {
            this.m_groupsByName.clear();
            this.m_groupOrder.removeAllElements();
            
            if(this.m_recordStore != null){
                m_recordStore.clear();
            }
        } finally {
            m_lock.release();
        }
    }
    
    /** Commit all changes to the store (if autoflush is false this is the only
     * way to commit changes. */
    public final void flush()
    {
        // Does nothing without a store; otherwise it reopens the store and then commits.
        m_lock.acquire();
        try{
            if(this.m_recordStore != null){
                openStorage();
                m_recordStore.commit();
            }
        }finally{
            m_lock.release();
        }
    }

    /** Add a new group to the list after setting it to the default group id. */
    public final void add(ContactGroup gm)
    {
        // Groups with a null or empty name are ignored. The group gets the default group id
        // through setDisplayName before put, so put files it under the resulting displayName and
        // replaces any other group held there.
        if(gm != null && gm.name != null && gm.name.length() >= 1){
            m_lock.acquire();
            try {
                gm.setDisplayName(getDefaultGroupId());
                put(gm);
            } finally {
                m_lock.release();
            }
        }
    }
    
    /** Get the default group id */
    public final String getDefaultGroupId()
    {
        return "SpecialDefaultGroupId";
    }

    public final void put(ContactGroup gm)
    {
        if(gm != null && gm.name != null && gm.name.length() >= 1){
            
            m_lock.acquire();
            try {
                // Loading first stops a later lazy load from replacing this group: once the map is
                // non-empty, loadIfEmpty no longer loads.
                loadIfEmpty();

                //Clear the stale mark so removeStale() keeps it.
                //(before we save it to the store!)
                gm.stale = false;
                
                // Another group held under this display name is replaced: removed with its record.
                final ContactGroup held = (ContactGroup)this.m_groupsByName.get(gm.displayName);
                // The held != gm test lets a re-put of the same object skip removal; remove also
                // deletes held's record and commits when autoFlush is on.
                if(held != null && held != gm){
                    remove(held);
                }

                // Hashtable.contains tests values, so this branch runs for a group that is already
                // mapped (re-keyed and re-sorted, since its name may have changed) or one not yet
                // ordered (a new group). A group that is ordered but not mapped is left as it is.
                // removeElement before insertSorted keeps a single copy in the order.
                if(this.m_groupsByName.contains(gm) || !m_groupOrder.contains(gm)){
                    this.m_groupsByName.put(gm.displayName, gm);
                    this.m_groupOrder.removeElement(gm);
                    insertSorted(gm);
                }
                
                // Only dirty groups reach the store; a clean group changes memory alone. Save
                // errors are logged, not thrown, so the in-memory update above stands even when
                // the store rejects the save.
                if(gm.dirty){
                    //If the record store is enabled then
                    //update the store!
                    if(this.m_recordStore != null){
                        //Ensure that the store is config'd and ready
                        openStorage();
                        try{
                            m_recordStore.save(gm);

                            if(this.autoFlush){
                                m_recordStore.commit();
                            }
                        }catch(Exception exp){
                            Log.error("GroupDatabase.groupListPut exception = ",exp);
                        }
                    }
                }
            } finally {
                m_lock.release();
            }
        }
    }
    
    /**
     * Linear insert: value goes before the first entry whose lowercased name compares greater, or
     * before the first entry whose displayName is specialOfflineGroupingGroupId, whichever comes
     * first, so that group stays behind groups inserted after it. Example: with [alpha, Delta],
     * inserting charlie stops at Delta because "charlie" < "delta", giving [alpha, charlie,
     * Delta]. An equal name goes after the existing one, and reaching the end appends.
     */
    private void insertSorted(ContactGroup value)
    {

        final String lowerGroupName = value.name.toLowerCase();
        m_lock.acquire();
        try {
            this.loadIfEmpty();
            
            ContactGroup handled = null;
            final int max = m_groupOrder.size();
            for(int iter=0;iter<max;iter++)
            {
                ContactGroup gm = (ContactGroup)m_groupOrder.elementAt(iter);
                if(lowerGroupName.compareTo(gm.name.toLowerCase()) < 0 || gm.displayName.equals("specialOfflineGroupingGroupId")) {
                    m_groupOrder.insertElementAt(value, iter);
                    handled = value;
                    break;
                }
            }
            
            if(handled == null){
                m_groupOrder.addElement(value);
            }
        } finally {
            m_lock.release();
        }
    
    }
    /** Return the entry at index, or null if it can't be found */
    public final ContactGroup getByIndex(int index)
    {
        m_lock.acquire();
        try {
            this.loadIfEmpty();
            
            // A negative or too-large index returns null instead of throwing.
            if(m_groupOrder.isEmpty() || index <= -1 || index >= m_groupOrder.size()){
                return null;
            }else{
                return (ContactGroup)this.m_groupOrder.elementAt(index);
            }
        } finally {
            m_lock.release();
        }
    }
    
    /** Load the groups from storage if none are loaded yet */
    public final void load()
    {
        loadIfEmpty();
    }
    
    private void loadIfEmpty()
    {
        m_lock.acquire();
        try {
            // Only an empty map triggers loading, so after every group has been removed the next
            // access reads the store again. Records that load as null are skipped.
            if(this.m_groupsByName.isEmpty() && m_recordStore != null){
                m_groupsByName.clear();
                m_groupOrder.removeAllElements();
                
                openStorage();
                final IntArray ids = m_recordStore.getRecordIds();
                ContactGroup gm = null;
                if(ids != null){
                    final int max = ids.size;
                    for(int iter=0;iter<max;iter++)
                    {
                        if((gm = this.m_recordStore.load(ids.get(iter))) != null){
                            // The group is mapped before it is sorted, so the nested loadIfEmpty
                            // inside insertSorted sees a non-empty map and does not restart the
                            // load.
                            this.m_groupsByName.put(gm.displayName, gm);
                            insertSorted(gm);
                        }
                    }
                }
            }
        } finally {
            m_lock.release();
        }
    }
    
    /** Remove the username from each entry in the group list */
    public final void removeFromAll(String username)
    {
        // A null or empty username does nothing.
        if(username != null && username.length() >= 1){
            // Edits each group in memory only; nothing here saves the groups, so the change
            // reaches the store only if they are put again.
            m_lock.acquire();
            try {
                this.loadIfEmpty();
                
                Enumeration iter = this.m_groupsByName.elements();
                ContactGroup gm = null;
                while(iter.hasMoreElements()){
                    if((gm = (ContactGroup)iter.nextElement()) != null){
                        gm.removeEntry(username);
                    }
                }
            } finally {
                m_lock.release();
            }
        }
    }
    
    /** Return the size of the store (causes a load!) */
    public final int size()
    {
        m_lock.acquire();
        try {
            this.loadIfEmpty();
            // Counts the map, not the ordered list.
            return this.m_groupsByName.size();
        } finally {
            m_lock.release();
        }
    }
    
    public final ContactGroup getOrCreate(String displayName)
    {
        m_lock.acquire();
        try {
            this.loadIfEmpty();
            
            ContactGroup gm = (ContactGroup)this.m_groupsByName.get(displayName);
            
            // Only the default id is created on demand, using the name chosen in the constructor;
            // any other unknown display name returns null. add runs inside this lock and acquires
            // it again.
            if(gm == null && displayName.equals(getDefaultGroupId())){
                gm = new ContactGroup(getDefaultGroupId(),m_defaultGroupName,(byte)0,false);
                this.add(gm);
            }
            
            return gm;
        } finally {
            m_lock.release();
        }
    }
    
    /** Return a new, empty group */
    public final ContactGroup newGroup()
    {
        return new ContactGroup();
    }
    
    public final ContactGroup findByName(String groupName)
    {
        // Looks up by display name, the map's key, without the lock and without loadIfEmpty, so it
        // returns null for every group until something else has loaded the map.
        return (ContactGroup)m_groupsByName.get(groupName);
    }
    
    public final void save(ContactGroup group)
    {
        this.put(group);
    }
    
    /**
     * Removes the group from both collections and deletes its record. The commit follows only when
     * autoFlush is on, so during a sync the delete waits for the flush in removeStale.
     */
    public final void remove(ContactGroup gm)
    {
        m_lock.acquire();
        try {
            this.m_groupsByName.remove(gm.displayName);
            this.m_groupOrder.removeElement(gm);

            if(this.m_recordStore != null){
                m_recordStore.delete(gm);
                if(this.autoFlush){
                    m_recordStore.commit();
                }
            }
        } finally {
            m_lock.release();
        }
    }
    
    /** Return a list of all the groups sorted alphabetically */
    public final Enumeration elements()
    {
        m_lock.acquire();
        try {
            this.loadIfEmpty();
            
            if(m_groupOrder.size() > 0){
                // The enumeration indexes into the live m_groupOrder and locks per call, not
                // between hasMoreElements and nextElement, so groups inserted or removed while
                // iterating shift which entries it yields.
                return new Enumeration() 
                {
                    
                    private int iter = 0;

                    public boolean hasMoreElements() 
                    {
                        m_lock.acquire();
                        try {
                            return iter < m_groupOrder.size();
                        } finally {
                            m_lock.release();
                        }
                    }
                    
                    public Object nextElement() 
                    {
                        m_lock.acquire();
                        try {
                            return m_groupOrder.elementAt(iter++);
                        } finally {
                            m_lock.release();
                        }
                    }
                };
            }else{
                // An empty order falls back to the map's own enumeration.
                return this.m_groupsByName.elements();
            }
        } finally {
            m_lock.release();
        }
    }
    
    /** Mark all groups as stale and turn off auto flushing */
    public final void markAllStale()
    {
        m_lock.acquire();
        try {
            loadIfEmpty();
            
            ContactGroup gm = null;
            Enumeration iter = this.m_groupsByName.elements();
            while(iter.hasMoreElements()){
                gm = (ContactGroup)iter.nextElement();
                if(gm != null){
                    gm.stale = true;
                }
            }
            
            // Turns off per-write commits, so removeStale commits the saves and deletes of the
            // sync pass together.
            this.autoFlush = false;
        } finally {
            m_lock.release();
        }
    }
    /** Remove stale groups and commit to the store */
    public final void removeStale()
    {
        // Unlike most methods this does not call loadIfEmpty; with nothing loaded, no group is
        // stale and only the flush happens.
        m_lock.acquire();
        try {
            //Find any groups which haven't been put since the last time
            //'markAllStale()' was called then delete those records from storage.
            Vector toRemove = new Vector(5);
            ContactGroup gm = null;
            // Stale groups are collected first and removed afterwards, because remove changes
            // m_groupsByName while this enumeration walks it.
            Enumeration iter = m_groupsByName.elements();
            while(iter.hasMoreElements()){
                gm = (ContactGroup)iter.nextElement();
                if(gm != null && gm.stale){
                    toRemove.addElement(gm);
                }
            }
            
            //Now remove the groups which haven't been touched...
            for(int jj=0;jj<toRemove.size();jj++)
            {
                gm =(ContactGroup)toRemove.elementAt(jj);
                remove(gm);
            }
            
            // Restores per-write commits, then commits the removals and any saves made since
            // markAllStale.
            this.autoFlush = true;
            this.flush();
        } finally {
            m_lock.release();
        }
    }
    
    /** enable autosave and flush the store */
    public final void enableAutoSave()
    {
        m_lock.acquire();
        try {
            this.autoFlush = true;
            this.flush();
        } finally {
            m_lock.release();
        }
    }
    
    
    
}
