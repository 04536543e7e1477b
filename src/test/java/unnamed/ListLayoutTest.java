/*
 * Builds the add-buddy form's list at 240 px wide, moves its selection with key actions, and
 * paints it to an offscreen image, judging from one pixel whether a section header is at the top.
 * Another test lays out a BuddyCell holding an icon saved to the buddy icon store and checks that
 * the picture fits the row. The last test creates a group from the new-group screen and checks the
 * form's group chooser. Each test builds its own form or cell. Cleanup runs in finally blocks: the
 * icon and the group are removed and the shown screen is restored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a list shows after a rebuild or a move, a buddy's picture in its row, the add-buddy form's new group. */
public class ListLayoutTest {
    private static final int APP = MessengerMIDlet.APP_ID;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** The add-buddy form's list (three sections under headers) in a 100 px view. */
    private static TableView formList() {
        AddBuddyForm form = new AddBuddyForm();
        form.initialize(APP);
        TableView list = form.getRootFrame();
        // A 100 px height is shorter than the three sections, so moving down can scroll the first
        // header out of view.
        list.setBounds(new Rect(0, 0, 240, 100));
        return list;
    }

    /** Whether the list shows a section header's strip at its top. */
    private static boolean headerAtTop(TableView list) {
        Image shot = Image.createImage(240, 100);
        list.paint(shot.getGraphics(), new Rect(0, 0, 240, 100));
        int[] pixel = new int[1];
        // Reads the one pixel at (2, 2). The mask drops the alpha byte before the colour is
        // compared with the two header-strip colours.
        shot.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0xDDDDDD || (pixel[0] & 0xFFFFFF) == 0x555555;
    }

    private static void press(TableView list, int action, int times) {
        for (int i = 0; i < times; i++) {
            list.handleKey(0, action);
        }
    }

    @Test
    public void rebuiltRowsThatFitShowFromTheTopWithTheFirstHeader() {
        TableView list = formList();
        // Four presses of action 0 scroll the list until the first header is no longer at the top.
        press(list, 0, 4);
        assertFalse(headerAtTop(list));
        // At 1000 px every row fits, so after clearCells the list must show from its top, starting
        // with the first header.
        list.setBounds(new Rect(0, 0, 240, 1000));
        list.clearCells();
        assertTrue(headerAtTop(list));
    }

    @Test
    public void upToASectionsFirstRowShowsItsHeader() {
        TableView list = formList();
        press(list, 0, 4);
        // Three presses of action 1 after four of action 0 land on a section's first row, and that
        // must bring the section's header into view.
        press(list, 1, 3);
        assertTrue(headerAtTop(list));
    }

    @Test
    public void aBuddysPictureIsDrawnWholeWithinItsRow() throws Exception {
        YahooService app = YahooService.getInstance();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 48x48 PNG is enough, because only the drawn size and position are checked.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        app.buddyIcon.saveIcon("layout.test", new DataInputStream(new ByteArrayInputStream(png.toByteArray())), "h");
        try {
            BuddyViewController controller = (BuddyViewController) ManagerRegistry.getBuddyList(APP);
            BuddyCell cell = new BuddyCell("buddyCell", controller);
            // getIcon scales the picture to the avatar size, so its height is what the cell must
            // draw whole.
            Image picture = app.buddyIcon.getIcon("layout.test", app.getAvatarWidth(), app.getAvatarHeight());
            cell.picture.image = new Icon(picture, null, 0, 0, 0, 0);
            cell.setBounds(0, 0, 240, controller.getRowHeight(null, 0, 0));
            cell.layout();
            Rect drawn = cell.picture.getBounds();
            assertEquals(picture.getHeight(), drawn.size.height);
            // The picture keeps its full height and lies within the text view's height.
            assertTrue(drawn.position.y >= 0 && drawn.position.y + drawn.size.height <= cell.textView.getHeight());
        } finally {
            // Removes the saved icon even when an assertion fails, so no other test finds it.
            app.buddyIcon.remove("layout.test");
        }
    }

    @Test
    public void aGroupMadeInTheAddBuddyFormIsChosenThereAndListedInItsChooserOnce() throws Exception {
        DisplayManager display = DisplayManager.getInstance();
        // Remembers the current screen so that finally can put it back after the form is shown.
        BasePage shown = display.screen;
        AddBuddyForm form = ManagerRegistry.getAddBuddyForm(APP);
        form.show();
        form.createCell(null, 1, 0);
        // The menu's row count before the save is the baseline for the single extra row expected
        // after it.
        int listed = form.groupMenu.getItemRows();
        NameEditScreen newGroup = (NameEditScreen) ManagerRegistry.getNewGroupScreen(APP);
        // Saving "Pals" must both create the group and select it in the form's chooser.
        newGroup.commandAction(newGroup.save, new javax.microedition.lcdui.TextBox(null, "Pals", 64, 0));
        GroupDatabase groups = YahooService.getInstance().groupDatabase;
        try {
            assertEquals("Pals", form.groupChooser.getText());
            assertEquals(listed + 1, form.groupMenu.getItemRows());
            // The name again chooses that group; it is not made twice.
            newGroup.commandAction(newGroup.save, new javax.microedition.lcdui.TextBox(null, "pals", 64, 0));
            assertEquals("Pals", form.groupChooser.getText());
            assertEquals(listed + 1, form.groupMenu.getItemRows());
        } finally {
            // findByName("pals") locates the group saved as "Pals", the same lookup that let the
            // second save choose it.
            groups.remove(groups.findByName("pals"));
            // Action 8 closes the form; then the remembered screen is made current again.
            form.handleKey(0, 8);
            display.screen = shown;
        }
    }
}
