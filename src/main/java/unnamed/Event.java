/*
 * Holds one input event's kind, status and time, plus a growable list of PointerAction items that
 * getItemsFor filters by the widget that produced them.
 */
package unnamed;

import java.util.Vector;

public final class Event {
    public int kind = 0;
    public int status = 0;
    public long timestamp = System.currentTimeMillis();
    public Vector items;

    public Event(int kind, int status, long timestamp, PointerAction event) {
        items = new Vector<>(1, 2);
        setKind(kind);
        setStatus(status);
        this.timestamp = timestamp;
        addItem(event);
    }

    /**
     * Only 0 and 1 are accepted; any other value leaves the field at its default of 0.
     */
    private void setKind(int kind) {
        if (kind >= 0 && kind <= 1) {
            this.kind = kind;
        }
    }

    private void setStatus(int status) {
        if (status >= 0 && status <= 1) {
            this.status = status;
        }
    }

    public final void addItem(PointerAction event) {
        items.addElement(event);
    }

    /**
     * Returns null for a null sender or an empty list; otherwise returns a new Vector, possibly
     * empty, of the items whose source is that exact object.
     */
    public final Vector getItemsFor(BasePage sender) {
        Vector list = null;
        int count = items.size();
        if (sender == null || count <= 0) {
            return list;
        }
        list = new Vector<>(1, count - 1);
        for (int x = 0; x < count; x++) {
            PointerAction event = (PointerAction) items.elementAt(x);
            if (event.source == sender) {
                list.addElement(event);
            }
        }
        return list;
    }
}
