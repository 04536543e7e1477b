/*
 * Runs session checks in name order against the server that Emulator starts; alice is signed in
 * once in signIn and signed out in leaveSignedOut. All tests share one session, buddy list and
 * server, and several depend on the ones before. Test a signs out and back in, e does so around
 * closing the stores, and f ends the session and signs in anew, so each has to leave alice signed
 * in for the next. The helpers look up bob's thread in the chat database and message store to tell
 * whether a text has landed in a given box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.MessengerServer;

/**
 * The session's jobs around the outbox, the settings save, a push, the display name, exit and
 * the comet events, with alice signed in; like PushTest it starts after another test's sign-out
 * and leaves the program signed out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    /**
     * Shared across the ordered tests and set once per class in signIn.
     */
    static final int APP = MessengerMIDlet.APP_ID;
    static MessengerServer server;
    static YahooService app;
    static ImSession session;
    static BuddyViewController list;

    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        server = Emulator.server;
        app = YahooService.getInstance();
        session = ManagerRegistry.getContext(APP).getSession();
        list = (BuddyViewController) ManagerRegistry.getBuddyList(APP);
        Emulator.signInAlice();
    }

    @AfterClass
    public static void leaveSignedOut() throws Exception {
        Emulator.signOutAlice();
    }

    /**
     * Counts exact matches of text in the list, so a message that reached the server twice shows
     * as 2.
     */
    private static int count(java.util.List texts, String text) {
        int n = 0;
        for (int i = 0; i < texts.size(); i++) {
            n += text.equals(texts.get(i)) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns false when bob has no thread yet or the box holds no matching text; otherwise loads
     * each message by id and compares its text. As the tests use them, box 1 holds messages the
     * server has not taken yet and box 0 the sent and received ones.
     */
    private static boolean inBox(String text, int box) {
        ChatThread thread = app.getChatDatabase().findByAlias("bob");
        Vector ids = thread == null ? null : app.getMessageStore().listChildIdsIn(thread.id, box);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            MessageDetails m = app.getMessageStore().findById(((Long) ids.elementAt(i)).longValue(), box);
            if (m != null && text.equals(m.text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_aMessageTheServerDidNotTakeStaysInTheOutboxAndGoesOnceAfterTheNextSignIn() throws Exception {
        ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
        // Clears any earlier chat and selects bob before onAppear, so the chat opens on bob's
        // thread.
        chat.resetChat();
        ManagerRegistry.getContext(APP).setSelected(app.getContactList().find("bob"));
        chat.onAppear();
        // The server answers the next message post with 600, so this send is not taken and the
        // text should stay in box 1.
        server.replyNext("/v1/message/", 600);
        chat.send("while away");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return inBox("while away", 1);
            }
        });
        // Half a second more, then the check is repeated: the message must still be in box 1 and
        // the server still has no copy of it.
        Thread.sleep(500);
        assertTrue(inBox("while away", 1));
        assertEquals(0, count(server.messagesTo("bob"), "while away"));

        // The next sign-in sends the outbox: the message must move from box 1 to box 0 and reach
        // bob exactly once.
        Emulator.signOutAlice();
        Emulator.signInAlice();
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return inBox("while away", 0) && !inBox("while away", 1);
            }
        });
        assertEquals(1, count(server.messagesTo("bob"), "while away"));
    }

    @Test
    public void b_afterSavingTheSettingsThePollGoesOnAndMessagesArrive() throws Exception {
        // Builds the settings form as the UI would: initialize, attach, create the first cell,
        // then save with onUpdate.
        NotificationSettingsForm form = new NotificationSettingsForm();
        form.initialize(APP);
        form.attach();
        form.createCell(form.getModel(), 0, 0); // the show-offline row, left as it is
        form.onUpdate();
        // Sleeping past one poll hold means the wait below sees a poll begun after the save, not
        // one already in flight before it.
        Thread.sleep(1500); // longer than the stand-in holds a poll
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.isPolling("alice"); // else a message would come only as a push
            }
        });
        server.sendMessage("bob", "alice", "still there?");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return inBox("still there?", 0);
            }
        });
    }

    @Test
    public void c_aPushOpensItsChatOnceThenTheBuddyListStays() throws Exception {
        ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
        // A push for alice from bob; it opens bob's chat, and the list.show that follows must not
        // replace it.
        new PushDataAlert(APP).handleAlert("USERID=alice&SENDER=bob&MESSAGE=hi", 0, false);
        list.show();
        assertSame(chat.getScreen(), DisplayManager.getInstance().screen);
        // After the chat is dismissed the buddy list is on screen, and the push does not open the
        // chat a second time.
        chat.dismiss();
        assertSame(list.getScreen(), DisplayManager.getInstance().screen);
    }

    @Test
    public void d_theStatusFormShowsTheOwnNameAndSavesAnUnchangedOneAsPresenceOnly() throws Exception {
        // A fresh 64-slot queue holds only the requests this form makes, so they can be polled
        // here; the old queue is given back in finally.
        BoundedQueue requests = session.requestProcessor.queue;
        session.requestProcessor.queue = new BoundedQueue(64);
        session.notificationsEnabled = true; // the name field shows with push on
        try {
            ContactStatusForm form = new ContactStatusForm();
            form.initialize(APP);
            form.attach();
            TableView model = form.getModel();
            TextField name = (TextField) form.createCell(model, 0, 1);
            assertEquals("alice", name.editor.getText());
            ((CheckBoxCell) form.createCell(model, 1, 1)).checkBox.onTap(0, 0); // busy
            // Saves with the presence changed by the box just ticked and the name still alice.
            form.onUpdate();
            // An unchanged name yields exactly one request, a PresenceSender; the second poll(0)
            // finds the queue empty and returns null.
            assertTrue(session.requestProcessor.queue.poll(0) instanceof PresenceSender);
            assertEquals(null, session.requestProcessor.queue.poll(0));

            // a new name is kept as the display name, not sent as the status message
            form.attach();
            // After a second attach a new name cell is made, so the edit below starts from the
            // form as reopened.
            name = (TextField) form.createCell(form.getModel(), 0, 1);
            name.editor.setText("Alice W");
            form.onUpdate();
            assertEquals(null, session.requestProcessor.queue.poll(0));
            assertEquals("Alice W", app.displayName);
        } finally {
            session.notificationsEnabled = false;
            Emulator.giveBack(session, requests);
        }
    }

    @Test
    public void e_closingTheStoresAtExitKeepsTheAccount() throws Exception {
        // Closing and reopening the stores while signed out must keep the user id alice; signing
        // in again leaves alice online for the tests after.
        Emulator.signOutAlice();
        app.closeDatabase();
        app.ensureDatabase();
        assertEquals("alice", app.getUserId());
        Emulator.signInAlice();
    }

    @Test
    public void f0_aBadMessageLeavesTheRestOfItsBatchAndAStrangersAndAnEndedSessionsEventsAreIgnored() throws Exception {
        CometMessage batch = new CometMessage();
        // The first message has no msg field; the second must still be stored, so one bad entry
        // does not cost the rest of the batch.
        batch.payload = new JsonObject("{\"messages\":[{\"message\":{\"sender\":\"bob\",\"timeStamp\":1}},"
                + "{\"message\":{\"sender\":\"bob\",\"msg\":\"after a bad one\",\"timeStamp\":2}}]}");
        IncomingMessageHandler messages = new IncomingMessageHandler();
        messages.session = session;
        messages.handle(batch);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return inBox("after a bad one", 0);
            }
        });

        CometMessage stranger = new CometMessage();
        // An update about a sender not in the list is given to each of the three handlers; the
        // test fails if any of them throws.
        stranger.payload = new JsonObject("{\"sender\":\"nobody\",\"presenceState\":0,\"avatarPreference\":0,\"checksum\":\"c1\"}");
        BaseHandler[] handlers = {new BuddyInfoHandler(), new AvatarPrefsHandler(), new ContactUpdateHandler()};
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].session = session;
            handlers[i].handle(stranger);
        }

        // the end of a session signed out of before this one, handed on late, leaves this one
        CometMessage stale = new CometMessage();
        stale.name = "disconnect";
        stale.sid = "an earlier session";
        // The sid differs from the live session's, and after dispatch alice must still be online
        // and signed in.
        session.dispatch(stale);
        assertTrue(app.isOnline() && app.isSignedIn());
    }

    @Test
    public void f_aSessionTheServerForgotIsDroppedAndTheNextSignInGetsANewOne() throws Exception {
        // The server drops every session of alice's; the two waits confirm the app signs out and
        // the session has finished.
        server.endSessions("alice");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return !app.isSignedIn();
            }
        });
        Emulator.waitForSignOut(session);
        // As after a restart of the server: the session and cookies the program keeps are stale,
        // and a start resumes with them (a typed password would get a new token).
        server.forgetSignIn("alice");
        // setSignedIn(true) with no password makes tryLogin resume with the kept session, which
        // the server now refuses; the token must end up null, so signInAlice then signs in with
        // the password.
        app.setSignedIn(true);
        app.tryLogin();
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return !app.isSignedIn() && session.settings.getToken() == null;
            }
        });
        Emulator.signInAlice();
    }
}
