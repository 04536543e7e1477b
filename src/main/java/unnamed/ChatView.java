package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The chat's messages, one after another, each with the segments TextBlockParser found in it:
 * an emoticon (MatchSegment) is drawn as its icon cell, a web address or phone number (a
 * ParagraphItem) underlined, the text between them plain. The messages wrap at spaces to the
 * width. After the messages change the newest line is at the bottom; scroll moves the lines
 * shown, up to the first line and down to that bottom.
 */
final class ChatView extends Label {
    /** Font flags of the plain text. */
    private static final int FLAGS = 1;

    /** The messages: the text and its segments, in pairs. */
    private final Vector messages = new Vector();
    /** The laid-out lines, each a Vector of Runs. */
    final Vector lines = new Vector();
    /** The first line shown, and the first line that shows the last one at the bottom. */
    int top = 0;
    private int last = 0;
    /** Where the next piece goes on the last line. */
    private int x = 0;

    /** A piece of a line: the characters of text from start to end (null text: an icon). */
    static final class Run {
        /** The segment it draws, or null for plain text. */
        Result item;
        String text;
        int start;
        int end;
        int width;
        int height;
    }

    final void clear() {
        messages.removeAllElements();
        invalidateLayout();
    }

    /** Adds a message with the segments found in it, in order. */
    final void add(String text, Result[] segments) {
        messages.addElement(text);
        messages.addElement(segments);
        invalidateLayout();
    }

    /** Moves the lines shown by that many lines (up when negative). */
    final void scroll(int by) {
        top = Math.max(0, Math.min(last, top + by));
        invalidate();
    }

    public void layout() {
        super.layout();
        lines.removeAllElements();
        for (int i = 0; i < messages.size(); i += 2) {
            wrap((String) messages.elementAt(i), (Result[]) messages.elementAt(i + 1));
        }
        last = lines.size();
        int room = getHeight();
        while (last > 0 && (room -= height(last - 1)) >= 0) {
            last--;
        }
        top = last = Math.min(last, Math.max(0, lines.size() - 1));
    }

    /** Lays the text out from a new line: words (with the spaces after them) and segments. */
    private void wrap(String s, Result[] segments) {
        newLine();
        int pos = 0;
        for (int i = 0; i <= segments.length; i++) {
            int start = i < segments.length ? segments[i].getEnd() - segments[i].getLength() + 1 : s.length();
            while (pos < start) {
                int end = pos;
                while (end < start && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                    end++;
                }
                while (end < start && s.charAt(end) == ' ') {
                    end++;
                }
                if (end == pos) {
                    newLine();
                    pos++;
                } else {
                    place(null, s.substring(pos, end), 0);
                    pos = end;
                }
            }
            if (i < segments.length) {
                Result item = segments[i];
                place(item, item instanceof ParagraphItem ? ((ParagraphItem) item).getText() : null, 0);
                pos = item.getEnd() + 1;
            }
        }
    }

    private void newLine() {
        lines.addElement(new Vector());
        x = 0;
    }

    /**
     * Puts the text from start (an icon when it is null) at the end of the last line, or on a
     * new line when it does not fit there; text wider than a line is split between characters.
     */
    private void place(Result item, String text, int start) {
        Run run = new Run();
        run.item = item;
        run.text = text;
        run.start = start;
        int flags = item instanceof ParagraphItem ? ((ParagraphItem) item).getMode() : FLAGS;
        if (text == null) {
            run.width = ((MatchSegment) item).getOuterWidth();
            run.height = ((MatchSegment) item).getOuterHeight();
        } else {
            run.end = text.length();
            run.width = TextMetrics.stringWidth(text.substring(start), flags);
            run.height = TextMetrics.getLineHeight(flags);
        }
        if (x > 0 && x + run.width > getWidth()) {
            newLine();
        }
        while (text != null && run.end > start + 1 && x + run.width > getWidth()) {
            run.width = TextMetrics.stringWidth(text.substring(start, --run.end), flags);
        }
        ((Vector) lines.lastElement()).addElement(run);
        x += run.width;
        if (text != null && run.end < text.length()) {
            newLine();
            place(item, text, run.end);
        }
    }

    /** The height of line i: its tallest run, at least a line of text. */
    private int height(int i) {
        Vector line = (Vector) lines.elementAt(i);
        int height = TextMetrics.getLineHeight(FLAGS);
        for (int j = 0; j < line.size(); j++) {
            height = Math.max(height, ((Run) line.elementAt(j)).height);
        }
        return height;
    }

    public void paint(Graphics g, Rect clip) {
        super.paint(g, clip);
        int y = 0;
        for (int i = top; i < lines.size() && y < getHeight(); i++) {
            Vector line = (Vector) lines.elementAt(i);
            int height = height(i);
            int x = 0;
            for (int j = 0; j < line.size(); j++) {
                Run run = (Run) line.elementAt(j);
                int ry = y + height - run.height;
                if (run.text == null) {
                    ((MatchSegment) run.item).paint(g, x, ry);
                } else if (run.item != null) {
                    ((ParagraphItem) run.item).paint(g, x, ry, run.start, run.end - run.start);
                } else {
                    TextMetrics.drawText(g, run.text.substring(run.start, run.end), x, ry,
                            Graphics.TOP | Graphics.LEFT, FLAGS, false, 0);
                }
                x += run.width;
            }
            y += height;
        }
    }
}
