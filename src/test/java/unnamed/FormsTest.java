/*
 * Fills in three forms of the running program and checks the request each one queues, or the alert
 * shown instead. Before each test the session's request queue is swapped for an empty one of the
 * test's, and queued or lastQueued poll the form's request from it. After each test, giveBack
 * returns the program's queue and the user id is restored. The settings test works through
 * simulated key presses and checks the saved show-offline flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings forms and the add-buddy form. While a test
 * runs, the session's requests go to a queue of the test's, so that the request a form makes
 * stays there to be looked at.
 */
public class FormsTest {
    private static final int APP = MessengerMIDlet.APP_ID;
    private ImSession session;
    /**
     * Restored after each test, since the add-buddy test overwrites the user id.
     */
    private String account;
    /**
     * The program's own queue, held aside while the test's queue takes its place.
     */
    private BoundedQueue requests;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void holdTheQueue() throws Exception {
        session = ManagerRegistry.getContext(APP).getSession();
        requests = session.requestProcessor.queue;
        session.requestProcessor.queue = new BoundedQueue(64);
        account = YahooService.getInstance().getUserId();
    }

    @After
    public void restart() throws Exception {
        // giveBack also wakes a request thread already waiting on the test's queue, so the
        // program's requests flow again.
        Emulator.giveBack(session, requests);
        YahooService.getInstance().setUserId(account);
    }

    private Object queued() throws Exception {
        // Polls with no wait; lastQueued's loop takes null to mean the queue is empty.
        return session.requestProcessor.queue.poll(0);
    }

    /** The last queued request of this kind, or null. */
    private Object lastQueued(Class kind) throws Exception {
        Object found = null;
        // Drains the whole queue, so requests of other kinds are dropped and the last match is
        // kept.
        for (Object task = queued(); task != null; task = queued()) {
            if (kind.isInstance(task)) {
                found = task;
            }
        }
        return found;
    }

    @Test
    public void statusChoiceAndMessageEndInThePresenceCall() throws Exception {
        ContactStatusForm form = new ContactStatusForm();
        form.initialize(APP);
        form.attach();
        TableView model = form.getModel();
        // Section 1 row 1 is busy (1036) on 10001; tapping its box picks it.
        ((CheckBoxCell) form.createCell(model, 1, 1)).checkBox.onTap(0, 0);
        // Row 2 of section 0 is always the custom status field.
        TextField message = (TextField) form.createCell(model, 0, 2);
        message.editor.setText("In a meeting");
        // onUpdate turns the picked row and the typed text into the queued PresenceSender.
        form.onUpdate();

        PresenceSender sent = (PresenceSender) lastQueued(PresenceSender.class);
        // The picked row is expected to give status code 2 with doNotDisturb set, together with
        // the typed message.
        assertEquals(2, sent.presence.presenceStatus);
        assertEquals("In a meeting", sent.presence.customMessage);
        assertTrue(sent.presence.doNotDisturb);
    }

    private static String shownAlert() {
        AlertDialog dialog = (AlertDialog) DisplayManager.getInstance().getKeyHandler();
        // The dialog is dismissed before its label is read, so the next entry is not blocked by
        // it.
        dialog.handleKey(0, 4);
        return ((Label) dialog.children.elementAt(0)).text;
    }

    private static void enter(AddBuddyForm form, String id) {
        // The id field is looked up by its localized label, string 1069.
        form.getNameField(LocalStrings.getString(1069)).setText(id);
        form.validateAndSubmit();
    }

    @Test
    public void addBuddyRefusesEmptyInvalidAndOwnIdsAndSubmitsAValidOne() throws Exception {
        AddBuddyForm form = new AddBuddyForm();
        form.initialize(APP);
        // Me.Here below differs from this id only in case and is expected to get its own alert.
        form.app.setUserId("me.here");
        form.show();

        enter(form, "");
        assertEquals(LocalStrings.getString(1134), shownAlert());
        enter(form, "9lives");
        assertEquals(LocalStrings.getString(1164), shownAlert());
        enter(form, "Me.Here");
        assertEquals(LocalStrings.getString(1081), shownAlert());
        // None of the three refused entries may have queued a request.
        assertEquals(null, queued());

        enter(form, "friend_1");
        ContactAddTask task = (ContactAddTask) queued();
        // A valid id is queued as a ContactAddTask that carries the id unchanged.
        assertEquals("friend_1", task.username);
    }

    @Test
    public void settingsFormTogglesShowOfflineAtTheKeypad() throws Exception {
        NotificationSettingsForm form = new NotificationSettingsForm();
        form.initialize(APP);
        DisplayManager display = DisplayManager.getInstance();
        // Put back after the presses, so later tests find the page as it was.
        BasePage shown = display.screen;
        form.show();
        // Recorded first, so the test passes whichever value the flag starts with.
        boolean before = form.app.isShowOffline();
        // Down focuses the first row, select turns its box, the left soft key saves.
        Emulator.press(display.getKeyCode(Canvas.DOWN));
        Emulator.press(display.getKeyCode(Canvas.FIRE));
        Emulator.press(-6);
        display.screen = shown;
        assertEquals(!before, form.app.isShowOffline());
    }
}
