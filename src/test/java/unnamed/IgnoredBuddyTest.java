/*
 * Three tests run in name order on one signed-in session for alice, sharing the server, service
 * and ignore-list screen set up in signIn. Test a blocks bob through the buddy options and checks
 * that a chat send to him is refused. Test b ignores hank as a second ID, opens the ignore list
 * and removes one row, checking both the screen and the server. Test c removes the last row. The
 * fixed order matters: b expects bob still ignored after a, and c works on the single row that b
 * leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.MessengerServer;

/**
 * Ignored buddies, against the stand-in server: an ignored buddy is blocked, so a message to him
 * is refused with dialog 1133; Remove on the ignore list takes the ID picked with the keys and
 * unblocks him. It signs alice in and out within itself and leaves her ignoring no one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IgnoredBuddyTest {
    static final int APP = MessengerMIDlet.APP_ID;
    /**
     * Set once in signIn and read by every test, so each test sees the state the one before it
     * left.
     */
    static MessengerServer server;
    static YahooService app;
    static IgnoreListScreen scene;

    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        server = Emulator.server;
        // hank must exist on the server before test b can ignore him.
        server.addUser("hank", "hank-pw");
        app = YahooService.getInstance();
        scene = ManagerRegistry.getIgnoreList(APP);
        Emulator.signInAlice();
    }

    @AfterClass
    public static void signOut() throws Exception {
        Emulator.signOutAlice();
    }

    @Test
    public void a_aMessageToAnIgnoredBuddyShowsDialog1133AndIsNotSent() throws Exception {
        // Makes bob the buddy the options act on. Action 1224 then runs, and the wait polls until
        // the contact list marks bob blocked, because that flag is set asynchronously.
        ManagerRegistry.getBuddyOptions(APP).setBuddy(app.getContactList().find("bob"), null);
        ManagerRegistry.getBuddyOptions(APP).onActionClick(null, 1224);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return app.getContactList().find("bob").blocked;
            }
        });
        ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
        chat.resetChat();
        chat.setBuddyId("bob");
        Emulator.sendIsRefused(chat, "bob", "refused while ignored", 1133);
    }

    @Test
    public void b_removeTakesTheIdPickedWithDownOnScreenAndServer() throws Exception {
        final AppContext context = ManagerRegistry.getContext(APP);
        context.getSession().ignoreUser("hank");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // Two IDs means bob, ignored in test a, plus hank.
                return context.ignoredIds.size() == 2;
            }
        });
        ((BuddyViewController) ManagerRegistry.getBuddyList(APP)).onActionClick(null, 1013);
        // The buddy-list action and this settings-form cell lead to the ignore list; the wait
        // below holds until the list the screen requested has arrived.
        ManagerRegistry.getSettingsForm(APP).onCellChosen(null, null, 0, 1);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return !context.scheduled; // the list the screen asked for is in
            }
        });
        // The list starts with two rows. One action-0 key and one action-5 key leave only bob, so
        // the ID removed was hank, and the server must then show bob as the only ignored ID.
        assertEquals(2, scene.getRowCount(scene.list, 0));
        scene.handleKey(0, 0);
        scene.handleKey(0, 5);
        assertEquals(1, scene.getRowCount(scene.list, 0));
        assertEquals("bob", scene.list.getCell().textView.text);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.ignoredBy("alice").size() == 1 && server.ignoredBy("alice").contains("bob");
            }
        });
    }

    @Test
    public void c_removingAnIgnoredBuddyUnblocksHim() throws Exception {
        // bob is now the only row, so action 5 removes him; his blocked flag clears at once, while
        // the server side is waited for.
        scene.handleKey(0, 5);
        assertFalse(app.getContactList().find("bob").blocked);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.ignoredBy("alice").isEmpty();
            }
        });
        // Action 8 leaves the ignore list, and dismiss closes the settings form that test b
        // opened.
        scene.handleKey(0, 8);
        ManagerRegistry.getSettingsForm(APP).dismiss();
    }
}
