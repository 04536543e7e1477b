/*
 * Persists messages in two record databases, slot 0 for the inbox and slot 1 for the outbox. Each
 * record is a serialized message plus fixed fields at byte offsets: id at 0, thread id at 8,
 * lastUpdate at 16, sender hash at 24, three char ordering positions at 28, 30 and 32, flags at
 * 34, a thread-leader mark at 36 and a temp-push mark at 37. Every access takes that store's lock
 * and moves the store's shared cursor, so methods rewind or findFirst before reading fields.
 * writeRecord gives each new record the next epoch position at 28 and evicts the lowest one when
 * the store is over capacity, while deletes renumber the positions to close the gap. Reads go
 * through an LRU cache of deserialized messages.
 */
package unnamed;

import com.mfluent.common.im.MessageDAO;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Message storage backed by two record stores: an inbox (0) and an outbox (1).
 */
public final class MessageStore implements MessageDAO {
	private String inboxName = null;
	private String outboxName = null;
	private MessengerBaseApp app = null;

    /**
     * An entry is null while its store is closed or failed to open, and most public methods return
     * early on null.
     */
    public ByteRecordDatabase[] stores = new ByteRecordDatabase[2];
    /**
     * One lock per store guards its cursor and highestEpoch; every scan below runs while holding
     * it.
     */
    public Lock[] locks = new Lock[2];

    private String[] storeNames = new String[2];

    /**
     * Holds up to 50 deserialized messages keyed by message id alone, shared by both stores.
     */
    private LruCache cache = new LruCache(50);

    public MessageStore(String baseName, MessengerBaseApp app) {
        inboxName = new StringBuffer().append(baseName).append("_inbox")
            .toString();
        outboxName = new StringBuffer().append(baseName).append(
                "_outbox").toString();

        storeNames[0] = inboxName;
        storeNames[1] = outboxName;

        locks[0] = new Lock(inboxName);
        locks[1] = new Lock(outboxName);

        this.app = app;
    }

    /**
     * Only indexes 0 and 1 do anything; the inbox gets auto-increment flag 1 and the outbox 0.
     */
    private void openStore(int index) throws RecordStoreException {
        if (index == 0 
				|| index == 1) {
        	boolean autoIncrement = index == 0;
	        locks[index].acquire();
			try {
				stores[index] = new ByteRecordDatabase(
		                storeNames[index], 38, 30,
		                (autoIncrement) ? (byte)1 : (byte)0, 200, (byte)3);
			}
			finally {
	            locks[index].release();
	        }
        }
    }

    /**
     * For each store not yet open, an open that fails or a store whose version is not 3 leads to
     * deleting it and opening it afresh, dropping its records. The second openStore is outside the
     * inner try, so its RecordStoreException reaches the caller.
     */
    public final void open() throws RecordStoreException, IOException {
        for (int i = 0; i < 2; i++) {
	        locks[i].acquire();
			try {
				if (stores[i] == null) {
			        try {
			            openStore(i);
			        } catch (Exception e) {
			            Log.error(new StringBuffer("failed to open: ").append(storeNames[i]).toString(), e);
                        stores[i] = null;
			        }
		            if (stores[i] == null) {
		            	// Failed to open!
		        		deleteStores(i);
		                openStore(i);
		            }
	                else if (stores[i].version != 3) {
	                	// Outdated layout: recreate the store
	            		deleteStores(i);
		                openStore(i);
	                }
		        }
	        }
			finally {
				// Resetting highestEpoch to 0 marks it unknown, so the next insertIndex rebuilds
				// it by scanning.
				if (stores[i] != null)
					stores[i].highestEpoch = (char)0;
	            locks[i].release();
	        }
        }
    }

    public final void deleteAllStores() {
        deleteStores(-1);
    }

