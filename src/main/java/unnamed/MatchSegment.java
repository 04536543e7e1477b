/*
 * Describes one key match found by a PrefixIndex cursor as a selectable, non-editable result that
 * paints the owner's icon frame for the matched key, inset by the owner's padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
* Match found by a <code>PrefixIndex</code> cursor.
*/
public final class MatchSegment implements Result {

    /** Owner <code>PrefixIndex</code> instance. */
    public PrefixIndex owner;

    /** Index of the key that matched. */
    public int index;

    /** Character where this match starts. */
    public int start;

    /** Length of this match. */
    public int length;

    public MatchSegment(PrefixIndex owner, int index, int start, int length) {
        this.owner = owner;
        this.index = index;
        this.start = start;
        this.length = length;
    }

    /**
     * The end is inclusive: start 3 and length 4 give 6.
     */
    public final int getEnd() {
        return start + length - 1;
    }

    public final int getLength() {
        return length;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int getOffsetX() {
        return 0;
    }

    public final int getOffsetY() {
        return 0;
    }

    /**
     * With the owner's Y padding of 2 on both sides, an icon 12 high gives 16.
     */
    public final int getOuterHeight() {
        return owner.getHeight() + owner.getPaddingY() * 2;
    }

    /**
     * With the owner's X padding of 4 on both sides, an icon 16 wide gives 24.
     */
    public final int getOuterWidth() {
        return owner.getWidth() + owner.getPaddingX() * 2;
    }

    public final int getStart() {
        return start;
    }

    public final boolean isEditable() {
        return false;
    }

    /**
     * The segment carries no text of its own, only an icon frame.
     */
    public final String getText() {
        return null;
    }

    /**
     * The padding shift keeps the drawn frame inside the outer bounds reported above.
     */
    public final void paint(Graphics g, int xOffset, int yOffset) {
        xOffset += owner.getPaddingX();
        yOffset += owner.getPaddingY();
        owner.draw(g, index, xOffset, yOffset);
    }

    public final void paintOverlay(Graphics g, int px, int py, int pw, int ph) {
    }

    public final void setFocused(boolean focused) {
    }
}
