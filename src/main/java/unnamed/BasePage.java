package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A node of the widget tree: bounds in its parent's coordinates, padding, children, focus and
 * activation, a background, lazy layout and painting in its own coordinates, and pointer events
 * passed down to the child under the point. Also the base key handler: keys go to the focused
 * child.
 */
public class BasePage implements KeyHandler {
    public BasePage parent = null;
    public Vector children = new Vector();
    public BasePage focusedChild = null;
    public BasePage owner = null;
    public ResultListener listener = null;

    public boolean activated = false;
    public boolean focused = false;
    public boolean hidden = false;
    public boolean selected = false;

    public int id = 0;
    /** Number of items this page lists; a row showing a count reads it. */
    public int count = 0;
    public int textColor = 0;
    /** Extra border width inside the bounds on each side, added by rows that draw borders. */
    public int innerX = 0;
    public int innerY = 0;
    public int padding = 0;
    public int paddingTop = 0;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingBottom = 0;

    /** Flag bits; bit n is flag n (see hasFlag). */
    private int style = 0;
    private int spacing = 0;
    private int minHeight = 0;
    /** ARGB; alpha 0 paints no background. */
    private int background = 0;
    private boolean enabled = true;
    private boolean needsLayout = true;
    private final Rect bounds = new Rect();

    // ---- tree ----------------------------------------------------------------------------