    /**
     * where is -1 for both stores or a store index. The cache is cleared whole even when only one
     * store goes, and a record store that does not exist is logged and skipped.
     */
    public final void deleteStores(int where) {
        if (where == -1)
            Log.debug(new StringBuffer("Cleaning ").append(inboxName).append(" and ").append(outboxName).append(" ...").toString());
        else if (where == 0)
            Log.debug(new StringBuffer("Cleaning ").append(inboxName).append(" ...").toString());
        else if (where == 1)
            Log.debug(new StringBuffer("Cleaning ").append(outboxName).append(" ...").toString());

        cache.clear();

        for (int i = 0; i < 2; i++) {
			if (where == -1 || where == i) {        	
        		locks[i].acquire();
				try {
			        if (stores[i] != null) {
			            stores[i].close(false);
			            stores[i] = null;
			        }

	            	try {
			            RecordStoreHandle.delete(storeNames[i]);
			        } catch (RecordStoreNotFoundException e) {
			            Log.debug(new StringBuffer("DB name ").append(storeNames[i]).append(" does not exist. Skipped deleting.").toString());
			        } catch (RecordStoreException e) {
			            Log.logException(e);
			        }
	            }
				finally {
		            locks[i].release();
		        }
			}
        }
    }

    /**
     * Stores become null, so a later open() opens them again.
     */
    public final void close() {
        cache.clear();
        for (int i = 0; i < 2; i++) {
	        locks[i].acquire();
			try {
		        if (stores[i] != null) {
		            stores[i].close(true);
		            stores[i] = null;
		        }
	        }
			finally {
	            locks[i].release();
	        }
        }
    }

    /**
     * A closed store surfaces here as a NullPointerException from stores[i], which is only logged.
     */
    public final void commit() {        
        for (int i = 0; i < 2; i++) {        
	        locks[i].acquire();
			try {
				stores[i].flush();
	        }
	        catch (NullPointerException e) {
	            Log.debug(new StringBuffer("DB name ").append(storeNames[i]).append(" is not open for commiting!").toString());
	        }
			finally {
	            locks[i].release();
	        }
		}
    }

    /**
     * where picks the store; a closed store drops the message without error.
     */
    public final void putMessage(MessageDetails message, int where) throws RecordStoreException {
        if (message == null) {
            Log.debug("Null message cannot be put!");
            return;
        }

        locks[where].acquire();
		try {
			if (stores[where] == null)
				return;

			writeRecord(message, where);

			Long id = new Long(message.messageId);
	        // An identity check, so a different object with the same id replaces the cached one.
	        if (cache.get(id) != message)
	        	// Put into cache, in place of an older copy
	        	cache.insert(id, message);
		}
		finally {
	        locks[where].release();
		}
    }

    private void writeRecord(MessageDetails message, int where) throws RecordStoreException {
        byte[] raw = message.serialize();
        boolean first = false;
        long id = message.messageId;
        long threadId = message.threadId;
        boolean update = false;
        
        // First record of its thread in this store?
        first = (stores[where].findFirst((byte) 8, (byte) 8, threadId) == false);
        
        // The thread lookup above runs before the add, so a new message never finds itself as the
        // thread's first record; a message put again keeps its own mark.
        if (stores[where].findFirst((byte) 0, (byte) 8, id)) {
        	// Found
            update = true;
            // On update, the stored leader byte wins over the thread lookup above.
            first = stores[where].getByteField((byte)36) == (byte)1;
            stores[where].updateRecord(raw, 0, raw.length);
        } else
        	stores[where].addRecord(raw, 0, raw.length);

        // Set fixed fields
        stores[where].setLongField((byte)0, id);
        stores[where].setLongField((byte)8, message.threadId);
        stores[where].setLongField((byte)16, message.lastUpdate);
        // Field 24 holds the hash of the lowercased sender, or 0 when there is no sender.
        stores[where].setIntField((byte)24, message.from==null?0:message.from.toLowerCase().hashCode());
        stores[where].setCharField((byte)34, (char)message.flags);
        stores[where].setByteField((byte)36, (byte)(first?1:0));
        stores[where].setByteField((byte)37, (byte)(message.tempPushMessage?1:0));
	
        // Only new records get a position, and only the epoch field at 28; an update keeps its old
        // position.
        if (!update) {
            insertIndex(message, where, (byte) 0);
        }

        // Over capacity: drop the oldest message
        if (stores[where].countRecords() > stores[where].maxRecords) {     
        	
        // Once the count exceeds maxRecords, the record with the lowest nonzero epoch position,
        // the oldest, is removed and reported through messageEvicted.
        MessageDetails oldest = findFirst(where);
        
        // deleteById removes the oldest from the cache and store and renumbers the positions left;
        // the app is told afterwards.
        if (oldest != null) {
	        	
	        deleteById(oldest.messageId, where);
	        app.messageEvicted(oldest, where);            
        }
            
        }

        // Every write is flushed right away, separately from commit().
        stores[where].flush();
    }

