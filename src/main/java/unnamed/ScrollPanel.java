package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A focusable panel with padding and spacing between its items, scrolled so that a given area
 * of its contents shows.
 */
public abstract class ScrollPanel extends BasePage {
    public boolean focusable = false;

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int scrollX = 0;
    private int scrollY = 0;

    public final void setPadding(int padding) {
        this.padding = padding;
        paddingTop = padding;
        paddingLeft = padding;
        paddingRight = padding;
        paddingBottom = padding;
        invalidateLayout();
    }

    public final void setHorizontalSpacing(int spacing) {
        horizontalSpacing = spacing;
        invalidateLayout();
    }

    public final void setVerticalSpacing(int spacing) {
        verticalSpacing = spacing;
        invalidateLayout();
    }

    /** Whether it holds the keys, or is its parent's focused child. */
    public final boolean hasFocus() {
        return focusable && (DisplayManager.getInstance().getKeyHandler() == this
                || (parent != null && parent.focusedChild == this));
    }

    public final void repaint() {
        invalidate();
    }

    /** Scrolls as little as needed to show the area, given in content coordinates. */
    public final void scrollTo(Rect area) {
        if (area.position.x < scrollX) {
            scrollX = area.position.x;
        } else if (area.getRight() > scrollX + getWidth()) {
            scrollX = area.getRight() - getWidth();
        }
        if (area.position.y < scrollY) {
            scrollY = area.position.y;
        } else if (area.getBottom() > scrollY + getHeight()) {
            scrollY = area.getBottom() - getHeight();
        }
        invalidate();
    }

    public void paint(Graphics g, Rect clip) {
        g.translate(-scrollX, -scrollY);
        super.paint(g, clip);
        g.translate(scrollX, scrollY);
    }
}
