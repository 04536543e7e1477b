package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawing for rows that paint their own text, over TextMetrics: line heights of the title
 * (style 1), text (style 0) and small text styles, and text cut to a width.
 */
public final class TextRenderer {
    public static int titleHeight = TextMetrics.getLineHeight(1);
    public static int textHeight = TextMetrics.getLineHeight(0);
    public static int smallTextHeight = TextMetrics.getLineHeight(0);

    private TextRenderer() {
    }

    public static int stringWidth(String text, int flags) {
        return TextMetrics.stringWidth(text, flags);
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int flags,
            boolean wrap, int color) {
        TextMetrics.drawText(g, text, x, y, anchor, flags, wrap, color);
    }

    public static void drawText(String text, int flags, Graphics g, int x, int y, int color) {
        TextMetrics.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT, flags, false, color);
    }

    /** The text cut to fit the width with "..." after it; up to lines lines of it. */
    public static String truncate(String text, int width, int lines, int flags) {
        if (text == null || TextMetrics.stringWidth(text, flags) <= width * Math.max(1, lines)) {
            return text;
        }
        return Label.truncate(text, flags, width * Math.max(1, lines));
    }
}
