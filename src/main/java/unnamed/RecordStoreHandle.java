/*
 * Wraps one named record store in the MIDP RMS style: each method hands its arguments, with this
 * handle where one applies, straight to RecordStoreController, which does the work. The handle
 * holds only the store name and a Lock that callers take through lock and unlock to bracket a
 * series of calls; no method here takes that lock. A handle comes from one of the open methods and
 * is released with close or closeQuietly. getNumRecords, getSizeAvailable and enumerate turn any
 * other RecordStoreException into RecordStoreNotOpenException, so each of them declares only that
 * type.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** Public interface for a record store. */
public final class RecordStoreHandle 
{

    /**
     * Public and mutable; the constructor builds the lock's label from it once, so a later change
     * does not show there.
     */
    public String name;
    
    /** Lock guarding access to this record store */
    private Lock m_lock = null;
            
    public RecordStoreHandle(String recordStoreName) 
    {
        this.name = recordStoreName;
        m_lock = new Lock("RecordStore("+this.name+").m_lock");
    }
    
    /**
     * Blocks until the lock is acquired; pair each call with unlock in a finally block.
     */
    public final void lock()
    {
        m_lock.acquire();
    }
    
    public final void unlock()
    {
        m_lock.release();
    }

    public static final void delete(final String recordStoreName) 
        throws RecordStoreException, RecordStoreNotFoundException 
    {
        RecordStoreController.deleteRecordStore(recordStoreName);
    }

    /** Main open method */
    public static final RecordStoreHandle 
    open(String recordStoreName, boolean create)
        throws RecordStoreException, RecordStoreFullException,
               RecordStoreNotFoundException 
    {
        // create goes on to the controller, which decides whether a missing store is created or
        // RecordStoreNotFoundException is thrown.
        return RecordStoreController.openRecordStore(recordStoreName, create);
    }
    
    /**
     * authmode and writable are passed through unchanged to the controller.
     */
    public static final RecordStoreHandle 
    open(String recordStoreName, boolean create,int authmode, 
            boolean writable) throws RecordStoreException, RecordStoreFullException,
               RecordStoreNotFoundException
    {
        return RecordStoreController.openRecordStoreWith(recordStoreName,
                create,
                authmode,writable);

    }

    public final void close()
            throws RecordStoreNotOpenException, RecordStoreException 
    {
        // The controller closes the store and is given this handle to identify it.
        RecordStoreController.closeStore(this);
    }
    
    public final int getNumRecords() 
        throws RecordStoreNotOpenException 
    {
        // A RecordStoreNotOpenException passes through as it is; any other RecordStoreException is
        // rethrown as RecordStoreNotOpenException with only its message, so its type and stack
        // trace are lost.
        try{
            return RecordStoreController.getNumRecords(this);
        }catch(RecordStoreNotOpenException rsnoexp){
            throw rsnoexp;
        }catch(RecordStoreException rsexp){
            throw new RecordStoreNotOpenException(rsexp.getMessage());
        }
    }
    
    public final int getSizeAvailable() 
            throws RecordStoreNotOpenException 
    {
        try{
            // Returns the controller's getSizeAvailable result, with exceptions narrowed as in
            // getNumRecords.
            return RecordStoreController.getSizeAvailable(this);
        }catch(RecordStoreNotOpenException rsnoexp){
            throw rsnoexp;
        }catch(RecordStoreException rsexp){
            throw new RecordStoreNotOpenException(rsexp.getMessage());
        }
    }

    /**
     * Adds numBytes bytes of data starting at offset and returns the controller's result.
     */
    public final int addRecord(final byte[] data,int offset,int numBytes)
    throws RecordStoreNotOpenException, RecordStoreException, 
            RecordStoreFullException
    {
        return RecordStoreController.addRecord(this,data,offset,numBytes);
    }

    public final void deleteRecord(final int recordId)
            throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException 
    {
        RecordStoreController.deleteRecord(this,recordId);
    }
    
    /** Return the size (in bytes) of the record recordId.
     */
    public final int getRecordSize(final int recordId) 
        throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException 
    {
            return RecordStoreController.getRecordSize(this,recordId);
    }
    
    /** Reads into supplied buffer 'data' from offset 'offset' */
    public final int readRecord(final int recordId,final byte[] data,
            final int offset)
        throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException
    {
        // Reads record recordId into data from offset and returns readRecord's result.
        return RecordStoreController.readRecord(this,recordId,data,offset);
    }
    
    public final byte[] getRecord(final int recordId)
            throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException 
    {
        return RecordStoreController.getRecord(this,recordId);
    }
    
    /** Set the record's data from 'length' bytes of 'data' starting at 'offset' */
    public final void setRecord(final int recordId,final byte[] data,
                              final int offset, final int length)
        throws RecordStoreNotOpenException, InvalidRecordIDException, 
        RecordStoreException, RecordStoreFullException
    {
        RecordStoreController.setRecord(this,recordId,data,offset,length);
    } 


    /** Retrieve a list of valid records. */
    public final RecordEnumeration 
    enumerate(final RecordFilter filter,
              final RecordComparator comparator,
              final boolean keepUpdated) 
            throws RecordStoreNotOpenException 
    {
            // Narrows exceptions as getNumRecords does; filter, comparator and keepUpdated go
            // unchanged to the controller.
            try{
                return RecordStoreController.enumerateRecords(this,filter,comparator,keepUpdated);
            }catch(RecordStoreNotOpenException rsnoexp){
                throw rsnoexp;
            }catch(RecordStoreException rsexp){
                throw new RecordStoreNotOpenException(rsexp.getMessage());
            }
    }
    
    public final static void closeAll()
    {
        // Static, so it acts through the controller rather than on one handle.
        RecordStoreController.closeAll();
    }
    
    public final static void resetAll()
    {
        RecordStoreController.deleteAll();
    }

    /** Closes the store, if any; a failure is only logged. */
    static void closeQuietly(RecordStoreHandle store)
    {
        // A null handle, as after a failed open, is accepted, so this fits a finally block without
        // a separate check.
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
                Log.debug(e);
            }
        }
    }
}
