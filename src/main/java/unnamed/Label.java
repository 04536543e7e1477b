package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text label: wraps its text at word breaks to its width inside a margin, shows as many lines
 * as its height holds and ends the last one with "..." when text is left over. The text colour
 * follows the state of the nearest FocusableWidget above it.
 */
public class Label extends BasePage {
    private static final String ELLIPSIS = "...";

    public String text = null;
    /** TextMetrics font flags. */
    private int flags = 1;
    private int margin = 0;
    /** ARGB text colour per FocusableWidget state. */
    private final int[] colors = new int[4];

    /** Sets the text and re-measures the height at the current width. */
    public final void setText(String text) {
        this.text = text;
        setWidth(getWidth());
    }

    /** Sets the text and keeps the size. */
    public final void setLabelText(String text) {
        this.text = text;
        invalidate();
    }

    public final void setMargin(int margin) {
        this.margin = margin;
        invalidate();
    }

    public final void setTextStyle(int flags) {
        this.flags = flags;
        invalidate();
    }

    public final void setTextSize(int flags) {
        setTextStyle(flags);
    }

    public final void setTextColor(int argb, int state) {
        colors[state] = argb;
        invalidate();
    }

    public final void setColor(int rgb) {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = rgb;
        }
        invalidate();
    }

    /** An inactive label is not shown. */
    public final void setActive(boolean active) {
        hidden = !active;
        invalidate();
    }

    /** Sizes the label to its text on one line, plus the margin. */
    public final void updateBounds() {
        int w = text == null ? 0 : TextMetrics.stringWidth(text, flags);
        setSize(w + 2 * margin, TextMetrics.getLineHeight(flags) + 2 * margin);
    }

    /** Sets the width and takes the height of all the lines the text wraps to there. */
    public final void setWidth(int width) {
        int lines = wrap(text, flags, width - 2 * margin).size();
        int height = lines == 0 ? 0
                : lines * TextMetrics.getLineHeight(flags) + (lines - 1) * getSpacing();
        setSize(width, height + 2 * margin);
    }

    public void paint(Graphics g, Rect clip) {
        super.paint(g, clip);
        int width = getWidth() - 2 * margin;
        Vector lines = wrap(text, flags, width);
        int step = TextMetrics.getLineHeight(flags) + getSpacing();
        int shown = Math.max(1, (getHeight() - 2 * margin + getSpacing()) / step);
        int color = colors[stateOfRow()] & 0xFFFFFF;
        for (int i = 0; i < lines.size() && i < shown; i++) {
            String line = (String) lines.elementAt(i);
            if (i == shown - 1 && lines.size() > shown) {
                line = truncate(line, flags, width);
            }
            TextMetrics.drawText(g, line, margin, margin + i * step, Graphics.TOP | Graphics.LEFT,
                    flags, false, color);
        }
    }

    private int stateOfRow() {
        for (BasePage p = parent; p != null; p = p.parent) {
            if (p instanceof FocusableWidget) {
                return ((FocusableWidget) p).state;
            }
        }
        return 0;
    }

    /** The line shortened until it fits the width with "..." after it. */
    static String truncate(String line, int flags, int width) {
        int end = line.length();
        while (end > 0 && TextMetrics.stringWidth(line.substring(0, end) + ELLIPSIS, flags) > width) {
            end--;
        }
        return line.substring(0, end) + ELLIPSIS;
    }

    /**
     * Splits at line breaks, then at the last space that fits the width; a word wider than the
     * width is split between characters. Spaces at a break are dropped.
     */
    static Vector wrap(String text, int flags, int width) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int nl = text.indexOf('\n', start);
            int stop = nl == -1 ? len : nl;
            int from = start;
            do {
                int end = from;
                int lastSpace = -1;
                while (end < stop && TextMetrics.stringWidth(text.substring(from, end + 1), flags) <= width) {
                    if (text.charAt(end) == ' ') {
                        lastSpace = end;
                    }
                    end++;
                }
                if (end < stop && text.charAt(end) != ' ' && lastSpace > from) {
                    end = lastSpace;
                } else if (end == from && end < stop) {
                    end++;
                }
                lines.addElement(text.substring(from, end));
                from = end;
                while (from < stop && text.charAt(from) == ' ') {
                    from++;
                }
            } while (from < stop);
            if (nl == -1) {
                break;
            }
            start = nl + 1;
        }
        return lines;
    }
}
