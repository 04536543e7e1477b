package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of rows in sections, each section under an optional header. Its source
 * gives the sections, rows, heights and the cell that shows each row; cells are reused
 * renderers, kept by their kind name and bound to a row each time one is painted. The down and
 * up actions move the focus from row to row; select, or a tap, hands the row to the delegate.
 */
public class TableView extends BasePage {
    public int colOffset = 0;
    public int dividerColor = 0;
    public int flags = 0;
    /** The focused row, counted over all sections; -1 for none. */
    public int focusIndex = -1;
    /** Space above the first row. */
    public int rowOffset = 0;
    public boolean drawDividers = false;
    /** Whether the scroll bar shows when the rows do not fit. */
    public boolean showScrollBar = true;
    public PopupMenu optionsHandler = null;
    /** The page behind the rows. */
    public BasePage page = null;

    private final TableSource source;
    private final TableSource delegate;
    /** Whether focus moves from the last row to the first and back. */
    private final boolean wrap;
    private final Hashtable cells = new Hashtable();
    /** Per row: section, row in section, top, height. */
    private Vector rows = null;
    /** Per header: section, top, height. */
    private Vector headers = null;
    private int contentHeight = 0;
    private int scroll = 0;
    private int borderColor = -1;
    private Font headerFont = Font.getDefaultFont();

    public TableView(TableSource source, TableSource delegate) {
        this(source, delegate, false);
    }

    public TableView(TableSource source, TableSource delegate, boolean wrap) {
        this.source = source;
        this.delegate = delegate;
        this.wrap = wrap;
    }

    // ---- rows ----------------------------------------------------------------------------

    /** Asks the source for the sections and rows again (built aside: a paint may drop them). */
    private Vector build() {
        Vector rows = new Vector();
        Vector headers = new Vector();
        int y = rowOffset;
        int sections = source.getSectionCount(this);
        for (int s = 0; s < sections; s++) {
            int headerHeight = delegate.getHeaderHeight(this, s);
            if (headerHeight > 0 && source.getSectionTitle(this, s) != null) {
                headers.addElement(new int[] {s, y, headerHeight});
                y += headerHeight;
            }
            int count = source.getRowCount(this, s);
            for (int r = 0; r < count; r++) {
                int h = source.getRowHeight(this, s, r);
                rows.addElement(new int[] {s, r, y, h});
                y += h;
            }
        }
        contentHeight = y;
        this.headers = headers;
        this.rows = rows;
        if (focusIndex >= rows.size()) {
            focusIndex = rows.size() - 1;
        }
        // The view stays within the new rows and shows the focused row's top, with its header.
        int[] above = focusIndex <= 0 ? new int[] {0, 0, 0, 0} : (int[]) rows.elementAt(focusIndex - 1);
        scroll = Math.max(0, Math.min(Math.min(scroll, above[2] + above[3]), contentHeight - getHeight()));
        return rows;
    }

    /** The rows, built if dropped; another thread may drop them again meanwhile. */
    private Vector rows() {
        Vector rows = this.rows;
        return rows != null ? rows : build();
    }

    private int[] row(int index) {
        return (int[]) rows().elementAt(index);
    }

    /** The source's cell for the row, kept by its kind name for findCell. */
    private TableCell cellAt(int index) {
        int[] r = row(index);
        TableCell cell = source.createCell(this, r[0], r[1]);
        if (cell != null) {
            if (cell.kind != null) {
                cells.put(cell.kind, cell);
            }
            cell.setBounds(0, 0, getWidth(), r[3]);
        }
        return cell;
    }

    /** The cell of the kind name made earlier, for the source to reuse; null if none. */
    public final TableCell findCell(String name) {
        return (TableCell) cells.get(name);
    }

    /** The cell that carries the tag (a ContactPage), or null. */
    public final BasePage findByTag(int tag) {
        for (Enumeration e = cells.elements(); e.hasMoreElements();) {
            Object cell = e.nextElement();
            if (cell instanceof ContactPage && ((ContactPage) cell).tag == tag) {
                return (BasePage) cell;
            }
        }
        return null;
    }

