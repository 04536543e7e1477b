package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import stubs.server.MessengerServer;

/**
 * Push notifications, against the stand-in server and the phone's push service stand-in. The
 * program has one account, which MessengerJobsTest signs alice into and out of; this test, run
 * before or after it, signs alice in and out within itself (after a sign-out the session keeps
 * the last account's login token, so another user cannot sign in on it) and leaves the program
 * signed out, its notification setting off and no chat marked to reopen.
 */
public class PushTest {
    static final int APP = MessengerMIDlet.APP_ID;

    @Test
    public void signInRegistersAMessageArrivesAsAPushAndSignOutUnregisters() throws Exception {
        Emulator.start();
        final MessengerServer server = Emulator.server;
        AppContext context = ManagerRegistry.getContext(APP);
        final ImSession session = context.getSession();
        final SavedSelection selection = (SavedSelection) context.selection;
        Emulator.waitForSignOut(session); // another test's, which drops what is queued meanwhile
        session.settings.setNotificationsOn(true); // notifications on
        try {
            ((SignInScreen) ManagerRegistry.getSignInScreen(APP)).signIn("alice", "alice-pw", true);
            Emulator.waitFor(new Emulator.Check() {
                public boolean holds() {
                    return session.isPushEnabled() && server.deviceTokens("alice").contains(session.deviceToken)
                            && server.isPolling("alice");
                }
            });
            final String token = session.deviceToken;

            // alice's client stops polling: a message to him goes out as a push, whose alert
            // marks the sender's chat to reopen and has the session poll again
            session.stopAsync();
            Emulator.waitFor(new Emulator.Check() {
                public boolean holds() {
                    return !server.isPolling("alice");
                }
            });
            server.sendMessage("bob", "alice", "are you there?");
            Emulator.waitFor(new Emulator.Check() {
                public boolean holds() {
                    return selection.pending && "bob".equals(selection.key) && server.isPolling("alice");
                }
            });

            ((BuddyViewController) ManagerRegistry.getBuddyList(APP)).onActionClick(null, 1016);
            Emulator.waitFor(new Emulator.Check() {
                public boolean holds() {
                    return !server.isSignedIn("alice");
                }
            });
            Emulator.waitForSignOut(session);
            assertNull(com.samsung.mpns.PushReceiver.getInstance().getToken());
            // the push service no longer knows the token, so the server drops it
            server.sendMessage("bob", "alice", "gone?");
            Emulator.waitFor(new Emulator.Check() {
                public boolean holds() {
                    return !server.deviceTokens("alice").contains(token);
                }
            });
        } finally {
            session.settings.setNotificationsOn(false);
            selection.pending = false;
            selection.key = null;
        }
    }
}
