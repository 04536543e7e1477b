package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A found span that is drawn as text inside a paragraph.
 */
public interface ParagraphItem extends Result {
    /** TextMetrics font flags of the text. */
    int getMode();

    String getText();

    /** Draws length characters of the text from start with their top left corner at x, y. */
    void paint(Graphics g, int x, int y, int start, int length);
}
