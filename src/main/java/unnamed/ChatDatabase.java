package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *
 *@brief Keeps the chats in a record store and caches them in memory.
 *
 */
public final class ChatDatabase{
    /**
     * The records cache mirrors the store, newest chats first. storeLock guards both the store and
     * the cache. lastId is the highest id seen so far, and each new chat gets lastId + 1.
     */
    private String              name                      = null;
    private volatile ByteRecordDatabase  store               = null;
    public boolean              autoCommit                = true;

    private Lock                  storeLock                  = null;
    private Vector                records                   = new Vector(5);
    private int                 accountId                 = 1;
    private long                lastId                    = 0L;
    private MessengerBaseApp            context                   = null;

    public ChatDatabase(String name, MessengerBaseApp context){
        this.name = name;
        this.storeLock = new Lock(new StringBuffer().append("IMChatDatabase(").append(name).append(").m_storeSem").toString());
        this.context = context;
    }

    public final void open() throws RecordStoreException, IOException{
        // delete() and commit() acquire storeLock again while this call already holds it.
        this.storeLock.acquire();
        try{
            // Opening twice is harmless: an already open store is kept as it is.
            if( null != this.store){
                return;
            }

            try{
                this.store = new ByteRecordDatabase(this.name, 8, 30, (byte)1, (byte)1);
            }catch (Exception ex) {
                Log.error(new StringBuffer().append("failed to open: ").append(this.name).toString(), ex);
                // A failed open is only logged here; the branch below recreates the store.
                this.store = null;
            }
            
            // recreate the store if it could not be opened or has another version
            if( null == this.store) {
                // Drops whatever is stored under this name so the constructor starts empty. A
                // second failure propagates to the caller.
                delete();
                this.store = new ByteRecordDatabase(this.name, 8, 30, (byte)1, (byte)1);
            }else if( this.store.version != 1){
                delete();
                this.store = new ByteRecordDatabase(this.name, 8, 30, (byte)1, (byte)1);
            }
        }finally{
            this.storeLock.release();
        }
    }

    /**
     *  Open the database, logging any failure.
     */
    private void ensureOpen(){
        // Errors are only logged, so store can still be null when this returns.
        try{
            open();
        }catch(RecordStoreException ex){
            Log.exception(ex);
        }catch(IOException ex){
            Log.exception(ex);
        }
    }

    /**
     *  Opens the database and resets the store's cursor.
     */
    public final void rewind(){
        try{
            open();
        }catch(RecordStoreException ex){
            Log.exception(ex);
            return;
        }catch(IOException ex){
            Log.exception(ex);
            return;
        }
        // The store's cursor goes back to the start. Nothing is written here.
        this.store.rewind();
    }


    /**
     *  Close the database.
     */
    public final void close(){
        this.storeLock.acquire();
        try{
            if( null == this.store){
                Log.info(new StringBuffer().append(this.name).append("cannot be closed because it is not open").toString());
                return;
            }
            // Pending changes are written before the store is closed.
            commit();
            this.store.close( true);
            this.store = null;
        }finally{
            this.storeLock.release();
        }
    }

    /**
     *  Commit any changes to the store.
     */
    public final void commit(){
        this.storeLock.acquire();
        try{
            // Committing while closed reopens the store first. close() only calls this while the
            // store is open, so close() never reopens it.
            ensureOpen();
            if( this.store != null){
                try{
                    this.store.flush();
                    return;
                }catch(NullPointerException ex){
                    Log.info(new StringBuffer().append(this.name).append(" is not open for commiting!").toString());
                }
            }else{
                Log.info(new StringBuffer().append(this.name).append(" is not open for commiting!").toString());
            }
            return;
        }finally{
            this.storeLock.release();
        }
    }

    /**
     *  Closes the store and deletes it.
     */
    public final void delete(){
        Log.info(new StringBuffer().append("Cleaning ").append(this.name).append(" ...").toString());
        this.storeLock.acquire();
        try{
            if( this.store != null){
                this.store.close(false);
            }
            this.store = null;
            try{
                // Deleting a store that does not exist is logged and otherwise ignored.
                RecordStoreHandle.delete(this.name);
            }catch(RecordStoreNotFoundException ex){
                Log.info(new StringBuffer().append(this.name).append(" database does not exist. Skipped deleting.").toString());
            }catch(RecordStoreException ex){
                Log.exception(ex);
            }
        }finally{
            this.storeLock.release();
        }
    }