    /**
     * which 0, 1 and 2 select the index field at 28, 30 and 32. Epoch positions are appended after
     * the highest one; the other two fields are kept sorted by opening a slot at the position
     * found by binary search.
     */
    private void insertIndex(MessageDetails message, int where, byte which) {
        char newPosition = 0;
        int offset;

        switch (which) {
        case 0:
            offset = 28;
            break;
            
        case 1:
            offset = 30;
            break;
            
        default:
            offset = 32;
            break;
        }
        
        locks[where].acquire();
        try {
        	int count = stores[where].countRecords();
    	
        	if (offset == 28) {
	            // highestEpoch caches the highest epoch position, and 0 means unknown, so it is
	            // rebuilt by a full scan. Example: positions 1, 2 and 5 give 5, and the new record
	            // gets 6. As a char, it wraps to 0 after 65535.
	            if (stores[where].highestEpoch == 0 && count > 0) {
	            	// Recompute the highest epoch index when it is unknown
		            stores[where].rewind();
		            while (stores[where].findNext((byte) 0, (byte) 0, 0L)) {
		                char temp = stores[where].getCharField((byte)offset);
		                if (temp > stores[where].highestEpoch) stores[where].highestEpoch = temp;
		            }	            
	            }	            

	            // Increment the highest epoch for new record
	            ++stores[where].highestEpoch;
	            newPosition = stores[where].highestEpoch;
	        }
        	else { 
        		// Every record at or past the new position moves up by one. Example: positions 1,
        		// 2, 3 with a new position of 2 become 1, 3, 4, and the new record then takes 2.
        		newPosition = findInsertPosition(count, message, which, where);
        		stores[where].rewind();
        		while (stores[where].findNext((byte) 0, (byte) 0, 0)) {
        			char temp = stores[where].getCharField((byte) offset);
        			if (temp >= newPosition) {
        				// Shift later records up by one
                        stores[where].setCharField((byte) offset, (char) (temp + 1));                    	
                    }
        		}
        	}

            // The scans above moved the cursor, so it is put back on the new record by id before
            // writing.
            stores[where].findFirst((byte) 0, (byte) 8, message.messageId);

            // Write the index field
            stores[where].setCharField((byte) offset, newPosition);
		}
        finally {
            locks[where].release();
        }
    }

    // Binary search over the index positions
    private char findInsertPosition(int recordCount, MessageDetails comparator,
            byte which, int where) {
    	// min and max are exclusive bounds around positions 1 to recordCount, and a compareAt
    	// result above 0 means the stored message sorts after the new one. Example: recordCount 3
    	// where position 1 compares below and 2 and 3 above: middle 2 sets max 2, middle 1 sets
    	// min 1, and 2 is returned. A missing position yields -1 and counts as not after.
    	int min = 0, max =  recordCount + 1;
    	
        while (max - min > 1) {
            char middle = (char)((min + max) / 2);

            if (compareAt(middle, comparator, which, where) > 0)
            	max = middle;
            else
            	min = middle;
        }

        return (char) (min+1);
    }

