package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A {@link ParagraphItem} that draws underlined text.
 * 
 * 
 */
public abstract class TextItem implements ParagraphItem
{

    /** Mode for the text. */
    public int mode = 1;

    /** Text color for the text. */
    public int textColor = 0x00FF;

    /** Is this item highlighted? */
    public boolean highlighted = false;

    /** The start index of this span. */
    public int startIndex;

    /** The end index of this span. */
    public int endIndex;

    /** The final String to draw in the text span. */
    public String text;

    /**
     * Constructor
     * 
     * @param t
     *            Text to display for this span.
     * @param s
     *            Start index for this span.
     * @param e
     *            End index for this span.
     */
    public TextItem(String t, int s, int e)
    {
        text = t;
        startIndex = s;
        endIndex = e;
    }

    /** @see ParagraphItem#getMode() */
    public final int getMode()
    {
        return mode;
    }

    /** @see ParagraphItem#getMinWidth() */
    public final int getMinWidth()
    {
        return 1;
    }

    /** @see ParagraphItem#paint(Graphics, int, int, int,int) */
    public final void paint(Graphics g, int x, int y, int start, int length)
    {
        // Sanity check, paint the full text if we won't be drawing a subtext
        String visibleText = text;
        // The whole text is drawn when start is 0 and length is the text's length. Otherwise the
        // text from start to start + length is drawn, and a range past the end throws. Example:
        // "hello" with start 1 and length 3 draws "ell".
        if (start > 0 || length != text.length())
        {
            visibleText = text.substring(start, start + length);
        }

        // If we are selected, paint the background with our color and set the color to be white
        int drawColor = textColor;
        int width = TextMetrics.stringWidth(visibleText, mode);
	    int height = TextMetrics.getLineHeight( mode );

	    // When highlighted, the box is filled with textColor and the text drawn in white.
	    // Otherwise the text is drawn in textColor and underlined at y plus the font height.
	    if (highlighted)
        {
	        g.setColor( textColor );
	        g.fillRect( x, y, width, height );
	        drawColor = 0xFFFFFF;
        }

        // Paint the text using this color
        TextMetrics.drawText(g, visibleText, x, y, Graphics.TOP | Graphics.LEFT, mode, false, drawColor);

        if (!highlighted)
        {
            g.setColor(textColor);
            g.drawLine(x, y + height, x + width, y + height);
        }
    }

    /** @see ParagraphItem#isSelectable() */
    public final boolean isSelectable()
    {
        return false;
    }

    /** @see ParagraphItem#getEndIndex() */
    public final int getEndIndex()
    {
        return endIndex;
    }

    /** @see ParagraphItem#getLength() */
    public final int getLength()
    {
        // The end index is inclusive. Example: start 2 and end 5 give a length of 4.
        return endIndex - startIndex + 1;
    }

    /** @see ParagraphItem#getStartIndex() */
    public final int getStartIndex()
    {
        return startIndex;
    }

    /** @see ParagraphItem#getText() */
    public final String getText()
    {
        return text;
    }

    /** @see ParagraphItem#isFocusable() */
    public final boolean isFocusable()
    {
        return true;
    }

    /** @see ParagraphItem#paintExtras(Graphics,int,int) */
    public final void paintExtras(Graphics g, int x, int y)
    {
    }

    /** @see ParagraphItem#getExtraWidth() */
    public final int getExtraWidth()
    {
        return 0;
    }

    /** @see ParagraphItem#getExtraHeight() */
    public final int getExtraHeight()
    {
        return 0;
    }

    /** @see ParagraphItem#setHighlighted(boolean) */
    public final void setHighlighted(boolean selected)
    {
        highlighted = selected;
    }

}