    public final void writeRecord(ChatThread thread)
        throws RecordStoreException{
        ensureOpen();
        this.storeLock.acquire();
        try{
            if( this.store == null)
                throw new RecordStoreException(new StringBuffer().append(this.name).append(" is not open").toString());
            byte data[] = thread.toBytes();
            // An existing record with this thread id is overwritten in place; otherwise a new one
            // is appended. The id is then written as the lookup field that deleteRecord searches
            // on.
            if( this.store.findFirst((byte)0, (byte)8, thread.id))
                this.store.updateRecord(data, 0, data.length);
            else
                this.store.addRecord(data, 0, data.length);
            this.store.setLongField((byte)0, thread.id);
            // With autoCommit off, the caller must call commit() for the change to be written.
            if( this.autoCommit)
                commit();
        }finally{
            this.storeLock.release();
        }
    }

    public final ChatThread readRecord(){
        ensureOpen();
        this.storeLock.acquire();
        try{
            // Reads the record at the store's cursor; null means there is none.
            byte data[] = this.store.readRecord();
            if( data != null) return new ChatThread(data);
            return null;
        }catch(IOException ex){
            Log.exception(ex);
        }finally{
            this.storeLock.release();
        }
        // Reached only after an IOException, which has already been logged.
        return null;
    }

    public final int recordCount(){
        ensureOpen();
        this.storeLock.acquire();
        try{
            if( this.store == null)
                return 0;
            return this.store.countRecords();
        }finally{
            this.storeLock.release();
        }
    }

    /** load all records in database */
    private void loadRecords(){
        ensureOpen();
        this.storeLock.acquire();
        try{
            this.records.removeAllElements();
            if( this.store == null) return;
            this.store.rewind();
            // Steps the cursor through the records, reading each one where the cursor stops. The
            // store holds the chats oldest first, so each one goes before those read earlier.
            while(this.store.findNext((byte)0, (byte)0, 0L)){
                ChatThread im;
                if( (im = this.readRecord()) != null){
                    this.records.insertElementAt(im, 0);
                    if( im.id > this.lastId) this.lastId = im.id;
                }
            }
        }finally{
            this.storeLock.release();
        }
    }

    /**
     * Deletes a record by its ID.
     */
    private void deleteRecord(long threadId){
        ensureOpen();
        this.storeLock.acquire();
        try{
            if( this.store == null) return;
            if( this.store.findFirst((byte)0, (byte)8, threadId))
                this.store.deleteCurrent();
            if( this.autoCommit) commit();
        }finally{
            this.storeLock.release();
        }
    }

    /**
     * Drops the chats held in memory, so that the next use reads them from the store again.
     */
    public final void reset(){
        this.storeLock.acquire();
        try{
            this.records.removeAllElements();
        }finally{
            this.storeLock.release();
        }
    }

    /**
     * Reload the database if the cache is empty.
     */
    private void loadIfEmpty(){
        this.storeLock.acquire();
        try{
            if( this.records.size() == 0)
                loadRecords();
        }finally{
            this.storeLock.release();
        }
    }

    /**
     *  Create a new empty record.
     */
    public final ChatThread newThread(){
        return new ChatThread();
    }
   
    /**
     *  Retrieve a record of the current account by its name.
     */
    public final ChatThread findByName(String name){
        // A null or empty name returns null without loading anything.
        if(name == null || name.length() < 1)
            return null;
        this.storeLock.acquire();
        try{
            loadIfEmpty();
            int sz = this.records.size();
            for(int i = 0; i < sz; i++){
                ChatThread im = (ChatThread)this.records.elementAt(i);
                // Only chats stamped with this database's accountId match; saveOrUpdate stamps
                // every chat it saves.
                if(im != null && im.name.equals(name) && im.accountId == this.accountId){
                   return im;
                }
            }            
            return null;
        }finally{
            this.storeLock.release();
        }
    }
    
    /**
     * Retrieve a record having the given alias as its only alias.
     * 
     */
    public final ChatThread findByAlias(String alias){
        if(alias == null || alias.length() < 1)
            return null;
        this.storeLock.acquire();
        try{
            loadIfEmpty();
            
            int sz = this.records.size();
            for(int i = 0; i < sz; i++){
                ChatThread im = (ChatThread)this.records.elementAt(i);
                // Chats with several aliases never match, even if one of them equals alias. The
                // comparison ignores case.
                if (null != im && im.aliasCount() == 1){
                    if (im.aliases()[0].equalsIgnoreCase(alias))
                        return im;
                }
            }            
            return null;
        }finally{
            this.storeLock.release();
        }
    }

