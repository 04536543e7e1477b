package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The font metrics and text drawing back-end behind static calls. Creating the back-end (a
 * TextMeasurer) installs it and sets the row heights. Font flags: 0 small, 1 medium, 2 medium
 * bold, 3 large, 4 large bold; the sign bit adds italic.
 */
public abstract class TextMetrics {
    private static TextMetrics instance;

    /** Height of a line of medium text. */
    public static int lineHeight;
    /** Height of a name row (medium) and of the status row under it (small). */
    public static int rowHeight;
    public static int subRowHeight;

    protected TextMetrics() {
        instance = this;
        lineHeight = fontHeight(1);
        rowHeight = fontHeight(1);
        subRowHeight = fontHeight(0);
    }

    public abstract int textWidth(String text, int flags);

    public abstract int fontHeight(int flags);

    public abstract int drawText(Graphics g, String text, int x, int y, int anchor, int flags,
            int color, boolean wrap, boolean unused, int leading);

    public static int stringWidth(String text, int flags) {
        return instance.textWidth(text, flags);
    }

    public static int getLineHeight(int flags) {
        return instance.fontHeight(flags);
    }

    /** Draws black text with its top left corner at x, y. */
    public static void drawText(String text, int flags, Graphics g, int x, int y) {
        instance.drawText(g, text, x, y, Graphics.LEFT, flags, 0, false, false, 0);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int flags,
            boolean wrap, int color) {
        instance.drawText(g, text, x, y, anchor, flags, color, wrap, false, 0);
    }
}
