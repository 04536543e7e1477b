package unnamed;

/**
 * A pop-up widget: while active it holds the keys, and it gives them back when it loses focus.
 */
public abstract class BaseWidget extends BasePage {
    /** Height the widget asks for when it is laid out by its owner. */
    public int preferredHeight = 0;

    /** Takes the keys from the display. */
    public boolean activate() {
        if (DisplayManager.getInstance().requestKeyHandler(this)) {
            super.activate();
        }
        return activated;
    }

    /** Focuses the child at the index, if there is one. */
    public final void setFocus(int index) {
        if (index >= 0 && index < children.size()) {
            setFocusedChild((BasePage) children.elementAt(index));
        }
    }

    /** Gives the keys back and drops the focused child. */
    public final void unsetFocus() {
        DisplayManager display = DisplayManager.getInstance();
        if (display.getKeyHandler() == this) {
            display.setKeyHandler(null);
        }
        deactivate();
        setFocusedChild(null);
    }

    /** The contents changed: lay out again before the next paint. */
    public final void updateLayout() {
        invalidateLayout();
    }

    public final void refresh() {
        invalidate();
    }
}
