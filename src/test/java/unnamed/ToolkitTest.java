/*
 * Exercises the UI toolkit directly, without the messenger screens. It covers key and pointer
 * routing through DisplayManager and SceneInputHandler, row layout left to right and right to
 * left, text wrapping and URL spans, sprite frames, and when the display paints again. start
 * brings up the emulator and creates a TextMeasurer and a YahooTheme before any test measures text
 * or asks the theme for an image. Tests that change display.screen or Config.rightToLeft put them
 * back in finally, since every test shares the one display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolkitTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        new TextMeasurer();
        new YahooTheme();
    }

    /** A row that records the keys it is given. */
    static final class Row extends TableCell {
        /**
         * -2 means no key has arrived yet; it matches none of the actions the asserts expect.
         */
        int lastAction = -2;

        Row() {
            super("row");
        }

        /**
         * Records the action and claims the key by returning true.
         */
        public boolean handleKey(int keyCode, int action) {
            lastAction = action;
            return true;
        }
    }

    @Test
    public void keyPressReachesTheActivatedWidget() {
        DisplayManager display = DisplayManager.getInstance();
        Row first = new Row();
        Row second = new Row();
        // activate hands the keys to this row, so the DOWN press and release reach it as action 0.
        assertTrue(first.activate());
        display.keyPressed(display.getKeyCode(Canvas.DOWN));
        display.keyReleased(display.getKeyCode(Canvas.DOWN));
        assertEquals(0, first.lastAction);

        // Taking the keys deactivates the holder; fire is action 4, the right soft key 8.
        assertTrue(second.activate());
        assertFalse(first.activated);
        display.keyPressed(display.getKeyCode(Canvas.FIRE));
        display.keyReleased(display.getKeyCode(Canvas.FIRE));
        assertEquals(4, second.lastAction);
        // -7 goes in as a raw key code rather than through getKeyCode and must come out as action
        // 8, while first stays at 0 because it no longer holds the keys.
        display.keyPressed(-7);
        display.keyReleased(-7);
        assertEquals(8, second.lastAction);
        assertEquals(0, first.lastAction);
        // Gives the keys back so later tests start with no row activated.
        second.deactivate();
    }

    @Test
    public void rowLaysOutSubtitleAccessoryAndTextAndPaintsItsHighlight() {
        TableCell row = new TableCell("row");
        row.paddingLeft = 4;
        row.paddingTop = 2;
        row.paddingBottom = 2;
        // The subtitle "3" is given a slot as wide as "99", as the expected text position below
        // shows.
        row.setSubtitle("3");
        row.setMode(3);
        row.setExpanded(true);
        row.setBounds(0, 0, 200, 40);
        row.state = 1;

        Image image = Image.createImage(200, 40);
        row.paint(image.getGraphics(), new Rect(0, 0, 200, 40));

        // Expected layout from the left: padding 4, subtitle slot w, a gap of 6, then 16 for the
        // accessory, so the text starts at 4 + w + 6 + 16. Its width is 196 − (w + 6) − 16, which
        // ends it at 200; e.g. w = 12 gives x 38 and width 162. Its height is 40 less 2 top and 2
        // bottom, so 36.
        int subtitle = TextMetrics.stringWidth("99", 1);
        int accessoryX = 4 + subtitle + 6;
        Rect text = row.textView.getBounds();
        assertEquals(accessoryX + 16, text.position.x);
        assertEquals(2, text.position.y);
        assertEquals(196 - (subtitle + 6) - 16, text.size.width);
        assertEquals(36, text.size.height);
        int[] pixel = new int[1];
        // Samples the bottom-right pixel (199, 39) for the highlight colour that state 1 paints.
        image.getRGB(pixel, 0, 1, 199, 39, 1, 1);
        assertEquals(10202, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void rightToLeftRowKeepsSubtitleAndTextApartInside() {
        // Config.rightToLeft is a static flag, so it is set back in finally for the tests that
        // follow.
        Config.rightToLeft = true;
        try {
            TableCell row = new TableCell("row");
            row.paddingLeft = 4;
            row.setSubtitle("3");
            row.setBounds(0, 0, 200, 40);
            row.layout();
            Rect subtitle = ((BasePage) row.children.elementAt(1)).getBounds();
            Rect text = row.textView.getBounds();
            // The padding of 4 now lands on the right, so the subtitle ends at 200 − 4 = 196, and
            // the text must end at or before the subtitle's left edge.
            assertEquals(196, subtitle.position.x + subtitle.size.width);
            assertTrue(text.position.x + text.size.width <= subtitle.position.x);
        } finally {
            Config.rightToLeft = false;
        }
    }

    @Test
    public void prefixedTextCellMeasuresItsLinesAtItsWidth() {
        PrefixedTextCell box = new PrefixedTextCell(null, null);
        box.setPrefix("Group");
        box.setText("Friends");
        box.setBounds(0, 0, 240, 10);
        box.measure();
        // Measured height is the line height for 255 plus the one for 1 plus 2, one line each for
        // prefix and text; the given height of 10 does not count.
        assertEquals(TextMetrics.getLineHeight(255) + TextMetrics.getLineHeight(1) + 2, box.getHeight());
    }

    @Test
    public void buttonPairCellShowsTheSecondBarOnlyInPairMode() {
        ButtonPairCell bars = new ButtonPairCell("bars", null, null);
        // Child 1 of the text view is the second bar; after layout, showPair leaves it visible and
        // showPrimary hides it.
        BasePage second = (BasePage) bars.textView.children.elementAt(1);
        bars.showPair("a", "b");
        bars.setBounds(0, 0, 240, 30);
        bars.layout();
        assertFalse(second.hidden);
        bars.showPrimary("a");
        bars.layout();
        assertTrue(second.hidden);
    }

    /** A page that keeps where the pointer pressed and tapped it. */
    static final class Touched extends BasePage {
        Vector points = new Vector();

        public boolean canHandle(Event e) {
            return true;
        }

        public void handlePointerEvent(Event e) {
            // Records only the first pointer action of each event as type:x,y; the asserts expect
            // a press as type 0 and a release as type 3.
            PointerAction at = (PointerAction) e.items.elementAt(0);
            points.addElement(at.type + ":" + at.x + "," + at.y);
        }
    }

    @Test
    public void pointerPressAndReleaseLandWhereTheyAre() {
        DisplayManager display = DisplayManager.getInstance();
        Touched page = new Touched();
        page.setBounds(0, 0, 240, 320);
        SceneInputHandler input = new SceneInputHandler();
        display.lock();
        BasePage shown = display.screen;
        try {
            // The page is made the screen under the lock so the pointer input lands on it, and the
            // old screen is put back before unlocking.
            display.screen = page;
            input.onPointerPressed(10, 50);
            input.onPointerReleased(10, 50);
        } finally {
            display.screen = shown;
            display.unlock();
        }
        assertEquals("0:10,50", page.points.elementAt(0));
        assertEquals("3:10,50", page.points.lastElement());
    }

    @Test
    public void themeCutsSpriteFramesAndIconPicksCells() {
        Icon group = BaseTheme.getInstance().getImage(68);
        assertEquals(16, group.getWidth());
        assertEquals(42, BaseTheme.getInstance().getImage(58).getWidth());

        int[] sheet = new int[32 * 16];
        for (int i = 0; i < sheet.length; i++) {
            // A 32×16 sheet: the left 16 columns red, the right 16 blue.
            sheet[i] = (i % 32) < 16 ? 0xFFFF0000 : 0xFF0000FF;
        }
        Icon icon = new Icon(Image.createRGBImage(sheet, 32, 16, true), new Rect(0, 0, 16, 16), 0, 0, 0, 0);
        // With a 16×16 cell, frame 1 is the blue half and frame 2 lies past the sheet; the pixel
        // drawn at (8, 8) must still be blue, so asking for frame 2 does not show the red half.
        icon.setFrame(1);
        icon.setFrame(2);
        Image out = Image.createImage(16, 16);
        icon.draw(out.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        out.getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void labelWrapsAtSpacesAndTruncatesTheLastLine() {
        // The width is exactly that of "alpha beta", so "gamma" starts a second line and the
        // newline puts "xy" on a third.
        int width = TextMetrics.stringWidth("alpha beta", 1);
        Vector lines = Label.wrap("alpha beta gamma\nxy", 1, width);
        assertEquals(3, lines.size());
        assertEquals("alpha beta", lines.elementAt(0));
        assertEquals("gamma", lines.elementAt(1));
        assertEquals("xy", lines.elementAt(2));

        Label label = new Label();
        label.setText("alpha beta gamma");
        // Without the newline the same width needs two lines, so the label is two line heights
        // tall.
        label.setWidth(width);
        assertEquals(2 * TextMetrics.getLineHeight(1), label.getHeight());

        // Cut to fit one line of this width, ending in "...".
        String cut = Label.truncate("alpha beta gamma", 1, width);
        assertTrue(cut.endsWith("..."));
        assertTrue(TextMetrics.stringWidth(cut, 1) <= width);
    }

    @Test
    public void foundUrlIsDrawnUnderlinedInItsColour() {
        String text = "see www.a.com now";
        // Scans the whole text, 0 to its length, with one URL matcher.
        Result[] found = TextBlockParser.parseBlocks(text, new PrefixMatcher[] {new UrlScanner()}, 0,
                text.length());
        assertEquals(1, found.length);
        assertEquals(12, found[0].getEnd());
        TextItem span = (TextItem) found[0];
        assertEquals("www.a.com", span.getText());
        Image image = Image.createImage(100, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 30);
        // The underline is sampled on row h, the line height: blue at x 1 and still white 2 pixels
        // past the width of "a", so the line stops before that x.
        span.paint(g, 0, 0, 4, 1);
        int[] pixel = new int[1];
        int h = TextMetrics.getLineHeight(1);
        image.getRGB(pixel, 0, 1, 1, h, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, TextMetrics.stringWidth("a", 1) + 2, h, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    /** A page that counts its paints; when told, its next paint makes its layout invalid. */
    static final class Counted extends BasePage {
        /**
         * paints counts every call; changeWhilePainting is a one-shot flag, cleared before the
         * layout is made invalid.
         */
        int paints = 0;
        boolean changeWhilePainting = false;

        public void paint(Graphics g, Rect clip) {
            paints++;
            if (changeWhilePainting) {
                changeWhilePainting = false;
                invalidateLayout();
            }
            super.paint(g, clip);
        }
    }

    @Test
    public void anIdleScreenIsNotPaintedAgainButChangesAre() throws Exception {
        final DisplayManager display = DisplayManager.getInstance();
        final Counted counted = new Counted();
        BasePage screen = new BasePage();
        TableCell row = new TableCell("row"); // its paint sets its background and sets it back
        screen.addChild(row);
        screen.addChild(counted);
        row.setBounds(0, 0, 240, 30);
        counted.setBounds(0, 40, 240, 30);
        // The screen is swapped under the lock and then a repaint is asked for; the wait below
        // proves the page was painted at least once.
        display.lock();
        display.screen = screen;
        display.unlock();
        display.repaint();
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return counted.paints > 0;
            }
        });
        // 300 ms lets any pending paints finish; over the next 500 ms at most 2 more may come, so
        // an unchanged screen is not painted in a loop.
        Thread.sleep(300);
        int idle = counted.paints;
        Thread.sleep(500);
        assertTrue(counted.paints <= idle + 2); // a late event of another test may paint once

        // A layout made invalid while painting is painted again in the same paint, at once.
        counted.changeWhilePainting = true;
        display.lock();
        try {
            idle = counted.paints;
            // One paint call with the flag set paints the page twice, once when it makes its
            // layout invalid and again within the same call, so idle + 2.
            display.paint(Image.createImage(240, 320).getGraphics());
            assertEquals(idle + 2, counted.paints);
        } finally {
            display.unlock();
        }

        final int painted = counted.paints;
        // Changing a row's text on the shown screen must lead to a new paint without any repaint
        // being asked for here.
        row.setText("changed"); // from another thread than the painting one, as the network does
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return counted.paints > painted;
            }
        });
    }
}