    /**
     * Finds the record holding indexPosition in the chosen field and compares it with comparator:
     * lastUpdate difference for 0, lowercased name from app.resolveSender for 1, lowercased
     * summary for 2, with ties broken by lastUpdate. A missing position or any exception gives -1.
     */
    private long compareAt(char indexPosition, MessageDetails comparator,
            byte which, int where) {

    	int offset = 28;
        MessageDetails comparant = null;
        
        if (which == 1)
        	offset = 30;        	
        else if (which == 2)
        	offset = 32;
        	
        locks[where].acquire();
        try {
            if (!stores[where].findFirst((byte) offset, (byte) 2,
                    indexPosition))
                return -1;

            // Deserializes straight from the record, bypassing the cache.
            comparant = readMessage(where);
            
        	if (which == 0)
    			return (comparant.lastUpdate - comparator.lastUpdate);

            long result = 0;
            
    		if (which == 1) {
                result = 
                	(app.resolveSender(comparant).toLowerCase()).compareTo(app.resolveSender(comparator).toLowerCase());
    		}
    		else if (which == 2) {
    			result = 
                	(comparant.getSummary().toLowerCase()).compareTo(comparator.getSummary().toLowerCase());
    		}
    		
    		// On a tie, order by last update
            if (result == 0) {
            	result = comparant.lastUpdate - comparator.lastUpdate;
            }

            return result;
        } catch (Exception e) {
            Log.logException(e);
        } finally {
            locks[where].release();
        }

        return -1;
    }

    /**
     * Needs the cursor on a record. On a miss, the deserialized message takes flags, lastUpdate,
     * threadId and the temp-push mark from the fixed fields before caching; a hit returns the
     * cached instance as it stands.
     */
    private MessageDetails loadCached(int where) {
        Long key = null;
        MessageDetails message = null;

        locks[where].acquire();
		try {
	        key = new Long(stores[where].getLongField((byte)0));
	        message = (MessageDetails)cache.get(key);
	        if (message == null) {
	        	message = readMessage(where);              
	        if (message != null) {
        	message.setFlags((short)stores[where].getCharField((byte)34));
        	message.lastUpdate = stores[where].getLongField((byte)16);
        	message.threadId = stores[where].getLongField((byte)8);
        	message.tempPushMessage = stores[where].getByteField((byte)37)==(byte)1;
	                cache.insert(key, message);
	        }
	    }
		}
		finally {
	        locks[where].release();
		}

        return message;        
    }

    /**
     * Reads the record under the cursor; null bytes give a null message.
     */
    private MessageDetails readMessage(int where) {
    	MessageDetails message = null;

        locks[where].acquire();
		try {
	        byte[] raw = stores[where].readRecord();
	        if (raw != null)
	            message = MessageDetails.deserialize(raw);
		}
		finally {
	        locks[where].release();
		}

		return message;
    }

    /**
     * Rewinds, then matches the id field; a hit is served through the cache.
     */
    public final MessageDetails findById(long id, int source) {
        locks[source].acquire();
		try {
			if (stores[source] == null) return null;

	        stores[source].rewind();
	        if (stores[source].findFirst((byte) 0, (byte) 8, id)) {
	            return loadCached(source);
	        }
	        else
                return null;
		}
		finally {
	        locks[source].release();
		}
    }

    /**
     * Looks in the inbox only.
     */
    public final MessageDetails getById(long id) {
    	return findById(id, 0);
    }
    
    public final MessageDetails findPrevious(long threadId, int source)
    {
    	// threadId is matched against the thread id at 8. The result is that thread's message with the
    	// highest epoch position, or the highest overall when threadId is 0.
    	return findByIdAndKey((char) 0xFFFF, threadId, false, 
                fieldOffset((byte) 0), source);
    }
    
    /**
     * The thread's smallest epoch position above 0, its oldest message; threadId 0 searches the
     * whole store.
     */
    public final MessageDetails findNext(long threadId, int source)
    {
    	return findByIdAndKey((char) 0, threadId, true, 
                fieldOffset((byte) 0), source);
    }
     
    /**
     * The oldest message in the store by epoch, which writeRecord evicts.
     */
    public final MessageDetails findFirst(int source)
    {
    	return findByKey((char) 0x0000, true, 
                fieldOffset((byte) 0), source);
    }    

