/*
 * Drives the chat screen of a signed-in alice. Helpers save messages straight into the message
 * store under a chat thread, open the chat with a peer on a page of set size, and read each
 * laid-out line back from the view's runs. The cases check the emoticon, address and phone number
 * found in a message, and the own name on own lines after the store is reopened. They also check
 * the blue underline drawn for links, scrolling from the newest message up to the first, marking a
 * thread read while it is shown, and refusing a message to an offline buddy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.MessengerServer;

/**
 * The chat screen: how it lays out and draws a thread's messages, its read state and the check
 * of the recipient before a message goes out. Like PushTest it signs alice in and out within
 * itself, and leaves bob looking offline (invisible) as he is before anyone signs him in.
 */
public class ChatScreenTest {
    static final int APP = MessengerMIDlet.APP_ID;
    static MessengerServer server;
    static YahooService app;
    static ChatController chat;

    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        server = Emulator.server;
        app = YahooService.getInstance();
        Emulator.signInAlice();
        chat = (ChatController) ManagerRegistry.getChat(APP);
    }

    @AfterClass
    public static void signOut() throws Exception {
        Emulator.signOutAlice();
    }

    /** A message in the peer's thread, from them (or own with from null), some seconds old. */
    private static void store(ChatThread thread, String from, String text, int age) {
        MessageDetails message = app.getMessageStore().newMessage();
        message.text = text;
        message.threadId = thread.id;
        // age is in seconds, so a larger age makes an older message.
        message.timestamp = System.currentTimeMillis() - age * 1000L;
        message.setFrom(from);
        message.setLevel((byte) (from == null ? 0 : 1));
        app.getMessageStore().save(message);
    }

    private static ChatThread thread(String peer) throws Exception {
        app.getMessageStore().open();
        ChatThread thread = new ChatThread(new String[] {peer});
        // The thread is saved before any message refers to its id.
        app.getChatDatabase().saveOrUpdate(thread);
        return thread;
    }

    /** Opens the chat with the peer, laid out on a 240 x height page. */
    private static ChatView open(String peer, int height) {
        // The chat is reset and pointed at the peer before onAppear, and layout runs only after
        // the bounds are set, so the lines fit 240 pixels.
        chat.resetChat();
        chat.setBuddyId(peer);
        chat.onAppear();
        chat.getRootView().setBounds(0, 0, 240, height);
        chat.getRootView().layout();
        return (ChatView) chat.text;
    }

    /** The text of a piece of a line as laid out, an emoticon as its key. */
    private static String text(ChatView.Run run) {
        // A run without text is an emoticon, shown by the key its owner holds at its index;
        // otherwise the run covers its text from start to end.
        return run.text == null ? ((MatchSegment) run.item).owner.getKey(((MatchSegment) run.item).index)
                : run.text.substring(run.start, run.end);
    }

    /** The text of line i as laid out. */
    private static String line(ChatView view, int i) {
        StringBuffer text = new StringBuffer();
        Vector runs = (Vector) view.lines.elementAt(i);
        for (int j = 0; j < runs.size(); j++) {
            text.append(text((ChatView.Run) runs.elementAt(j)));
        }
        return text.toString();
    }

    @Test
    public void aMessageShowsItsEmoticonAddressAndNumberAndOwnLinesKeepTheOwnNameAfterARestart() throws Exception {
        ChatThread thread = thread("hank");
        store(thread, "hank", "hi :) see www.example.com or call 555-123-4567", 20);
        store(thread, null, "hello", 10);
        app.getMessageStore().close(); // as a restart does: the messages are read back from the store
        app.getMessageStore().open();
        ChatView view = open("hank", 300);
        try {
            Vector segments = new Vector();
            for (int i = 0; i < view.lines.size(); i++) {
                Vector runs = (Vector) view.lines.elementAt(i);
                for (int j = 0; j < runs.size(); j++) {
                    ChatView.Run run = (ChatView.Run) runs.elementAt(j);
                    if (run.item != null) {
                        segments.addElement(run.item.getClass().getName() + " " + text(run));
                    }
                }
            }
            // The segments appear in the order of the text: emoticon, address, number.
            assertEquals("[unnamed.MatchSegment :), unnamed.UrlSpan www.example.com, "
                    + "unnamed.PhoneSegment 555-123-4567]", segments.toString());
            String last = line(view, view.lines.size() - 1);
            // The own line starts with the user's id and an opening parenthesis and ends with ):
            // hello, whatever stands between.
            assertTrue(last, last.startsWith(app.getUserId() + " (") && last.endsWith("): hello"));

            // drawn: the address and the number underlined in their colour, the emoticon's cell
            Image page = Image.createImage(236, 300);
            view.paint(page.getGraphics(), new Rect(0, 0, 236, 300));
            int[] pixels = new int[236 * 300];
            page.getRGB(pixels, 0, 236, 0, 0, 236, 300);
            int underline = 0;
            for (int i = 0; i < pixels.length; i++) {
                // Alpha is masked off, so only pure blue pixels count.
                underline += (pixels[i] & 0xFFFFFF) == 0x0000FF ? 1 : 0;
            }
            assertTrue(underline > 100);
        } finally {
            chat.onDisappear();
        }
    }

    @Test
    public void theNewestMessageIsInViewAndUpReachesTheFirst() throws Exception {
        ChatThread thread = thread("ivan");
        for (int i = 1; i <= 20; i++) {
            // Ages of 99 down to 80 seconds make message 1 the oldest and message 20 the newest.
            store(thread, "ivan", "message " + i, 100 - i);
        }
        ChatView view = open("ivan", 200);
        try {
            int newest = view.top;
            // A top above 0 means the view opened scrolled so that the newest message shows.
            assertTrue(newest > 0);
            assertTrue(line(view, view.lines.size() - 1).endsWith("message 20"));
            chat.handleKey(0, 0);
            // Key (0, 0) leaves top where it is, since the view is already at the newest message.
            assertEquals(newest, view.top);
            // This makes newest + 1 presses of key (0, 1), one more than needed, and top stops at
            // 0.
            for (int i = 0; i <= newest; i++) {
                chat.handleKey(0, 1);
            }
            assertEquals(0, view.top);
            assertTrue(line(view, 0).endsWith("message 1"));
        } finally {
            chat.onDisappear();
        }
    }

    @Test
    public void showingAChatMarksItsThreadReadAlsoForAMessageArrivingMeanwhile() throws Exception {
        chat.onDisappear(); // not shown (another test may have left it following events)
        server.sendMessage("bob", "alice", "are you reading?");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return app.getContactList().find("bob").unread;
            }
        });
        final long thread = app.getChatDatabase().findByAlias("bob").id;
        // Before the chat is shown the thread has messages this count finds; showing it brings the
        // count to 0.
        assertTrue(app.getMessageStore().countByFlags((short) 1, false, thread, 0) > 0);
        final ChatView view = open("bob", 300);
        try {
            assertEquals(0, app.getMessageStore().countByFlags((short) 1, false, thread, 0));
            server.sendMessage("bob", "alice", "still there?");
            Emulator.waitFor(new Emulator.Check() {
                public boolean holds() {
                    // Layout runs on each check, so the lines include the message that has just
                    // come in.
                    view.layout();
                    for (int i = 0; i < view.lines.size(); i++) {
                        if (line(view, i).endsWith("still there?")) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // The message that came while the chat was shown leaves bob not marked unread and the
            // count at 0.
            assertFalse(app.getContactList().find("bob").unread);
            assertEquals(0, app.getMessageStore().countByFlags((short) 1, false, thread, 0));
        } finally {
            chat.onDisappear();
        }
    }

    @Test
    public void aMessageToAnOfflineBuddyShowsDialog1132AndIsNotSent() throws Exception {
        server.setPresence("bob", -1, "");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                PresenceStatus p = app.getContactList().find("bob").presence;
                // Either no presence or a negative status counts as offline.
                return p == null || p.presenceStatus < 0;
            }
        });
        open("bob", 300);
        try {
            // The send is expected to bring up dialog 1132 and not reach the server.
            Emulator.sendIsRefused(chat, "bob", "refused while offline", 1132);
        } finally {
            chat.onDisappear();
        }
    }
}
