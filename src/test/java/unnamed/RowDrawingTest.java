/*
 * Paints single rows and the footer bar onto off-screen images and counts or samples their pixels.
 * The checks are that a conversation row still shows its text once the focus moves off it, that
 * the sign-in form's remember box draws a mark when focused, and that a popup menu blanks the
 * footer's soft keys until it closes. Each test drives keys and paints while holding the display
 * lock. Each puts back, in finally or at its end, the screen, focus or layout it changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How rows and soft keys are drawn: a chosen row once the focus has left it, the sign-in form's
 * focused check box, and the screen's soft keys under a menu. Painted onto images, under the
 * display's lock, which painting takes too.
 */
public class RowDrawingTest {
    static final int APP = MessengerMIDlet.APP_ID;
    /**
     * Shared by all tests and set once in startProgram, after the emulator is running.
     */
    static YahooService app;
    static DisplayManager display;

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start();
        app = YahooService.getInstance();
        display = DisplayManager.getInstance();
    }

    /** Paints the page at its size on white and counts the dark (text) pixels. */
    private static int darkPixels(BasePage page) {
        // A mutable MIDP image starts white, so only drawn ink counts. A pixel is dark when the
        // mask 0xC0C0C0 leaves nothing, meaning red, green and blue are each below 0x40: white
        // gives 0xC0C0C0 and black gives 0.
        Image image = Image.createImage(page.getWidth(), page.getHeight());
        page.paint(image.getGraphics(), new Rect(0, 0, page.getWidth(), page.getHeight()));
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        image.getRGB(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        int dark = 0;
        for (int i = 0; i < pixels.length; i++) {
            dark += (pixels[i] & 0xC0C0C0) == 0 ? 1 : 0;
        }
        return dark;
    }

    /** A thread with the peer and one message from them. */
    private static ChatThread thread(String peer) throws Exception {
        // The message store is opened first, and the thread is saved before the message, whose
        // threadId is taken from it.
        app.getMessageStore().open();
        ChatThread thread = new ChatThread(new String[] {peer});
        app.getChatDatabase().saveOrUpdate(thread);
        MessageDetails message = app.getMessageStore().newMessage();
        message.text = "hello";
        message.threadId = thread.id;
        message.setFrom(peer);
        app.getMessageStore().save(message);
        return thread;
    }

    @Test
    public void aConversationOpenedAndLeftShowsItsTextWhenNotFocused() throws Exception {
        BasePage before = display.screen;
        // A second thread gives the list another row for the focus to move to after leaving the
        // one that was opened.
        ChatThread read = thread("kim");
        ChatThread other = thread("lou");
        display.lock();
        try {
            ((BuddyViewController) ManagerRegistry.getBuddyList(APP)).onActionClick(null, 1229);
            ConversationListScreen list = (ConversationListScreen) ManagerRegistry.getConversationList(APP);
            TableView rows = (TableView) list.getRootView().children.elementAt(1);
            // Presses down (action 0) index times, moving the focus from the first row to the row
            // of read; e.g. index 2 takes two presses.
            int index = app.getChatDatabase().indexOfId(read.id);
            for (int i = index; i > 0; i--) {
                list.handleKey(0, 0);
            }
            // Fire (action 4) opens the chat on the focused row, and the chat is dismissed again
            // at once, back to the list.
            list.handleKey(0, 4);
            ((ChatController) ManagerRegistry.getChat(APP)).dismiss();
            // Moves the focus off the row with action 1 when there is a row above it, otherwise
            // with action 0 to the row below.
            list.handleKey(0, index > 0 ? 1 : 0);
            assertTrue(rows.getCell() != rows.findCell("thread" + read.id));
            TableCell cell = rows.findCell("thread" + read.id);
            // Gives the cell a fixed 200×42 box at the origin so darkPixels paints it alone; more
            // than 20 dark pixels means its text was drawn.
            cell.setBounds(0, 0, 200, 42);
            assertTrue(darkPixels(cell) > 20);
            list.dismiss();
        } finally {
            // The screen is restored before unlocking so painting never finds the list left in
            // place; both threads are removed so later tests see the database as before.
            display.screen = before;
            display.unlock();
            app.getChatDatabase().removeById(read.id);
            app.getChatDatabase().removeById(other.id);
        }
    }

    @Test
    public void theSignInFormMarksItsFocusedCheckBox() {
        SignInScreen form = (SignInScreen) ManagerRegistry.getSignInScreen(APP);
        display.lock();
        try {
            BasePage root = form.getRootView();
            // Child 3 is taken as the remember box; the scan for the focused field starts at child
            // 1 and keeps its index so the focus can be returned there.
            BasePage remember = (BasePage) root.children.elementAt(3);
            int focused = 1;
            while (!((BasePage) root.children.elementAt(focused)).focused) {
                focused++;
            }
            // At most four down presses, enough to reach child 3 from child 1; the bound stops the
            // loop if the focus never lands there.
            for (int i = 0; i < 4 && !remember.focused; i++) {
                form.handleKey(0, 0);
            }
            // The box's real bounds are kept so they can be set back after it is painted at
            // 200×40.
            Rect bounds = remember.getBounds();
            remember.setSize(200, 40);
            Image image = Image.createImage(200, 40);
            remember.paint(image.getGraphics(), new Rect(0, 0, 200, 40));
            int[] pixel = new int[1];
            // Samples the pixel at the right edge and mid-height, x 199 and y 20, for the focused
            // mark's colour.
            image.getRGB(pixel, 0, 1, 199, 20, 1, 1);
            assertEquals(10202, pixel[0] & 0xFFFFFF);
            remember.setBounds(bounds.position.x, bounds.position.y, bounds.size.width, bounds.size.height);
            // Presses down until the first focused field has the focus again, leaving the form as
            // the next test expects it.
            while (!((BasePage) root.children.elementAt(focused)).focused) {
                form.handleKey(0, 0);
            }
        } finally {
            display.unlock();
        }
    }

    @Test
    public void aMenuHidesTheSoftKeysOfTheScreenUnderIt() {
        SignInScreen form = (SignInScreen) ManagerRegistry.getSignInScreen(APP);
        display.lock();
        try {
            // A 200×300 page gives the form's footer bar a size so it can be painted on its own.
            BasePage page = new BasePage();
            page.setBounds(0, 0, 200, 300);
            form.layoutScreen(page);
            assertTrue(darkPixels(form.footerBar) > 20);
            // A popup menu with one item; once shown over the current screen, the footer must
            // paint no dark pixel.
            PopupMenu menu = new PopupMenu(null, null, new int[] {1056}, null, 0);
            menu.show(display.screen, 0);
            assertEquals(0, darkPixels(form.footerBar));
            // The right soft key (action 8) closes the menu, after which the soft keys paint
            // again.
            menu.handleKey(0, 8);
            assertTrue(darkPixels(form.footerBar) > 20);
        } finally {
            // Lays the form out on its own screen again, undoing the layout on the throwaway page.
            form.layoutScreen(form.getScreen());
            display.unlock();
        }
    }
}
