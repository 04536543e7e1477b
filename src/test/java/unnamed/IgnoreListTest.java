/*
 * Exercises the ignore list against the test server, with alice signed in for the whole class. The
 * three tests share state and run in name order. a_ leaves bob ignored on the server and in the
 * session's ignoredIds; b_ opens the list through Settings and expects bob in it; c_ removes him
 * and closes the screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.MessengerServer;

/**
 * The ignore list, against the stand-in server: alice ignores bob from his buddy options, sees
 * him on Settings → Ignore List and takes him off again. Like PushTest, it signs alice in and
 * out within itself and leaves the program signed out and alice ignoring no one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IgnoreListTest {
    static final int APP = MessengerMIDlet.APP_ID;
    static MessengerServer server;
    static AppContext context;
    static BuddyViewController buddyList;
    /**
     * Fetched once in signIn and shared by the ordered tests; scene is the screen b_ and c_ act
     * on.
     */
    static IgnoreListScreen scene;

    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        server = Emulator.server;
        context = ManagerRegistry.getContext(APP);
        buddyList = (BuddyViewController) ManagerRegistry.getBuddyList(APP);
        scene = ManagerRegistry.getIgnoreList(APP);
        Emulator.signInAlice();
    }

    @AfterClass
    public static void signOut() throws Exception {
        Emulator.signOutAlice();
    }

    @Test
    public void a_ignoringABuddyAddsHimAndASecondIgnoreSaysAlreadyIgnored() throws Exception {
        BuddyOptionsScreen options = ManagerRegistry.getBuddyOptions(APP);
        // The options act on bob's entry from the contact list loaded at sign-in.
        options.setBuddy(YahooService.getInstance().getContactList().find("bob"), null);
        options.onActionClick(null, 1224);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // Both the server and the session's ignoredIds must show bob before the second
                // attempt.
                return server.ignoredBy("alice").contains("bob") && context.ignoredIds != null && context.ignoredIds.contains("bob");
            }
        });
        // Remembered so that the wait below only accepts a dialog shown after the second ignore.
        final Object shown = DisplayManager.getInstance().getKeyHandler();
        options.onActionClick(null, 1224);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                Object dialog = DisplayManager.getInstance().getKeyHandler();
                return dialog instanceof AlertDialog && dialog != shown;
            }
        });
        AlertDialog dialog = (AlertDialog) DisplayManager.getInstance().getKeyHandler();
        assertEquals(LocalStrings.getString(1029), ((Label) dialog.children.elementAt(0)).text);
        dialog.handleKey(0, 4);
    }

    @Test
    public void b_settingsIgnoreListKeepsTheSessionAndListsTheIgnoredBuddy() throws Exception {
        // Cleared so the screen cannot rely on what a_ left in the session.
        context.ignoredIds = null;
        buddyList.onActionClick(null, 1013);
        // Row 1 of section 0 opens the ignore list, as the wait on scene's cell expects.
        ManagerRegistry.getSettingsForm(APP).onCellChosen(null, null, 0, 1);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return scene.list.getCell() != null && "bob".equals(scene.list.getCell().textView.text);
            }
        });
        // Opening the list must not sign alice out.
        assertTrue(server.isSignedIn("alice"));
    }

    @Test
    public void c_removingTheIgnoredBuddyEmptiesTheListOnScreenAndServer() throws Exception {
        scene.onActionClick(null, 1033);
        // The row is expected to go at once, before the server has applied the removal.
        assertNull(scene.list.getCell());
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.ignoredBy("alice").isEmpty();
            }
        });
        scene.onActionClick(null, 1056);
        ManagerRegistry.getSettingsForm(APP).dismiss();
    }
}
