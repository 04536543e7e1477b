/*
 * Drives PopupMenu and AlertDialog with key presses that Emulator sends through DisplayManager,
 * recording what their listeners receive in final one-element arrays. Each test holds
 * DisplayManager's lock for its whole body and releases it in finally, even when an assertion
 * fails. showScreen makes a fresh 240x320 BasePage the current screen; menus and dialogs attach to
 * it as children, and the tests count those children to see that a menu or dialog has closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        new TextMeasurer();
        new YahooTheme();
    }

    private static BasePage showScreen() {
        BasePage screen = new BasePage();
        screen.setBounds(0, 0, 240, 320);
        // Assigning screen directly makes this page the parent that menus and dialogs attach to.
        DisplayManager.getInstance().screen = screen;
        return screen;
    }

    @Test
    public void popUpMenuPickReachesItsListener() {
        DisplayManager.getInstance().lock();
        try {
            popUpMenu();
        } finally {
            DisplayManager.getInstance().unlock();
        }
    }

    private void popUpMenu() {
        BasePage screen = showScreen();
        // One-element arrays let the anonymous listener write values that the test reads back.
        final int[] picked = {0};
        final PopupMenu[] from = {null};
        PopupMenu menu = new PopupMenu(null, new MenuListener() {
            public void onEvent(PopupMenu list, int event) {
                from[0] = list;
                picked[0] = event;
            }
        }, new int[] {1056, 1027, 1052}, null, 1);
        menu.show(screen, 80);

        DisplayManager display = DisplayManager.getInstance();
        // One Down and then Fire pick the second entry, so onEvent receives its ID, 1027, and not
        // an index.
        Emulator.press(display.getKeyCode(Canvas.DOWN));
        Emulator.press(display.getKeyCode(Canvas.FIRE));
        assertEquals(1027, picked[0]);
        assertSame(menu, from[0]);
        // Picking closes the menu: the screen no longer holds it and a key no longer reaches it.
        assertEquals(0, screen.children.size());
        picked[0] = 0;
        // A second Fire after the pick must not reach the closed menu, so picked stays 0.
        Emulator.press(display.getKeyCode(Canvas.FIRE));
        assertEquals(0, picked[0]);

        // Back cancels with -1.
        menu.show(screen, 80);
        Emulator.press(-8);
        assertEquals(-1, picked[0]);
    }

    @Test
    public void yesNoDialogAnswerReachesItsListener() {
        DisplayManager.getInstance().lock();
        try {
            yesNoDialog();
        } finally {
            DisplayManager.getInstance().unlock();
        }
    }

    private void yesNoDialog() {
        BasePage screen = showScreen();
        final int[] answers = {0, 0};
        DialogListener listener = new DialogListener() {
            public void onWillDismissDialog(AlertDialog dialog, int result) {
                answers[0] = result;
            }

            public void onDialogDismissed(AlertDialog dialog, int result) {
                // Packs the dialog's id and its result into one number: 303 * 10000 + 1074 =
                // 3031074, showing both callbacks came from the same dialog.
                answers[1] = dialog.id * 10000 + result;
            }
        };
        AlertDialog dialog = new AlertDialog(null, LocalStrings.getString(1053), listener, AlertDialog.YES_NO);
        dialog.id = 303;
        dialog.show();
        // show() with no parent given attaches the dialog to the current screen.
        assertSame(screen, dialog.parent);
        // Key -6 answers 1074; onWillDismissDialog receives the plain result, and
        // onDialogDismissed receives it packed with the id.
        Emulator.press(-6);
        assertEquals(1074, answers[0]);
        assertEquals(303 * 10000 + 1074, answers[1]);
        assertEquals(0, screen.children.size());

        new AlertDialog(null, "?", listener, AlertDialog.YES_NO).show();
        // Key -7 on a second dialog answers 1075.
        Emulator.press(-7);
        assertEquals(1075, answers[0]);
    }

    @Test
    public void dialogsShownWhileTheScreensChangeKeepTheKeys() {
        DisplayManager.getInstance().lock();
        try {
            dialogsFollowTheScreen();
        } finally {
            DisplayManager.getInstance().unlock();
        }
    }

    private void dialogsFollowTheScreen() {
        showScreen();
        final int[] answers = {0};
        DialogListener listener = new DialogListener() {
            public void onWillDismissDialog(AlertDialog dialog, int result) {
            }

            public void onDialogDismissed(AlertDialog dialog, int result) {
                answers[0]++;
            }
        };
        // Two dialogs are stacked on the first screen before another screen is shown.
        AlertDialog under = new AlertDialog(null, "1", listener, 1010);
        under.show();
        AlertDialog over = new AlertDialog(null, "2", listener, 1010);
        over.show();
        ViewController next = new ViewController();
        next.show(); // as a network event shows another screen
        BasePage page = next.getScreen();
        // Both dialogs have moved to the newly shown screen's page.
        assertSame(page, under.parent);
        assertSame(page, over.parent);

        DisplayManager display = DisplayManager.getInstance();
        // The first key answers the top dialog and leaves the one beneath as key handler. The
        // second key answers that one, so the listener counts 2 and no handler remains.
        Emulator.press(-6);
        assertSame(under, display.getKeyHandler());
        Emulator.press(-6);
        assertEquals(2, answers[0]);
        assertEquals(0, page.children.size());
        assertNull(display.getKeyHandler());
    }
}
