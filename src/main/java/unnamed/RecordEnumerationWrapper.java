/*
 * Walks a list of record IDs with a cursor. nextRecordId returns the ID at position and then
 * advances. previousRecordId steps back and then returns, so calling one right after the other
 * gives the same ID. Records are fetched by ID through the handle. The ID list is fixed at
 * construction, so later store changes are not seen; keepUpdated and rebuild do nothing.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Wraps a record enumeration: the record IDs are copied once and the
// records are read through the given store.
//
public final class RecordEnumerationWrapper implements RecordEnumeration {
  private RecordStoreHandle store = null;
  private IntArray recordIds = null;
  private int position = 0;

  public RecordEnumerationWrapper(RecordEnumeration records, RecordStoreHandle store) {
    int count;
    this.store = store;
    count = records.numRecords();
    recordIds = new IntArray(count, count, false);

    // An ID that fails to read is skipped, so numRecords can end up smaller than the source's
    // count.
    while (records.hasNextElement()) {
      try {
        recordIds.add(records.nextRecordId());
      }
      catch (Exception e) {
        // ignored
      }
    }
  }

  public final void destroy() {
    store = null;
    recordIds.clear();
  }

  public final boolean hasNextElement() {
    return (position < recordIds.size);
  }

  public final boolean hasPreviousElement() {
    return (position > 0);
  }

  public final boolean isKeptUpdated() {
    return false;
  }

  public final void keepUpdated(boolean keepUpdated) {
  }

  public final byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
    return store.getRecord(nextRecordId());
  }

  /**
   * position is the index of the next ID. With IDs [4, 7], two calls return 4 and then 7, and a
   * third call throws.
   */
  public final int nextRecordId() throws InvalidRecordIDException {
    if (position < recordIds.size) {
      int id = recordIds.get(position);
      position++;
      return id;
    }
    else
      throw new InvalidRecordIDException("No Next Record");
  }

  public final int numRecords() {
    return recordIds.size;
  }

  public final byte[] previousRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
    return store.getRecord(previousRecordId());
  }

  /**
   * At position 2 with IDs [4, 7], this returns 7 and leaves position at 1.
   */
  public final int previousRecordId() throws InvalidRecordIDException {
    if (position > 0) {
      position--;
      return recordIds.get(position);
    }
    else
      throw new InvalidRecordIDException("No Previous Record");
  }

  public final void rebuild() {

  }

  public final void reset() {
    this.position = 0;
  }
}
