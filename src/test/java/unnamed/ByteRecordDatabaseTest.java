/*
 * Tests ByteRecordDatabase through two helpers. add appends a one-byte record and sets its key
 * with setLongField at field 0. keys rewinds and walks every record with findNext (0, 0, 0).
 * findFirst and findNext with (0, 8, key) find the records of one key. The cases cover a store
 * sorted on field 0, counting during a walk, reopening after growth and after emptying, and
 * refusing a store of another layout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-size records of a ByteRecordDatabase, each keyed by a long at field 0. */
public class ByteRecordDatabaseTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start();
    }

    private static ByteRecordDatabase open(String name, int growCount) throws RecordStoreException {
        return new ByteRecordDatabase(name, 8, growCount, (byte) 0, (byte) 1);
    }

    private static void add(ByteRecordDatabase db, long key) throws RecordStoreException {
        db.addRecord(new byte[] {1}, 0, 1);
        db.setLongField((byte) 0, key);
    }

    /** The keys in the records' order. */
    private static String keys(ByteRecordDatabase db) {
        StringBuffer keys = new StringBuffer();
        db.rewind();
        while (db.findNext((byte) 0, (byte) 0, 0)) {
            keys.append(' ').append(db.getLongField((byte) 0));
        }
        return keys.toString().trim();
    }

    @Test
    public void aSortedStoreFindsEachMatchOnceAndKeepsARaisedRecordInOrder() throws Exception {
        ByteRecordDatabase db = open("test_sorted", 30);
        db.sortField = 0;
        add(db, 5);
        add(db, 5);
        add(db, 7);
        // Both records with key 5 are found, each once, then the search ends.
        assertTrue(db.findFirst((byte) 0, (byte) 8, 5));
        assertTrue(db.findNext((byte) 0, (byte) 8, 5));
        assertFalse(db.findNext((byte) 0, (byte) 8, 5));

        db.findFirst((byte) 0, (byte) 8, 5);
        db.setLongField((byte) 0, 9); // above all the others
        // The raised record moved behind 7, so the store stays sorted on field 0.
        assertEquals("5 7 9", keys(db));
        db.close(false);
    }

    @Test
    public void countingTheRecordsWhileIteratingCountsThemAndKeepsThePlace() throws Exception {
        ByteRecordDatabase db = open("test_count", 30);
        for (int key = 1; key <= 4; key++) {
            add(db, key);
        }
        db.findFirst((byte) 0, (byte) 8, 2);
        // Deleting key 2 leaves 1, 3 and 4, so the second step after rewind stands on 3.
        db.deleteCurrent();
        db.rewind();
        db.findNext((byte) 0, (byte) 0, 0);
        db.findNext((byte) 0, (byte) 0, 0);
        assertEquals(3, db.getLongField((byte) 0));
        // Counting gives the 3 records left, and the walk goes on from 3 to 4 afterwards.
        assertEquals(3, db.countRecordsChecked(true));
        assertTrue(db.findNext((byte) 0, (byte) 0, 0));
        assertEquals(4, db.getLongField((byte) 0));
        db.close(false);
    }

    @Test
    public void aReopenedStoreKeepsItsVersionAndEveryRecord() throws Exception {
        ByteRecordDatabase db = open("test_reopen", 500);
        // 501 records are one more than the grow count of 500.
        for (int key = 1; key <= 501; key++) {
            add(db, key);
        }
        db.close(true);
        db = open("test_reopen", 500);
        assertEquals(1, db.version);
        // After close and reopen all 501 records are there, and the last one can still be found by
        // its key.
        assertEquals(501, db.countRecords());
        assertTrue(db.findFirst((byte) 0, (byte) 8, 501));
        db.close(false);
    }

    @Test
    public void aStoreEmptiedAndClosedOpensAgainEmpty() throws Exception {
        ByteRecordDatabase db = open("test_emptied", 30);
        add(db, 1);
        db.findFirst((byte) 0, (byte) 8, 1);
        db.deleteCurrent();
        db.close(true);
        db = open("test_emptied", 30);
        // Emptied and closed, the store reopens with version 1 and no records.
        assertEquals(1, db.version);
        assertEquals("", keys(db));
        db.close(false);
    }

    @Test
    public void aStoreOfAnotherLayoutFailsToOpenAndIsLeftClosed() throws Exception {
        RecordStoreHandle store = RecordStoreHandle.open("test_layout", true);
        // A store holding one raw one-byte record does not have the database's layout.
        store.addRecord(new byte[] {1}, 0, 1);
        store.close();
        try {
            open("test_layout", 30);
            fail("opened");
        } catch (RecordStoreException e) {
            RecordStoreHandle.delete("test_layout"); // no longer held open
        }
    }
}
