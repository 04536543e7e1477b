/*
 * Checks two kinds of settings. MessengerSettings written and flushed must be read back by a new
 * object on the same store name once the first has dropped its values. SessionSettings on a
 * PrefStore must hand each setter's value to the store, so a second reader sees it. A new username
 * wipes the token and the status but keeps the command sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccountStoreTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    @Test
    public void accountSettingsSurviveClosingTheStore() {
        MessengerSettings settings = new MessengerSettings("test_account", (short) 0);
        settings.setUserId("Buddy.One");
        settings.setPassword("secret");
        settings.setRememberPassword(true);
        settings.setEnabled(true);
        settings.setLoggedIn(true);
        settings.flush();
        // After clearIfSet the object holds nothing, so every value checked below has to come from
        // the store.
        settings.clearIfSet();
        assertFalse(settings.isSet());

        MessengerSettings reopened = new MessengerSettings("test_account", (short) 0);
        // The id comes back lower-cased: Buddy.One was stored as buddy.one.
        assertEquals("buddy.one", reopened.getUserId());
        assertEquals("secret", reopened.getPassword());
        assertTrue(reopened.isSavePassword());
        assertTrue(reopened.isEnabled());
        assertTrue(reopened.isLoggedIn());
        // Alerts and the flag value 16 were never set here; they are what a reopened account reads
        // by default.
        assertTrue(reopened.isAlertsEnabled());
        assertEquals(16, reopened.getAlertFlags());
        // delete removes the stored account, so a fresh object under the same name has no user id.
        reopened.delete();
        assertNull(new MessengerSettings("test_account", (short) 0).getUserId());
    }

    @Test
    public void sessionFieldsAreCommittedAndANewUsernameWipesTheSignInFields() {
        SessionSettings session = new SessionSettings(new PrefStore("test_session", 1, true));
        session.setUsername("amy");
        session.setToken("Amy");
        session.setCommandSeq("ames");
        session.setStatus(new PresenceStatus(2, "busy", true, 0));

        // A second SessionSettings on a new PrefStore of the same name sees the values, though
        // nothing was flushed.
        SessionSettings reread = new SessionSettings(new PrefStore("test_session", 1, true));
        assertEquals("Amy", reread.getToken());
        PresenceStatus status = reread.getStatus();
        assertEquals(2, status.presenceStatus);
        assertEquals("busy", status.customMessage);
        assertTrue(status.doNotDisturb);

        reread.setUsername("bob");
        assertNull(reread.getToken());
        assertNull(reread.getStatus());
        assertEquals("ames", reread.getCommandSeq());

        // A non-number written straight into field 22 makes getStatus give null rather than throw.
        reread.putField(22, "not a number");
        assertNull(reread.getStatus());
    }
}