    /** The row whose cell holds the item, or -1. */
    private int rowOf(BasePage item) {
        for (int i = 0; i < rows().size(); i++) {
            TableCell cell = cellAt(i);
            if (cell != null && cell.contains(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the item is the list or inside one of its rows. */
    public boolean contains(BasePage item) {
        return super.contains(item) || rowOf(item) >= 0;
    }

    /** Focuses the row that holds the item. */
    public final void focus(BasePage item) {
        int index = rowOf(item);
        if (index >= 0) {
            focus(index);
        }
    }

    public final TableCell[] getCells() {
        TableCell[] result = new TableCell[cells.size()];
        int i = 0;
        for (Enumeration e = cells.elements(); e.hasMoreElements();) {
            result[i++] = (TableCell) e.nextElement();
        }
        return result;
    }

    /** Forgets the rows, so the next use asks the source again. */
    public final void clearCells() {
        rows = null;
        invalidateLayout();
    }

    /** Rebuilds the rows and focuses the first one. */
    public final void reset() {
        build();
        focusIndex = rows().isEmpty() ? -1 : 0;
        scroll = 0;
        invalidate();
    }

    public final boolean hasSelection() {
        // The rows first: building them again moves a focus past the last row onto it.
        return rows().size() > focusIndex && focusIndex >= 0;
    }

    /** The cell of the focused row, or null. */
    public final TableCell getCell() {
        return hasSelection() ? cellAt(focusIndex) : null;
    }

    // ---- looks ---------------------------------------------------------------------------

    public final void setTextColor(int rgb) {
        textColor = rgb;
        invalidate();
    }

    public final void setBorderColor(int rgb, byte alpha) {
        borderColor = alpha == 0 ? -1 : rgb;
        invalidate();
    }

    /** Font of the section headers. */
    public final void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
        invalidateLayout();
    }

    public final Font getHeaderFont() {
        return headerFont;
    }

    /** Width a section header has for its text. */
    public final int getWidth(int section) {
        return getWidth();
    }

    public final boolean setBounds(Rect r) {
        return layoutChild(r);
    }

    public void layout() {
        rows = null;
        if (page != null) {
            page.setBounds(0, 0, getWidth(), getHeight());
        }
        super.layout();
        build();
    }

    public void paint(Graphics g, Rect clip) {
        super.paint(g, clip);
        if (page != null) {
            page.paint(g, clip);
        }
        int w = getWidth();
        int h = getHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Vector all = rows();
        for (int i = 0; i < headers.size(); i++) {
            int[] hd = (int[]) headers.elementAt(i);
            int top = hd[1] - scroll;
            String title = source.getSectionTitle(this, hd[0]);
            // A group dropped since the rows were built has no title.
            if (title != null && top + hd[2] > 0 && top < h) {
                // A light header text (the buddy list's white) sits on a dark strip.
                g.setColor((textColor & 0x808080) != 0 ? 0x555555 : 0xDDDDDD);
                g.fillRect(0, top, w, hd[2]);
                g.setColor(textColor);
                g.setFont(headerFont);
                g.drawString(title, 4,
                        top + (hd[2] - headerFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < all.size(); i++) {
            int[] r = (int[]) all.elementAt(i);
            int top = r[2] - scroll;
            if (top + r[3] <= 0 || top >= h) {
                continue;
            }
            TableCell cell = cellAt(i);
            if (cell != null) {
                cell.focused = i == focusIndex;
                g.translate(0, top);
                g.clipRect(0, 0, w, r[3]);
                cell.paint(g, new Rect(0, 0, w, r[3]));
                g.translate(0, -top);
                g.setClip(cx, cy, cw, ch);
                cell.focused = false;
                if (i == focusIndex) {
                    g.setColor(10202);
                    g.drawRect(0, top, w - 1, r[3] - 1);
                }
            }
            if (drawDividers) {
                g.setColor(dividerColor);
                g.drawLine(0, top + r[3] - 1, w, top + r[3] - 1);
            }
        }
        if (showScrollBar && contentHeight > h && contentHeight > 0) {
            g.setColor(0x888888);
            g.fillRect(w - 3, scroll * h / contentHeight, 3, h * h / contentHeight);
        }
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(0, 0, w - 1, h - 1);
        }
    }

    // ---- input ---------------------------------------------------------------------------

    /** Action 0 focuses the next row, 1 the previous one, 4 chooses the focused row. */
    public boolean handleKey(int keyCode, int action) {
        int count = rows().size();
        switch (action) {
            case 0:
            case 1:
                if (count == 0) {
                    return false;
                }
                int next = focusIndex + (action == 0 ? 1 : -1);
                if (next >= count || next < 0) {
                    if (!wrap && focusIndex >= 0) {
                        return false;
                    }
                    next = next < 0 ? count - 1 : 0;
                }
                focus(next);
                return true;
            case 4:
                if (hasSelection()) {
                    choose(focusIndex);
                    return true;
                }
                return false;
        }
        return false;
    }

    private void focus(int index) {
        focusIndex = index;
        int[] r = row(index);
        // Up shows what lies between the row and the one above it: a section's header too.
        int top = index == 0 ? 0 : row(index - 1)[2] + row(index - 1)[3];
        if (top < scroll) {
            scroll = top;
        } else if (r[2] + r[3] > scroll + getHeight()) {
            scroll = r[2] + r[3] - getHeight();
        }
        delegate.onCellChanged(this, r[0], r[1]);
        invalidate();
    }

    /**
     * The cell's own control takes select first (a check box, a text field); else the delegate.
     * The cell gives back the focus it took for the select: the list shows its focus itself, and
     * a cell left focused (state 3) would draw its text in the highlight's white on every row it
     * is painted for, after the list's focus has moved on.
     */
    private void choose(int index) {
        int[] r = row(index);
        TableCell cell = cellAt(index);
        if (cell != null) {
            cell.requestFocus();
            boolean taken = cell.handleKey(0, 4);
            cell.onLostFocus(false);
            if (taken) {
                return;
            }
        }
        if (delegate.onCellClick(this, r[0], r[1])) {
            delegate.onCellChosen(cell, this, r[0], r[1]);
        }
    }

    /** A list takes taps. */
    public boolean canHandle(Event e) {
        return ((PointerAction) e.items.elementAt(0)).type == 3;
    }

    /**
     * A tap on a row focuses it; a tap on a button inside the row then hands that button to its
     * listener, a tap elsewhere on the row chooses it.
     */
    public void handlePointerEvent(Event e) {
        PointerAction tap = (PointerAction) e.items.elementAt(0);
        int y = tap.y + scroll;
        Vector all = rows();
        for (int i = 0; i < all.size(); i++) {
            int[] r = (int[]) all.elementAt(i);
            if (y >= r[2] && y < r[2] + r[3]) {
                TableCell cell = cellAt(i);
                BasePage button = cell == null ? null : findButton(cell, tap.x, y - r[2]);
                focus(i);
                if (button != null) {
                    button.fireAction();
                } else {
                    choose(i);
                }
                return;
            }
        }
    }

    /** The innermost page under the point that has a listener, other than the page itself. */
    private static BasePage findButton(BasePage page, int x, int y) {
        for (int i = page.children.size() - 1; i >= 0; i--) {
            BasePage child = (BasePage) page.children.elementAt(i);
            Rect b = child.getBounds();
            if (!child.hidden && b.containsPoint(x, y)) {
                BasePage inner = findButton(child, x - b.position.x, y - b.position.y);
                if (inner != null) {
                    return inner;
                }
                if (child.listener != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
