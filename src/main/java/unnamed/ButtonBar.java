package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A button: an icon and/or a text on a background, each chosen by the state (0 normal,
 * 1 pressed, 3 selected). A tap, or pressing it by key, hands it to its listener. A bar may
 * also hold other pages, as the backdrop that holds a pop-up menu does.
 */
public final class ButtonBar extends BasePage {
    /** Horizontal placement of the icon and text: 0 left, 1 centre, 2 right. */
    public int alignment = 1;
    /** Icon drawn in every state that has no icon of its own; -1 for none. */
    public int iconIndex = -1;
    public int layout = 0;
    public int mode = 0;
    /** A value the owner keeps with the button, such as the id of the command it stands for. */
    public int commandId = 0;
    public int state = 0;
    public int style = 0;
    public boolean pressed = false;

    private final int[] icons = {-1, -1, -1, -1};
    /** RGB per state; -1 paints no background. */
    private final int[] backgrounds = {-1, -1, -1, -1};
    private final int[] borders = {-1, -1, -1, -1};
    private String text = null;

    public ButtonBar() {
    }

    public ButtonBar(ResultListener listener) {
        this.listener = listener;
    }

    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /** The icon shown in the state. */
    public final void setStateIcon(int icon, int state) {
        if (state >= 0 && state < icons.length) {
            icons[state] = icon;
            invalidate();
        }
    }

    public final void addButton(int icon, int state) {
        setStateIcon(icon, state);
    }

    public final void setIcon(int icon, int state) {
        setStateIcon(icon, state);
    }

    public final void setText(String text) {
        this.text = text;
        invalidate();
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
        invalidate();
    }

    public final void setBackgroundColor(int rgb, int state) {
        if (state >= 0 && state < backgrounds.length) {
            backgrounds[state] = rgb;
            invalidate();
        }
    }

    public final void setBorderColor(int rgb, int state) {
        if (state >= 0 && state < borders.length) {
            borders[state] = rgb;
            invalidate();
        }
    }

    /** Sizes the button to its icon and text. */
    public final void build() {
        int width = 0;
        int height = 0;
        Icon icon = BaseTheme.getInstance().getImage(iconFor(0));
        if (icon != null) {
            width = icon.getWidth();
            height = icon.getHeight();
        }
        if (text != null) {
            width += TextMetrics.stringWidth(text, 1) + (width > 0 ? 4 : 0);
            height = Math.max(height, TextMetrics.getLineHeight(1));
        }
        setSize(width + 8, height + 8);
    }

    public final void refresh() {
        build();
    }

    /** Takes the page as the content of this bar. */
    public final void setContent(BasePage content) {
        addChild(content);
    }

    /** Leaves its parent and drops its content. */
    public final void clear() {
        removeFromParent();
        while (!children.isEmpty()) {
            ((BasePage) children.lastElement()).removeFromParent();
        }
        setPressed(false);
    }

    /** Fills the rect. */
    public final void layoutIn(Rect r) {
        layoutChild(r);
    }

    public final void setOffset(int x, int y) {
        setPosition(x, y);
    }

    public final void setActive(boolean active) {
        hidden = !active;
        invalidate();
    }

    /** Pressing the button hands it to the listener. */
    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
        state = pressed ? 1 : (selected ? 3 : 0);
        invalidate();
        if (pressed) {
            fireAction();
        }
    }

    /** Selecting a button deselects the other buttons beside it. */
    public final void setSelected(boolean selected) {
        if (selected && parent != null) {
            for (int i = 0; i < parent.children.size(); i++) {
                Object other = parent.children.elementAt(i);
                if (other != this && other instanceof ButtonBar) {
                    ((ButtonBar) other).setSelected(false);
                }
            }
        }
        this.selected = selected;
        state = selected ? 3 : 0;
        invalidate();
    }

    private int iconFor(int state) {
        return icons[state] != -1 ? icons[state] : iconIndex;
    }

    public void paint(Graphics g, Rect clip) {
        int w = getWidth();
        int h = getHeight();
        if (backgrounds[state] != -1) {
            g.setColor(backgrounds[state]);
            g.fillRect(0, 0, w, h);
        }
        super.paint(g, clip);
        int x = 4;
        Icon icon = BaseTheme.getInstance().getImage(iconFor(state));
        int contentWidth = (icon != null ? icon.getWidth() : 0)
                + (text != null ? TextMetrics.stringWidth(text, 1) : 0);
        if (alignment == 1) {
            x = (w - contentWidth) / 2;
        } else if (alignment == 2) {
            x = w - contentWidth - 4;
        }
        if (icon != null) {
            icon.draw(g, x, (h - icon.getHeight()) / 2);
            x += icon.getWidth();
        }
        if (text != null) {
            TextMetrics.drawText(g, text, x, (h - TextMetrics.getLineHeight(1)) / 2, Graphics.LEFT, 1,
                    false, textColor);
        }
        if (borders[state] != -1) {
            g.setColor(borders[state]);
            g.drawRect(0, 0, w - 1, h - 1);
        }
    }

    /** A press shows the pressed state; a tap hands the button to the listener. */
    public boolean canHandle(Event e) {
        int type = ((PointerAction) e.items.elementAt(0)).type;
        return listener != null && (type == 0 || type == 3);
    }

    public void handlePointerEvent(Event e) {
        if (((PointerAction) e.items.elementAt(0)).type == 0) {
            state = 1;
            invalidate();
        } else {
            state = selected ? 3 : 0;
            fireAction();
        }
    }
}