    /**
     * Scans all records for the value nearest key in the chosen direction: forward keeps the
     * smallest value above key, backward the largest below it. Example forward with key 0 and
     * positions 3, 1, 7: nextValue goes from 0xFFFF to 3 to 1, so 1 is looked up. When no value
     * qualifies, nextValue keeps its starting value and that is what gets looked up.
     */
    private MessageDetails findByKey(char key, boolean forward, byte which, int source) {
        char currentValue;
        char nextValue;
        int direction = 1;
        byte offset = fieldOffset(which);
    	
    	if (forward) {
    		nextValue = 0xFFFF;
    		direction = 1;
    	}
    	else {
    		nextValue = 0x0000;
    		direction = -1;
    	}
    		
        locks[source].acquire();
		try {
	        stores[source].rewind();
	
	        while (stores[source].findNext((byte) 0, (byte) 0, 0L)) {
	            currentValue = stores[source].getCharField(offset);
	
	            if (((currentValue - nextValue) * direction < 0) &&
                        ((currentValue - key) * direction > 0))
	                nextValue = currentValue;
	        }
	        
	        if (stores[source].findFirst(offset, (byte) 2, nextValue)) {
	            return loadCached(source);            	            	
	        }
        }
		finally {
	        locks[source].release();
		}

        return null;
    }

    public final MessageDetails findPreviousInbox(long threadId) {
    	return findPrevious(threadId, 0);
    }

    /**
     * Maps 1 to 30, 2 to 32 and anything else to 28; the finders pass 28 back in, which falls to
     * the default and stays 28.
     */
    private static byte fieldOffset(byte field) {
    	int offset;
    	switch (field) {
	        case 1:
	            offset = 30;
	            break;
	        case 2:
	            offset = 32;
	            break;
	        default:
	            offset = 28;
	            break;
    	}
    	return (byte) offset;
    }
    
    /**
     * Same nearest-value scan as findByKey, but records of other threads are skipped unless
     * threadId is 0.
     */
    private MessageDetails findByIdAndKey(char key, long threadId, boolean forward, byte which, int source) {
        char currentValue;
        char nextValue;
        int direction = 1;
        byte offset = fieldOffset(which);
        
        if (forward) {
            nextValue = 0xFFFF;
            direction = 1;
        } else {
            nextValue = 0x0000;
            direction = -1;
        }

        locks[source].acquire();
        try {
            stores[source].rewind();

            while (stores[source].findNext((byte) 0, (byte) 0, 0L)) {
            	long id = stores[source].getLongField((byte)8);
            	
            	// threadId 0 turns off the thread filter.
            	if( threadId!=0 && id != threadId) continue;
            	
                currentValue = stores[source].getCharField(offset);

                if (((currentValue - nextValue) * direction < 0)
                        && ((currentValue - key) * direction > 0))
                    nextValue = currentValue;
            }

            if (stores[source].findFirst(offset, (byte) 2, nextValue)) {
                return loadCached(source);
            }
        } finally {
            locks[source].release();
        }

        return null;
    }

    /**
     * Deletes the record, then lowers by one every value above the deleted record's value in each
     * of the three index fields. Example: epochs 1, 2, 3 with 2 deleted become 1, 2.
     */
    private byte removeIndexes(long id, int source) {
        byte leftToRead = 0;
        long threadId = 0;
        
        locks[source].acquire();        
		try {
	    	if (stores[source].findFirst((byte)0, (byte)8, id)) {
            	// Zeroed here and rebuilt from the renumbered epochs during the scan below.
            	stores[source].highestEpoch = (char)0;
            	
            	// If this record leads its thread, pass the mark on to another record of the thread
            	if (stores[source].getByteField((byte)36)==(byte)1)
            		threadId = stores[source].getLongField((byte)8);
            	
	            char deadValue1 = stores[source].getCharField((byte) 28);
	            char deadValue2 = stores[source].getCharField((byte) 30);
	            char deadValue3 = stores[source].getCharField((byte) 32);

	            stores[source].deleteCurrent();
	            stores[source].rewind();

	            // Close the gaps left in the index fields
	            while (stores[source].findNext((byte) 0, (byte) 0, 0L)) {
	            	char currentValue = stores[source].getCharField((byte) 28);
	            	
                    if (currentValue > deadValue1)
                    	stores[source].setCharField((byte) 28, --currentValue);

	            	// Compared after the decrement, so highestEpoch ends as the largest remaining
	            	// epoch.
	            	if (currentValue > stores[source].highestEpoch)
	            		stores[source].highestEpoch = currentValue;

                    currentValue = stores[source].getCharField((byte) 30);
                    
                    if (currentValue > deadValue2)
                        stores[source].setCharField((byte) 30, (char) (currentValue - 1));

                    currentValue = stores[source].getCharField((byte) 32);
                    
                    if (currentValue > deadValue3)
                        stores[source].setCharField((byte) 32, (char) (currentValue - 1));
                }
            }
            
            // Hands the leader mark to whichever record of the same thread findFirst reaches.
            if (threadId != 0 && stores[source].findFirst((byte)8, (byte)8, threadId)) {
            	// Found
            	stores[source].setByteField((byte)36, (byte)1);
            }
        } finally {
            locks[source].release();
        }

        return leftToRead;
    }