    /** Adds the child on top of the others, taking it from any former parent. */
    public void addChild(BasePage child) {
        if (child.parent != null) {
            child.removeFromParent();
        }
        child.parent = this;
        children.addElement(child);
        invalidateLayout();
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.children.removeElement(this);
            if (parent.focusedChild == this) {
                parent.focusedChild = null;
            }
            parent.invalidateLayout();
            parent = null;
        }
    }

    public final void addItem(BasePage item) {
        addChild(item);
    }

    /** The child with the id, or null. */
    public final BasePage getItem(int id) {
        for (int i = 0; i < children.size(); i++) {
            BasePage child = (BasePage) children.elementAt(i);
            if (child.id == id) {
                return child;
            }
        }
        return null;
    }

    /** Whether the item is this page or inside it. */
    public boolean contains(BasePage item) {
        for (BasePage page = item; page != null; page = page.parent) {
            if (page == this) {
                return true;
            }
        }
        return false;
    }

    public final void setFocusedChild(BasePage child) {
        focusedChild = child;
        invalidate();
    }

    /**
     * The topmost shown and enabled child whose bounds hold the point (in this page's
     * coordinates), or null.
     */
    public BasePage findItem(Point p, Event e) {
        for (int i = children.size() - 1; i >= 0; i--) {
            BasePage child = (BasePage) children.elementAt(i);
            if (!child.hidden && child.isEnabled() && child.bounds.containsPoint(p.x, p.y)) {
                return child;
            }
        }
        return null;
    }

    /** The point, given in this page's coordinates, in the coordinates of the child. */
    public Point resolvePosition(Point p, BasePage child) {
        return new Point(p.x - child.bounds.position.x, p.y - child.bounds.position.y);
    }

    /**
     * The point, given in the coordinates of an item inside this page, in this page's
     * coordinates.
     */
    public final Point pointFromItem(Point p, BasePage item) {
        Point q = new Point(p.x, p.y);
        for (BasePage page = item; page != null && page != this; page = page.parent) {
            q.x += page.bounds.position.x;
            q.y += page.bounds.position.y;
        }
        return q;
    }

    // ---- geometry ------------------------------------------------------------------------

    /** A copy of the bounds; the position is in the parent's coordinates. */
    public Rect getBounds() {
        return new Rect(bounds);
    }

    public final int getX() {
        return bounds.position.x;
    }

    public int getWidth() {
        return bounds.size.width;
    }

    public int getHeight() {
        return bounds.size.height;
    }

    public int getContentWidth() {
        return bounds.size.width - paddingLeft - paddingRight;
    }

    public int getContentHeight() {
        return bounds.size.height - paddingTop - paddingBottom;
    }

    public int getPreferredWidth() {
        return bounds.size.width;
    }

    /**
     * The height is raised to the minimum height. A change of size marks the layout invalid.
     * Returns true when the bounds changed.
     */
    public boolean setBounds(int x, int y, int width, int height) {
        height = Math.max(height, minHeight);
        boolean resized = width != bounds.size.width || height != bounds.size.height;
        boolean moved = x != bounds.position.x || y != bounds.position.y;
        bounds.position.set(x, y);
        bounds.size.width = width;
        bounds.size.height = height;
        if (resized) {
            invalidateLayout();
        } else if (moved) {
            invalidate();
        }
        return resized || moved;
    }

    public boolean layoutChild(Rect r) {
        return setBounds(r.position.x, r.position.y, r.size.width, r.size.height);
    }

    public void setPosition(int x, int y) {
        setBounds(x, y, bounds.size.width, bounds.size.height);
    }

    public final void moveTo(int x, int y) {
        setBounds(x, y, bounds.size.width, bounds.size.height);
    }

    public void setSize(int width, int height) {
        setBounds(bounds.position.x, bounds.position.y, width, height);
    }

    /** Takes the width and the height of the area it is laid out in. */
    public final void layout(int width, Rect area) {
        setSize(width, area.size.height);
    }

    /** Takes the width; the height follows from the next layout. */
    public void relayout(int width, Font font) {
        setSize(width, bounds.size.height);
    }

    public final void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        if (bounds.size.height < minHeight) {
            setSize(bounds.size.width, minHeight);
        }
    }

    /** Space between lines or items, as the page lays them out. */
    public final void setSpacing(int spacing) {
        this.spacing = spacing;
        invalidateLayout();
    }

    public final int getSpacing() {
        return spacing;
    }

    // ---- state ---------------------------------------------------------------------------

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    public final boolean hasFlag(int flag) {
        return (style & (1 << flag)) != 0;
    }

    /** Action 0 (select) is registered when a listener receives it. */
    public final boolean hasAction(int action) {
        return action == 0 && listener != null;
    }

    public final void fireAction() {
        if (listener != null) {
            listener.handleResult(this);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean activate() {
        activated = true;
        return true;
    }

    public boolean canDeactivate() {
        return true;
    }

    public boolean deactivate() {
        activated = false;
        return true;
    }

    /** Background colour and alpha; alpha 0 paints none, any other alpha paints it opaque. */
    public final void setBackground(int rgb, byte alpha) {
        setBackgroundColor(((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF));
    }

    public final void setBackgroundColor(int argb) {
        background = argb;
        invalidate();
    }

    public final int getBackgroundColor() {
        return background;
    }

    // ---- layout and painting ---------------------------------------------------------------

    public final void invalidateLayout() {
        needsLayout = true;
        DisplayManager display = DisplayManager.instance;
        if (display != null && display.isPainting()) {
            display.relayoutNeeded = true;
        }
        invalidate();
    }

    /** Asks the display for a repaint, unless it is painting now; painting lays out what is invalid. */
    public final void invalidate() {
        DisplayManager display = DisplayManager.instance;
        if (display != null && !display.isPainting()) {
            display.repaint();
        }
    }

    /** Lays the page out again with its current values. */
    public void refresh() {
        invalidateLayout();
    }

    /** Releases the page and its children; a page that follows events stops following them. */
    public void dispose() {
        for (int i = 0; i < children.size(); i++) {
            ((BasePage) children.elementAt(i)).dispose();
        }
    }

    /** Lays out the children; subclasses place them first, then call this. */
    public void layout() {
        needsLayout = false;
        for (int i = 0; i < children.size(); i++) {
            ((BasePage) children.elementAt(i)).layout();
        }
    }

    /**
     * Paints the background, then each shown child translated to its position and clipped to
     * its bounds. Lays this page out first if its layout is invalid.
     */
    public void paint(Graphics g, Rect clip) {
        if (needsLayout) {
            layout();
        }
        if ((background & 0xFF000000) != 0) {
            g.setColor(background & 0xFFFFFF);
            g.fillRect(0, 0, bounds.size.width, bounds.size.height);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = 0; i < children.size(); i++) {
            BasePage child = (BasePage) children.elementAt(i);
            Rect r = child.bounds;
            if (child.hidden) {
                continue;
            }
            g.translate(r.position.x, r.position.y);
            g.clipRect(0, 0, r.size.width, r.size.height);
            if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                child.paint(g, new Rect(0, 0, r.size.width, r.size.height));
            }
            g.translate(-r.position.x, -r.position.y);
            g.setClip(cx, cy, cw, ch);
        }
    }

    // ---- input ---------------------------------------------------------------------------

    /** Keys go to the focused child; false when there is none or it did not use the key. */
    public boolean handleKey(int keyCode, int action) {
        return focusedChild != null && focusedChild.handleKey(keyCode, action);
    }

    /**
     * Passes the event's first item down to the child under its position, in that child's
     * coordinates; with no child there, this page takes it if canHandle agrees.
     */
    public void handleEvent(Event e) {
        PointerAction item = (PointerAction) e.items.elementAt(0);
        Point p = item.getPosition(null);
        BasePage child = findItem(p, e);
        if (child != null) {
            Point q = resolvePosition(p, child);
            child.handleEvent(new Event(e.kind, e.status, e.timestamp,
                    new PointerAction(item.source, child, this, item.type, q.x, q.y, item.extra)));
        } else if (canHandle(e)) {
            handlePointerEvent(e);
        }
    }

    /** Whether this page takes the pointer event; a plain page takes none. */
    public boolean canHandle(Event e) {
        return false;
    }

    /** Reacts to a pointer event canHandle accepted. */
    public void handlePointerEvent(Event e) {
    }
}
