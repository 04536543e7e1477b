/*
 * Checks, without the emulator, how RequestProcessor's loop handles a deferred task queued ahead
 * of a ready one. It also covers prefix and address matching in TextBlockParser.parseBlocks, and
 * that two MessageDetails with one messageId act as one Hashtable key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

/** The request thread's queue loop and the text helpers that need no phone. */
public class HelpersTest {

    static Task task(final boolean deferred) {
        return new Task() {
            public boolean isDeferred() {
                return deferred;
            }

            public void runTask() {
                // the ready task ends the loop
                Thread.currentThread().interrupt();
            }
        };
    }

    @Test(timeout = 10000)
    public void aDeferredTaskLetsTheReadyTaskBehindItRun() throws Exception {
        RequestProcessor processor = new RequestProcessor();
        processor.queue = new BoundedQueue(10);
        // The deferred task goes first, so the ready one runs only if the loop gets past it.
        processor.queue.put(task(true));
        processor.queue.put(task(false));
        Thread thread = new Thread(processor);
        thread.start();
        // A thread still alive after five seconds means the loop is stuck. It is interrupted
        // before asserting so it does not outlive the test.
        thread.join(5000);
        boolean looping = thread.isAlive();
        thread.interrupt();
        assertFalse("the ready task never ran", looping);
    }

    @Test
    public void aKeyIsFoundAfterItsDoubledFirstLetterBesideAMissingKey() {
        PrefixIndex index = new PrefixIndex() {
            public boolean isCaseSensitive() {
                return false;
            }
        };
        // Entry 0 has no key and must be passed over; only entry 1, ab, can match.
        index.count = 2;
        index.primaryKeys = new char[][] {null, "ab".toCharArray()};
        // In "x aab" the letters are at 2, 3 and 4. The 'a' at 2 is followed by another 'a', so
        // the match is expected at 3, for index 1.
        Result[] found = TextBlockParser.parseBlocks("x aab", new PrefixMatcher[] {index.createCursor()}, 0, 5);
        assertEquals(1, found.length);
        assertEquals(1, ((MatchSegment) found[0]).index);
        assertEquals(3, ((MatchSegment) found[0]).start);
    }

    @Test
    public void anAddressAfterADoubledFirstLetterKeepsItsText() {
        String text = "see hhttp://a.com";
        // The address must start at the second h, leaving the doubled letter out of its text.
        Result[] found = TextBlockParser.parseBlocks(text, new PrefixMatcher[] {new UrlScanner()}, 0, text.length());
        assertEquals(1, found.length);
        assertEquals("http://a.com", ((UrlSpan) found[0]).getText());
    }

    @Test
    public void messagesWithOneIdAreOneKey() {
        MessageDetails one = new MessageDetails();
        one.messageId = 42;
        one.text = "hi";
        MessageDetails edited = new MessageDetails();
        edited.messageId = 42;
        edited.text = "hi, edited";
        Hashtable byMessage = new Hashtable();
        byMessage.put(one, one);
        // A different object with the same id and other text finds the stored one, so the test
        // expects equality and hashing to rest on messageId alone.
        assertSame(one, byMessage.get(edited));
    }
}
