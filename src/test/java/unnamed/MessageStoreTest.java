/*
 * Exercises MessageStore on named stores: calls on a store that was never opened, the 200-message
 * limit in box 0 with the oldest message evicted, and saving the same message ID twice. The second
 * and third tests each open a store under their own name and close it at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageStoreTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start();
    }

    @Test
    public void aStoreThatIsNotOpenAnswersEmpty() {
        MessageStore store = new MessageStore("test_closed", YahooService.getInstance());
        // Before open, lookups give null or 0 and deleteById returns without throwing.
        assertNull(store.listAllIds(0));
        assertEquals(0, store.countByFlags((short) 1, false, 0, 0));
        store.deleteById(1, 0);
        assertNull(store.listChildIdsIn(1, 1));
    }

    @Test(timeout = 60000)
    public void theInboxKeepsTwoHundredMessagesAndEvictsTheOldest() throws Exception {
        MessageStore store = new MessageStore("test_msg", YahooService.getInstance());
        store.open();
        long first = 0;
        long last = 0;
        // 201 saves with IDs 5000 to 5200 go one past the limit, so ID 5000, the first saved, is
        // evicted.
        for (int i = 0; i < 201; i++) {
            MessageDetails message = store.newMessage();
            message.messageId = 5000 + i;
            message.threadId = 77;
            message.text = "message " + i;
            // Timestamps rise with i, so the first message saved is also the oldest.
            message.timestamp = 1000000L + i;
            message.lastUpdate = message.timestamp;
            store.save(message);
            if (i == 0) {
                first = message.messageId;
            }
            last = message.messageId;
        }
        assertEquals(200, store.listChildIdsIn(77, 0).size());
        assertNull(store.findById(first, 0));
        assertNotNull(store.findById(last, 0));
        // After the eviction, the first message in box 0 is "message 1", the second one saved.
        assertEquals("message 1", store.findFirst(0).text);
        store.close();
    }

    private static MessageDetails message(long id, String text) {
        MessageDetails message = new MessageDetails();
        message.messageId = id;
        message.threadId = 9;
        message.text = text;
        return message;
    }

    @Test
    public void aMessagePutAgainIsReadWithItsNewTextAndKeepsItsThreadMark() throws Exception {
        MessageStore store = new MessageStore("test_again", YahooService.getInstance());
        store.open();
        store.save(message(1, "first"));
        store.save(message(2, "second"));
        // Saving ID 1 again replaces its text instead of adding a second message.
        store.save(message(1, "deleted")); // as a message its sender deleted comes again
        assertEquals("deleted", store.findById(1, 0).text);
        assertTrue(store.stores[0].findFirst((byte) 0, (byte) 8, 1));
        assertEquals(1, store.stores[0].getByteField((byte) 36)); // the first of its thread
        store.close();
    }
}
