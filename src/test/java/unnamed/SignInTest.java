/*
 * Drives the sign-in form against the server from Emulator, checking what gets stored, what the
 * server sees, and which screen and dialog follow. Before each test, signedOut waits until the
 * session has signed out. The helpers wait for alice to be online on both sides, sign her out
 * through the buddy list, or answer a dialog shown over the form with fire (action 4). Tests run
 * in name order, so e, the refused sign-in, runs after c and d although it is written above them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.MessengerServer;

/**
 * The sign-in form's choices, a refused sign-in, being dropped by the server and stacked dialogs,
 * against the stand-in. Each test starts and ends signed out, with the invisible box off; the
 * refused sign-in comes last and leaves no login token, as the other test classes expect.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    static final int APP = MessengerMIDlet.APP_ID;
    MessengerServer server;
    YahooService app;
    SignInScreen form;
    ImSession session;

    @Before
    public void signedOut() throws Exception {
        Emulator.start();
        server = Emulator.server;
        app = YahooService.getInstance();
        // Fetched in every @Before, since JUnit builds a new instance of the class for each test.
        form = (SignInScreen) ManagerRegistry.getSignInScreen(APP);
        session = ManagerRegistry.getContext(APP).getSession();
        Emulator.waitForSignOut(session);
    }

    private void waitOnline() throws InterruptedException {
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // Both sides must agree: the app's online flag and the server's sign-in record.
                return app.isOnline() && server.isSignedIn("alice");
            }
        });
    }

    /**
     * Signs out through the buddy list's action, then waits first for the server to drop alice and
     * then for the session to finish signing out.
     */
    private void signOut() throws InterruptedException {
        ((BuddyViewController) ManagerRegistry.getBuddyList(APP)).onActionClick(null, 1016);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return !server.isSignedIn("alice");
            }
        });
        Emulator.waitForSignOut(session);
    }

    /** Waits for the sign-in form under a dialog, and answers the dialog. */
    private void waitForFormAndDialog() throws InterruptedException {
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // Both must hold: the form is the screen and an alert holds the keys, so a dialog
                // over some other screen does not count.
                return DisplayManager.getInstance().screen == form.getScreen()
                        && DisplayManager.getInstance().getKeyHandler() instanceof AlertDialog;
            }
        });
        DisplayManager.getInstance().handleKey(0, 4);
    }

    @Test
    public void a_anUntickedBoxStoresNoPassword() throws Exception {
        form.signIn("alice", "alice-pw", false);
        // Read right after signIn returns, before alice is online, so the choice not to keep the
        // password must already be stored; nullToEmpty lets a missing and an empty password both
        // pass.
        YahooSettings stored = new YahooSettings(); // what a restart reads
        assertEquals("", Strings.nullToEmpty(stored.getPassword()));
        assertFalse(stored.isSavePassword());
        waitOnline();
        signOut();
    }

    @Test
    public void b_signingInInvisibleShowsTheUserOfflineToBuddies() throws Exception {
        form.show();
        // Text fields are filled in order, the first with the id and the rest with the password,
        // and the last check box is kept.
        Vector rows = form.getRootView().children;
        int field = 0;
        CheckBox box = null; // the last, the invisible box
        for (int i = 0; i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof TextField) {
                ((TextField) rows.elementAt(i)).setText(field++ == 0 ? "alice" : "alice-pw");
            } else if (rows.elementAt(i) instanceof CheckBox) {
                box = (CheckBox) rows.elementAt(i);
            }
        }
        // Fire on the box ticks it before the sign-in action is taken.
        box.handleKey(0, 4);
        try {
            form.onActionClick(null, 1225);
            waitOnline();
            assertFalse(server.isVisible("alice"));
            signOut();
        } finally {
            // Turns the invisible setting off and flushes it even when the test fails, since every
            // test expects to start with the box off.
            app.setSignInInvisible(false);
            app.settings().flush();
        }
    }

    @Test
    public void e_aRefusedSignInEndsOnTheFormWithTheId() throws Exception {
        // A wrong password with the box ticked; once the dialog is answered the app must be
        // offline and the form must still hold the typed id.
        form.signIn("alice", "wrong", true);
        waitForFormAndDialog();
        assertFalse(app.isOnline());
        Vector rows = form.getRootView().children;
        // Only the first text field, the id, is checked; the loop stops there.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof TextField) {
                assertEquals("alice", ((TextField) rows.elementAt(i)).getText());
                break;
            }
        }
    }

    @Test
    public void c_aSessionEndedByTheServerShowsTheDialogAndSigningInAgainWorks() throws Exception {
        form.signIn("alice", "alice-pw", true);
        waitOnline();
        // Ending alice's sessions on the server must take the app offline and signed out, with a
        // dialog over the form, and a new sign-in must then work.
        server.endSessions("alice");
        waitForFormAndDialog();
        assertFalse(app.isOnline());
        assertFalse(app.isSignedIn());
        form.signIn("alice", "alice-pw", true);
        waitOnline();
        // Waits for polling as well, so the new session is doing its work and not only signed in.
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.isPolling("alice");
            }
        });
        signOut();
    }

    @Test
    public void d_aDialogUnderAnAnsweredOneAnswersKeys() throws Exception {
        // Collects dialogs in the order they are dismissed.
        final Vector answered = new Vector();
        DialogListener listener = new DialogListener() {
            public void onWillDismissDialog(AlertDialog dialog, int result) {
            }

            public void onDialogDismissed(AlertDialog dialog, int result) {
                answered.addElement(dialog);
            }
        };
        DisplayManager display = DisplayManager.getInstance();
        KeyHandler before = display.getKeyHandler();
        // Under is shown first and over on top of it; two fire presses answer over and then under,
        // so under is the second one recorded and the key handler returns to the one from before.
        AlertDialog under = new AlertDialog(null, "under", listener, 1010);
        AlertDialog over = new AlertDialog(null, "over", listener, 1010);
        under.show();
        over.show();
        display.handleKey(0, 4);
        display.handleKey(0, 4);
        assertEquals(2, answered.size());
        assertSame(under, answered.elementAt(1));
        assertSame(before, display.getKeyHandler());
        // A null parent shows under was taken off the display once answered.
        assertTrue(under.parent == null);
    }
}