    /**
     * An id of 0, or an id that is not in the cache, is treated as a new chat and gets a fresh id.
     * For example, with lastId 7 and im.id 42 not cached, im.id becomes 8 and the chat goes to
     * index 0. Write failures are only logged; the cache is changed either way.
     */
    public final void saveOrUpdate(ChatThread im){
        if(im == null)
            return;
        boolean changed = false;
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            
            im.accountId = this.accountId;
            long threadId;
            if((threadId = im.id) != 0){
    
                int i, size = this.records.size();
                for(i = 0; i < size; i++){
                    ChatThread chatItem = (ChatThread)this.records.elementAt(i);
                    if(chatItem == null || chatItem.id != threadId)
                        continue;

                    // Replacing the entry keeps the chat at its current position.
                    this.records.setElementAt(im, i);
                    try{
                        this.writeRecord(im);
                    }catch(Exception ex){
                        Log.error("IMChatDatabase.saveOrUpdate - update exception = ", ex);
                    }
                    changed = true;
                    break;
                }
                if(!changed){
                    threadId = 0;
                }
            }
            if (threadId == 0){
                this.lastId ++;
                threadId = this.lastId; // generates a new thread ID
                im.id = threadId;
                this.records.insertElementAt(im, 0);
                try{
                    this.writeRecord(im);
                }catch(Exception ex){
                    Log.error("IMChatDatabase.saveOrUpdate - save exception = ", ex);
                }
                changed = true;
            }
        }finally{
            this.storeLock.release();
        }
        // Listeners are notified only after storeLock has been released.
        if(changed){
            this.notifyChanged();
        }
    }
   
    /**
     * Notify view objects of changes.
     */
    private void notifyChanged(){
        EventBus.post( 
            new AppEvent(16, this.context, null));
    }
   
    /**
     * Checks the aliases for the given name.
     * @param alias 
     */
    public final boolean hasAlias(String alias){
        if(alias == null || alias.length() < 1)
            return false;
        this.storeLock.acquire();
        try{
            loadIfEmpty();
            int size = this.records.size();
            for(int i = 0; i < size; i++){
                ChatThread chatItem = (ChatThread)this.records.elementAt(i);
                String as[] = chatItem.aliases();
                for(int j = 0; j < as.length; j++){
                    if(as[j].equalsIgnoreCase(alias))
                        return true;
                }                
            }
            return false;
        }finally{
            this.storeLock.release();
        }        
    }   
    
    /**
     * Remove a chat by thread ID.
     * 
     * @param threadId 
     */
    public final void removeById(long threadId){        
        this.storeLock.acquire();
        try{
            int index;
            if((index = this.indexOfId(threadId)) < 0)
                return;
            this.removeAt(index);
        }finally{
            this.storeLock.release();
        }
    }    
    
    /**
     * Remove the chat at the given index together with its related data.
     * 
     * @param index 
     */
    private void removeAt(int index){
        if(index < 0 || index >= this.records.size())
            return;
        ChatThread item = (ChatThread)this.records.elementAt(index);
        if(item == null)
            return;   
        
        //remove chat from database.
        this.deleteRecord(item.id);
        
        //delete chat from records
        this.records.removeElementAt(index);
        
        //remove the messages of this chat
        this.removeRelated(item.id);     

        //remove contacts that only this chat used.
        this.removeStaleEntries(item);
        
        //notify event bus.
        this.notifyChanged();
    }    
    
    /**
     * Retrieve a chat having a given thread ID.
     * 
     * @param threadId
     * @return The corresponding chat having the given thread ID.
     */
    public final ChatThread getById(long threadId){
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            ChatThread value = null;
            int index;
            if((index = this.indexOfId(threadId)) >= 0)
                value = (ChatThread)this.records.elementAt(index);
            return value;
        }finally{
            this.storeLock.release();
        }
    }
    
    /**
     * Retrieve the cell index of a chat identified by a thread ID.
     * 
     * @param threadId
     * @return The index, or -1 if there is none.
     */
    public final int indexOfId(long threadId){
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            int sz = this.records.size();
            for(int i = 0; i < sz; i++){
                ChatThread im = (ChatThread)this.records.elementAt(i);
                if(im.id == threadId)
                    return i;
            }            
            return -1;
        }finally{
            this.storeLock.release();
        }
    }
    
    /**
     * Empty the chat database.
     */
    public final void clear(){
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            if(this.records.size() > 0){
                while(this.records.size() > 0)
                    this.removeAt(0);
                // This sends one more notification on top of those from each removeAt.
                this.notifyChanged();
            }
        }finally{
            this.storeLock.release();
        }        
    }
    
    /**
     * Deletes the messages that belong to the given chat.
     * 
     * @param threadId 
     */
    private void removeRelated(long threadId){
        Vector targets;
        // A null id list means the chat has no messages to delete.
        if((targets = this.context.getMessageStore().listChildIds(threadId)) == null)
            return;
        for(int i = 0; i < targets.size(); i++)
            this.context.getMessageStore().deleteFromInbox(((Long)targets.elementAt(i)).longValue(), false);
        // save() runs once, after all of the deletions.
        this.context.getMessageStore().commit();        
    }    
    
    /**
     * Removes the contacts of the given chat that no other chat uses.
     * @param item
     */
    private void removeStaleEntries(ChatThread item){
        if(item == null)
            return;
        
        String[] aliases = item.aliases();
        final int ccount = aliases.length;
    
        Vector autoRemoveList = new Vector(1);
        
        //Collect the contacts of this chat that may be removed.
        for(int i = 0; i < ccount; i++){
            ContactEntry target;
            if((target = this.context.getContactList().find(aliases[i])) != null){
                if(target.friend || target.blocked) //skip buddies and blocked contacts
                    continue;
                autoRemoveList.addElement(target);
            }
        }

        int removeCount;
        if((removeCount = autoRemoveList.size()) < 1)
            return;

        ChatThread cm = null;
        String[] nicks = null;
        int chatSize = this.records.size();
        
        //keep the contacts that other chats still use
        for(int i = 0; i < chatSize; i++){
            cm = (ChatThread)this.records.elementAt(i);
            //skip empty cells and the removed chat
            if (cm == null || cm.id == item.id) 
                continue;
            
            nicks = cm.aliases();            
            int nickCount = nicks.length;
            for(int j = 0; j < nickCount; j++){
                for(int k = 0; k < removeCount; k++){
                    if(nicks[j].equalsIgnoreCase(((ContactEntry)autoRemoveList.elementAt(k)).getUsername())){
                        // k-- keeps the scan on the candidate that just moved into slot k. For
                        // example, [a,b,c] with a match at k=1 becomes [a,c], and c is checked
                        // next.
                        autoRemoveList.removeElementAt(k); //invalidate candidate
                        //update sizes
                        removeCount--;
                        k--;
                        // Once no candidates are left, all three loops stop early.
                        if(removeCount < 1)
                            break;
                    }
                }
                if(removeCount < 1)
                    break;
            }
            if(removeCount < 1)
                break;
        }
                
        //Iterate candidate list, and apply removal.
        // Only the candidates that survived the scan are removed; after the scan, removeCount
        // equals autoRemoveList.size().
        for(int i = 0; i < removeCount; i ++){
            this.context.getContactList().removeContact((ContactEntry)autoRemoveList.elementAt(i));
        }
    }  
    
    /**
     * Retrieve the size of the database.
     * 
     * @return The number of chats.
     */
    public final int size(){
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            return this.records == null? 0: this.records.size();
        }finally{
            this.storeLock.release();
        }
    }    

    /**
     * Retrieve a chat at the given index.
     * 
     * @param index
     * @return The chat, or null if the index is out of range.
     */
    public final ChatThread getAt(int index){
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            if (null == this.records || index < 0 || index >= this.records.size())
                return null;
            return (ChatThread)this.records.elementAt(index);
        }finally{
            this.storeLock.release();
        }
    } 

    /**
     * Sums the counts of the messages with flag 1 over all chats.
     * @return The total, or 0 if the message store cannot be opened.
     */
    public final int countUnread(){
        this.storeLock.acquire();
        try{
            this.loadIfEmpty();
            final MessageStore mdb = this.context.getMessageStore();
            try{
                mdb.open();
            }catch(Exception ex){
                Log.exception(ex);
                return 0;
            }
            int unreadCount = 0;
            int size = this.records.size();
            for(int i = 0; i < size; i++){
                long threadId = ((ChatThread)this.records.elementAt(i)).id;
                // Adds the count for each cached chat's id.
                unreadCount += mdb.countByFlags((short) 1, false, threadId, 0);
            }
            return unreadCount;
        }finally{
            this.storeLock.release();
        }
    }
    
}
