package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A check box: a checked or unchecked box and a wrapped label beside it. A tap, or select while
 * it holds the keys, toggles it and tells its listener; a locked box that is on cannot be
 * turned off that way.
 */
public final class CheckBox extends BasePage {
    public boolean locked = false;

    private final CheckBoxListener listener;
    private final ImageWidget box = new ImageWidget();
    private final Label label = new Label();
    private boolean on;
    /** Space above and below the label. */
    private int inset = 0;
    private int maxLines = 0;

    public CheckBox(CheckBoxListener listener, boolean on) {
        this.listener = listener;
        this.on = on;
        box.setImageIndex(iconFor(on));
        box.updateBounds();
        addChild(box);
        addChild(label);
    }

    private static int iconFor(boolean on) {
        BaseTheme theme = BaseTheme.getInstance();
        return on ? theme.getCheckedIcon() : theme.getUncheckedIcon();
    }

    public final boolean isOn() {
        return on;
    }

    public final void setOn(boolean on) {
        this.on = on;
        box.setImageIndex(iconFor(on));
        invalidate();
    }

    public final boolean isSelected() {
        return on;
    }

    public final void setSelected(boolean selected) {
        setOn(selected);
    }

    public final void setLabel(String text) {
        label.setText(text);
        invalidateLayout();
    }

    /** How many label lines show; 0 shows all. */
    public final void setMaxLines(int lines) {
        maxLines = lines;
        invalidateLayout();
    }

    /** Space above and below the label. */
    public final void setInset(int inset) {
        this.inset = inset;
        invalidateLayout();
    }

    /** Wraps the label to the width left beside the box, and takes the height that needs. */
    public final void setWrapWidth(int width) {
        int labelWidth = Math.max(0, width - box.getWidth() - getSpacing());
        label.setWidth(labelWidth);
        int lineHeight = TextMetrics.getLineHeight(1);
        int labelHeight = label.getHeight();
        if (maxLines > 0) {
            labelHeight = Math.min(labelHeight, maxLines * lineHeight);
        }
        label.setSize(labelWidth, labelHeight);
        setSize(width, Math.max(box.getHeight(), labelHeight) + 2 * inset);
    }

    public void layout() {
        box.moveTo(0, (getHeight() - box.getHeight()) / 2);
        label.moveTo(box.getWidth() + getSpacing(), (getHeight() - label.getHeight()) / 2);
        super.layout();
    }

    /** A focused box shows on the highlight a focused text row shows on. */
    public void paint(Graphics g, Rect clip) {
        if (focused) {
            g.setColor(10202);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paint(g, clip);
    }

    /** Toggles the box, unless it is locked on, and tells the listener. */
    public final boolean onTap(int x, int y) {
        if (locked && on) {
            return false;
        }
        setOn(!on);
        if (listener != null) {
            listener.onEvent(this);
        }
        return true;
    }

    public boolean handleKey(int keyCode, int action) {
        return action == 4 && onTap(0, 0);
    }

    public boolean canHandle(Event e) {
        return ((PointerAction) e.items.elementAt(0)).type == 3;
    }

    public void handlePointerEvent(Event e) {
        PointerAction tap = (PointerAction) e.items.elementAt(0);
        onTap(tap.x, tap.y);
    }
}
