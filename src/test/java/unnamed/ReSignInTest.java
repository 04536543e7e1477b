package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.MessengerServer;

/**
 * Signing in again: after a sign-out, and after the memory-error dialog has reset the stores.
 * Each test starts and ends with alice signed out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReSignInTest {
    static final int APP = MessengerMIDlet.APP_ID;
    MessengerServer server;
    YahooService app;
    ImSession session;

    @Before
    public void start() throws Exception {
        Emulator.start();
        server = Emulator.server;
        app = YahooService.getInstance();
        session = ManagerRegistry.getContext(APP).getSession();
    }

    private void waitOnline() throws InterruptedException {
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return app.isOnline() && server.isPolling("alice");
            }
        });
    }

    /** Waits for a dialog and answers it. */
    private void answerDialog() throws InterruptedException {
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return DisplayManager.getInstance().getKeyHandler() instanceof AlertDialog;
            }
        });
        DisplayManager.getInstance().handleKey(0, 4);
    }

    @Test
    public void a_aTypedPasswordGetsANewTokenAndResumingKeepsTheStoredOne() throws Exception {
        Emulator.signInAlice();
        Emulator.signOutAlice();
        String token = session.settings.getToken();
        app.setSignedIn(true); // as a start resumes, with no password typed
        app.tryLogin();
        waitOnline();
        assertEquals(token, session.settings.getToken());
        Emulator.signOutAlice();

        server.forgetSignIn("alice"); // the stored token is stale: the right password signs in at once
        Emulator.signInAlice();
        Emulator.signOutAlice();

        ((SignInScreen) ManagerRegistry.getSignInScreen(APP)).signIn("alice", "nope", true);
        answerDialog();
        assertFalse(app.isOnline());
        assertFalse(server.isSignedIn("alice"));
    }

    @Test
    public void b_afterTheMemoryErrorResetTheStoresOpenAndSigningInWorks() throws Exception {
        Emulator.signInAlice();
        app.onStatusError(29, "out of memory"); // as the buddy download reports it
        answerDialog();
        Emulator.waitForSignOut(session);
        Emulator.signOutAlice(); // Sign Out from the list the reset left: the server's session ends now
        Emulator.signInAlice(); // and one Sign In signs in
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int processors = 0;
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            processors += "RequestProcessor".equals(threads[i].getName()) ? 1 : 0;
        }
        assertEquals(1, processors); // the reset's sign-out ended the old one: tasks run in order

        server.sendMessage("bob", "alice", "after the reset"); // kept in the stores opened again
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                ChatThread thread = app.getChatDatabase().findByAlias("bob");
                Vector ids = thread == null ? null : app.getMessageStore().listChildIdsIn(thread.id, 0);
                MessageDetails m = ids == null || ids.isEmpty() ? null
                        : app.getMessageStore().findById(((Long) ids.lastElement()).longValue(), 0);
                return m != null && "after the reset".equals(m.text);
            }
        });
        Emulator.signOutAlice();
    }
}