    /**
     * The cache entry goes first; an id absent from the store just clears the cache.
     */
    public final void deleteById(long id, int source) {
        locks[source].acquire();
		try {
			if (stores[source] == null) return;
			
            Long key = new Long(id);
            cache.remove(key);

	        removeIndexes(id, source);
		}
		finally {
	        locks[source].release();
		}
    }

    /**
     * When commitNow is true, both stores are flushed after the removal.
     */
    public final void deleteFromInbox(long id, boolean commitNow) {
        deleteById(id, 0);

        if (commitNow)
        	commit();
    }

    /**
     * Ids in store scan order, or null when the store is closed.
     */
    public final Vector listAllIds(int source) {
        locks[source].acquire();
		try {
	        if (stores[source] == null) return null;

	        Vector ids = new Vector(stores[source].countRecords());
	        
	        stores[source].rewind();
	
	        while (stores[source].findNext((byte) 0, (byte) 0, 0L)) {
	            long entry = stores[source].getLongField((byte) 0);
	            ids.addElement(new Long(entry));
	        }
	        
	        return ids;
        }
		finally {
	        locks[source].release();
		}
    }

    public final int countByFlags(short flags, boolean negateFlags, long threadId, int source)
    {    	
        // Counts records missing at least one bit of flags, or, with negateFlags, records whose
        // flags contain every bit (flag 1 marks a message read, so flags 1 without negateFlags
        // counts the unread ones). Example: flags 0x3 and a stored value of 0x1 give 0x1, which
        // is counted only when not negated. A threadId of 0 or below counts across all threads.
        int count = 0;

        locks[source].acquire();
		try {
			if (stores[source] == null) return 0;

	        stores[source].rewind();
			
	        byte filterMode = 0;

	        // Restrict to one thread when a thread id is given
	        if (threadId > 0) {
	        	filterMode = 8;
	        }

	        while (stores[source].findNext((byte) 8, filterMode, threadId)) {
	            short currentFlags = (short ) (stores[source].getCharField((byte)34) & flags);

	            // Counted when the masked value differs from flags, or when it equals flags with
	            // negateFlags set.
	            if (!((currentFlags == flags) ^ negateFlags)) {
	                count++;
	            }
	        }
			
        }
		finally {
	        locks[source].release();
		}

        return count;
    }

    /**
     * Ids of the records whose thread field at 8 equals threadId, in scan order; null when the
     * store is closed.
     */
    public final Vector listChildIdsIn(long threadId, int where) {
        locks[where].acquire();
		try {
			if (stores[where] == null) return null;

	        Vector ids = new Vector();
	
	        stores[where].rewind();
	        while (stores[where].findNext((byte)8, (byte) 8, threadId)) {
	            long id = stores[where].getLongField((byte)0);
	            ids.addElement(new Long(id));
	        }

			return ids;
        }
		finally {
	        locks[where].release();
		}
    }

    public final Vector listChildIds(long threadId) { 
    	return listChildIdsIn(threadId, 0);
    }

    /** The thread's newest inbox message as a state, or null when the thread has none. */
    public final MessageState getLatest(long threadId) {
        Vector ids = listChildIds(threadId);
        MessageDetails latest = null;
        for (int i = 0; ids != null && i < ids.size(); i++) {
            MessageDetails m = getById(((Long) ids.elementAt(i)).longValue());
            // Ranks by timestamp, not lastUpdate; on equal timestamps the earlier listed id stays.
            if (m != null && (latest == null || m.timestamp > latest.timestamp)) {
                latest = m;
            }
        }
        return latest == null ? null : new MessageState(threadId, latest.timestamp, latest.text);
    }

