package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text measures for layout: widths of text in a TextMetrics style or an lcdui Font, and text
 * cut to fit a width.
 */
public final class Dimens {
    private Dimens() {
    }

    public static int charWidth(char c, int flags) {
        return TextMetrics.stringWidth(String.valueOf(c), flags);
    }

    public static int getWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    /** The text, or as much of it as fits the width followed by "..."; up to lines lines. */
    public static String fit(String text, int width, int lines, Font font) {
        if (text == null || font.stringWidth(text) <= width * Math.max(1, lines)) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end) + "...") > width * Math.max(1, lines)) {
            end--;
        }
        return text.substring(0, end) + "...";
    }
}
