/*
 * Implements TextMetrics with MIDP fonts. Every call builds a proportional Font from the flags: 0
 * is small, 3 is large, 4 is large bold, 2 is medium bold, any other value is medium plain, and
 * the sign bit adds italic. So 0x80000002 gives an italic bold medium font. Drawing and measuring
 * split lines only at newline characters and do no width-based wrapping.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMeasurer extends TextMetrics {
    private Font getFont(int flags) {
        int face = Font.STYLE_PLAIN;
        // The sign bit requests an italic font
        if ((flags & 0x80000000) == Integer.MIN_VALUE) {
            face = Font.STYLE_ITALIC;
            flags &= 0x7FFFFFFF;
        }
        int size;
        switch (flags) {
            case 0:
                size = Font.SIZE_SMALL;
                break;
            case 3:
            case 4:
                size = Font.SIZE_LARGE;
                if (flags == 4) {
                    face |= Font.STYLE_BOLD;
                }
                break;
            default:
                size = Font.SIZE_MEDIUM;
                if (flags == 2) {
                    face |= Font.STYLE_BOLD;
                }
                break;
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, face, size);
    }

    public int textWidth(String text, int flags) {
        return getFont(flags).stringWidth(text);
    }

    public int substringWidth(String text, int flags, int start, int len) {
        return getFont(flags).substringWidth(text, start, len);
    }

    /**
     * end is an index into text. The scan runs backward, summing char widths until a line
     * break or until maxWidth is exceeded. Chars from the returned index up to end fit. 0 means
     * all of them fit.
     */
    public int findLineBreak(String text, int end, int flags, int maxWidth, boolean unused) {
        int breakAt = end;
        int lineWidth = 0;
        Font font = getFont(flags);
        for (; breakAt > 0; breakAt--) {
            char c = text.charAt(breakAt - 1);
            if (c == '\n' || c == '\r') {
                break;
            }
            if ((lineWidth += font.charWidth(c)) > maxWidth) {
                break;
            }
        }
        return breakAt;
    }

    public int charWidth(char ch, int flags) {
        return getFont(flags).charWidth(ch);
    }

    public int fontHeight(int flags) {
        return getFont(flags).getHeight();
    }

    public int drawText(Graphics g, String text, int x, int y, int clip, int flags,
            int color, boolean wrap, boolean unused, int leading) {
        if (text == null) {
            return 0;
        }
        int originY = y;
        Font font = applyFont(g, flags, color);
        int lineHeight = font.getHeight();
        int start = 0;
        // Only '\n' ends a line, whatever wrap says. clip is combined with Graphics.TOP and passed
        // as the anchor. "a\nb" draws two lines and returns twice the font height. A trailing '\n'
        // adds no empty line.
        while (start < text.length()) {
            int newline = text.indexOf('\n', start);
            if (newline == -1) {
                newline = text.length();
            }
            g.drawSubstring(text, start, newline - start, x, y, clip | Graphics.TOP);
            y += lineHeight;
            start = newline + 1;
        }
        return y - originY;
    }

    private Font applyFont(Graphics g, int flags, int color) {
        g.setColor(color);
        Font font = getFont(flags);
        g.setFont(font);
        return font;
    }

    /**
     * Line height comes from TextMetrics.getLineHeight, not from the font. A negative maxLines
     * means a cap of 65535, empty text gives 0, and "a\nb" or "a\nb\n" both count two lines.
     */
    public int measureHeight(String text, int flags, int maxLines) {
        int height = 0;
        int pos = 0;
        int lines = 0;
        if (maxLines < 0) {
            maxLines = 65535;
        }
        for (; pos < text.length() && lines < maxLines; pos++) {
            height += TextMetrics.getLineHeight(flags);
            lines++;
            if ((pos = text.indexOf('\n', pos)) == -1) {
                break;
            }
        }
        return height;
    }
}