    /** The state of the one-to-one chat with the user, or null when there is no such chat. */
    public final MessageState getMessage(String username) {
        ChatThread thread = app.getChatDatabase().findByAlias(username);
        if (thread == null) {
            return null;
        }
        MessageState state = getLatest(thread.id);
        // A known chat with no stored messages still yields a state with timestamp 0 and null
        // text.
        return state != null ? state : new MessageState(thread.id, 0, null);
    }

    /**
     * Applies to every message whose thread id is threadId, in both stores, replacing the whole flag
     * value.
     */
    public final void setFlags(long threadId, short flags) {
        setFlagsIn(threadId, 0, flags);
        setFlagsIn(threadId, 1, flags);
    }

    /**
     * Writes the stored flags field and patches any cached copy, so later cache hits in loadCached
     * agree with the store.
     */
    private void setFlagsIn(long threadId, int where, short flags) {
        locks[where].acquire();
		try {
			if (stores[where] == null) return;

            stores[where].rewind();
			
            long id;
            
            while (stores[where].findNext((byte)8, (byte) 8, threadId)) {
                // Save to store
            	id = stores[where].getLongField((byte)0);

            	stores[where].setCharField((byte)34, (char) flags);

                // Save to cache, if cached already
                Long key = new Long(id);
                MessageDetails message = (MessageDetails)cache.get(key);
                
                if (message != null)
                	message.setFlags(flags);
            }
		} 
		finally {
	        locks[where].release();
		}
    }

    public final MessageDetails newMessage() {
    	return new MessageDetails();
    }

    public final MessageDetails newDraft() {
        return new MessageDetails();
    }

    /**
     * A null message fails the instanceof check and is ignored.
     */
    public final void save(MessageDetails message) {
        if (message instanceof MessageDetails)
            saveMessage(message);
    }

    /**
     * Level 0 goes to the outbox (1) and any other level to the inbox (0). A zero timestamp
     * becomes the current time and a zero id becomes the object's hashCode; store errors are
     * printed, not rethrown.
     */
    private void saveMessage(MessageDetails message) {
        int where = 0;
        if (message.level == 0) {
            where = 1;
        }

        try {
            if (message.timestamp == 0) {
                message.timestamp =  System.currentTimeMillis();
            }

            if (message.messageId == 0) {
            	message.messageId = message.hashCode();
            }

            putMessage(message, where);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    private Vector listTempPushIds(long threadId) {
    	locks[0].acquire();
    	try {      	
    	if (stores[0] == null) return null;

        Vector ids = new Vector();
            
        stores[0].rewind();

        // Matches field 37 against 1, the temp-push mark written by writeRecord, then keeps those
        // in the given thread.
        while (stores[0].findNext((byte)37,
        		(byte) 1, 1L)) {   
        	
        	if (stores[0].getLongField((byte)8) == threadId)
        		ids.addElement(new Long(stores[0].getLongField((byte)0))); 
        }

        return ids;
    	}
    	finally {
    		locks[0].release();
    	}
    }
    
    /**
     * Among the thread's inbox temp-push messages, those with empty text are deleted and committed
     * on the spot, and the first whose text starts comparator.text is returned. Example: a stored
     * "Hel" matches an incoming "Hello". Ids are collected before the loop, so deleting inside it
     * does not change the list.
     */
    public final MessageDetails findDuplicate(MessageDetails comparator) {
    	if (comparator == null) return null;
    	
    	locks[0].acquire();
    	try {
    		Vector suspects = listTempPushIds(comparator.threadId);
    		
    		if (suspects != null) {	    		
	    		int len = suspects.size();
	    		for (int i=0; i < len; i++) {
	    			MessageDetails suspect = getById(((Long)suspects.elementAt(i)).longValue());
	    			
	    			if (suspect != null) {
	    				String msg = suspect.text;
	    				if (Strings.isEmpty(msg))
	    					// This is temp message so kill it
	    					deleteFromInbox(suspect.messageId , true);
	    				else if (comparator.text != null && comparator.text.startsWith(msg))
	    					// Some preceding part matches
		    				return suspect;
	    			}
	    		}
	    	}
    	}
    	finally {
    		locks[0].release();
    	}
    	
    	return null;
    }
}
