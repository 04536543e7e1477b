/*
 * Lays out and paints one focusable list row. The row holds a Label that fills it, an optional
 * subtitle label on the leading edge and, in MODE_CHECK, an image accessory showing a checked or
 * unchecked icon. setMode builds the accessory, setExpanded attaches or detaches it, and
 * setSelected, toggleAccessory and reset change its icon. layout positions the subtitle, then the
 * accessory, and gives the text view the width that remains. paint applies a temporary focus
 * highlight chosen by borderStyle and draws edge lines and an icon. Pointer events of types 0, 3
 * and 4 fire the row's action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A focusable row with a text label, an optional subtitle on the leading side, an optional image
 * accessory used in MODE_CHECK, and optional top and bottom border lines.
 */
public class TableCell
        extends FocusableWidget {

    /**
     * When set, its count is the text used to size the subtitle view in layout; without it, "99"
     * is used.
     */
    public BasePage account = null;

    public int posX = 0;
    public int posY = 0;

    public String kind = null;
    public Label textView = new Label();
    public int iconId = -1;

    /**
     * lineColor and iconId are drawn only on edges whose border flag is set; iconId -1 means no
     * icon.
     */
    public int lineColor = 0xFFFFFF;
    public boolean hasLine = false;
    private boolean hasTopBorder = false;
    public boolean hasBottomBorder = false;

    /**
     * Ranges from 0 to 3 and is set through setBorderStyle; it picks the focus highlight in paint
     * and the text color.
     */
    private int borderStyle = 1;

    /**
     * -1 keeps the normal text color when a style-3 row is highlighted.
     */
    public int focusColor = -1;

    /** What the row stands for in its list, such as a menu command id. */
    public int commandId = 0;

    private boolean expanded = false;
    private BasePage headerView = null;
    private BasePage accessoryView = null;
    private Label subtitleView = null;

    private int mode = 0;
    private boolean selected = false;

    private String subtitle = null;

    public TableCell(String kind) {
        this.kind = kind;
        // The text view is the first child; setSubtitle and setExpanded add the others later.
        addChild(textView);
    }

    /**
     * Only flips the accessory between checked and unchecked icons, and only when headerView is
     * null, the mode is MODE_CHECK and the accessory is an ImageWidget. Setting the current value
     * again does nothing.
     */
    public final void setSelected(boolean newValue) {
        if (this.selected != newValue) {
            this.selected = newValue;
            if (headerView == null)
                switch (mode) {
                case MODE_CHECK:
                    if (accessoryView instanceof ImageWidget)
                        if (this.selected) {
                            ((ImageWidget) this.accessoryView)
                                    .setImageIndex(BaseTheme.getInstance().getCheckedIcon());
                        } else {
                            ((ImageWidget) this.accessoryView)
                                    .setImageIndex(BaseTheme.getInstance().getUncheckedIcon());
                        }
                    break;
                }
        }
    }

    /**
     * A null value keeps any earlier subtitle view attached, but layout stops positioning it
     * because it checks subtitle, not the view.
     */
    public final void setSubtitle(String newValue) {
        subtitle = newValue;
        if (subtitle != null) {
            if (subtitleView == null) {
                subtitleView = new Label();
            }
            // addChild runs on every non-null call, even when the view is already a child.
            addChild(subtitleView);
            subtitleView.setActive(false);
        }
    }

    /**
     * Values outside MODE_NONE..MODE_CHECK are ignored, and repeating the current mode does not
     * rebuild the accessory. Entering MODE_CHECK creates an unchecked ImageWidget, which stays
     * detached until setExpanded(true).
     */
    public final void setMode(int newMode) {
        if (mode != newMode) {
            if (newMode >= MODE_NONE && newMode <= MODE_CHECK) {
                mode = newMode;
                if (headerView == null)
                    switch (this.mode) {
                    case MODE_CHECK:
                        this.accessoryView = new ImageWidget();
                        ((ImageWidget) this.accessoryView)
                                .setImageIndex(BaseTheme.getInstance().getUncheckedIcon());
                        ((ImageWidget) this.accessoryView).updateBounds();
                        break;
                    }
                invalidateLayout();
            }
        }
    }

    public final void setExpanded(boolean newValue) {
        if (this.expanded != newValue) {
            this.expanded = newValue;
            if (this.accessoryView != null) {
                if (this.expanded) {
                    // The cast assumes the accessory is an ImageWidget, which holds for the one
                    // setMode creates.
                    addChild(accessoryView);
                    ((ImageWidget) this.accessoryView)
                            .setImageIndex(BaseTheme.getInstance().getUncheckedIcon());
                    // Because selected is cleared here, a later setSelected(true) changes the icon
                    // again.
                    setSelected(false);
                } else {
                    // Collapsing detaches the accessory but keeps it, so expanding again reuses
                    // it.
                    accessoryView.removeFromParent();
                }
            }
            invalidateLayout();
        }
    }

    public final void toggleAccessory() {
        if (headerView == null)
            switch (mode) {
            case MODE_CHECK:
                if (accessoryView instanceof ImageWidget) {
                    // Only the icon is flipped; the selected field keeps its value, so setSelected
                    // compares against the state before the toggle.
                    if (((ImageWidget) this.accessoryView).imageIndex == BaseTheme
                            .getInstance().getUncheckedIcon()) {
                        ((ImageWidget) this.accessoryView)
                                .setImageIndex(BaseTheme.getInstance().getCheckedIcon());
                    } else {
                        ((ImageWidget) this.accessoryView)
                                .setImageIndex(BaseTheme.getInstance().getUncheckedIcon());
                    }
                }
                break;
            }
    }

    /**
     * Assumes the event's first item is a PointerAction. Types 0, 3 and 4 all fire the action,
     * matching the types canHandle accepts.
     */
    public void handlePointerEvent(Event msg) {
        super.handlePointerEvent(msg);
        PointerAction event = (PointerAction) msg.items.elementAt(0);

        switch (event.type) {
        case 0:
            fireAction();
            break;
        case 3:
            fireAction();
            break;
        case 4:
            fireAction();
            break;
        }
    }

    public final void setBorderStyle(int newStyle) {
        if (newStyle >= 0 && newStyle <= 3) {
            borderStyle = newStyle;

            // Style 0 gets black text and styles 1 to 3 get white; values outside 0..3 change
            // nothing.
            if (borderStyle == 0) {
                textView.setTextColor(0xFF000000, 3);
            } else {
                textView.setTextColor(0xFFFFFFFF, 3);
            }
        }
    }

    public final void setPosition(int x, int y) {
        posY = y;
        posX = x;
    }

    public void paint(Graphics g, Rect area) {
        int originalColor = getBackgroundColor();
        int originalTextColor = textColor;
        // The highlight is set only for this call: background and text color are restored right
        // after super.paint. The row is drawn highlighted while it is focused with a nonzero
        // style, or while state is 1.
        if ((focused && borderStyle != 0) || state == 1) {
            if (borderStyle == 2) {
                setBackground(0xAAAAAA, (byte) -1);
            } else if (borderStyle == 1) {
                setBackground(10202, (byte) -1);
            } else if (borderStyle == 3) {
                if (focusColor != -1) {
                    textColor = focusColor;
                }
            }
        }

        super.paint(g, area);
        setBackgroundColor(originalColor);
        textColor = originalTextColor;

        Rect myBounds = getBounds();

        // The top line runs along y 0 and the bottom line along the last pixel row, at height - 1.
        if (hasTopBorder) {
            if (hasLine) {
                g.setColor(lineColor);
                g.drawLine(0, 0, myBounds.size.width, 0);
            }
            if (iconId != -1)
                Drawing.drawImage(g, iconId, 0, 0);

        }

        if (hasBottomBorder) {
            if (hasLine) {
                g.setColor(lineColor);
                g.drawLine(0, myBounds.size.height - 1, myBounds.size.width, myBounds.size.height - 1);
            }
            if (iconId != -1)
                Drawing.drawImage(g, iconId, 0, myBounds.size.height - 1);
        }
    }

    public final void paintOverlay(Graphics g, Rect area) {
    }

    public void layout() {
        super.layout();

        int leftMargin = paddingLeft;
        int rightMargin = 0;

        // The subtitle is placed at the leading edge and centered vertically, and both margins
        // grow by its width plus 6. Example: paddingLeft 8 and a 20-pixel subtitle give leftMargin
        // 34 and rightMargin 26.
        if (subtitle != null) {
            String subTxt = "99";
            if (account != null) {
                subTxt = String.valueOf(account.count);
            }
            // size the view for the count text before showing the subtitle
            subtitleView.setLabelText(subTxt);
            subtitleView.updateBounds();

            subtitleView.setLabelText(subtitle);
            subtitleView.setMargin(2);

            Rect r = subtitleView.getBounds();

            // In right-to-left mode, the same leading gap is measured from the right edge.
            if (Config.rightToLeft)
                r.position.x = getWidth() - leftMargin - r.size.width;
            else
                r.position.x = leftMargin;

            r.position.y = paddingTop + (getContentHeight() - r.size.height) / 2;
            subtitleView.layoutChild(r);

            leftMargin += r.size.width + 6;
            rightMargin = rightMargin + (r.size.width + 6);
        }

        // The accessory follows the subtitle at the running leftMargin with no extra gap, and is
        // placed only while expanded.
        if (expanded && accessoryView != null) {
            Rect r = accessoryView.getBounds();
            r.position.x = leftMargin;
            r.position.y = paddingTop + (getContentHeight() - r.size.height) / 2;
            accessoryView.layoutChild(r);
            leftMargin += r.size.width;
            rightMargin = rightMargin + r.size.width;
        }

        if (Config.rightToLeft) {
            if (subtitle == null) {
                textView.setBounds(leftMargin, paddingTop, getContentWidth()
                        - rightMargin, getContentHeight());
            } else {
                // With a subtitle in right-to-left mode the subtitle sits at the right, so the
                // text starts at 0 and only its width is reduced.
                textView.setBounds(0, paddingTop, getContentWidth() - rightMargin, getContentHeight());
            }
        } else {
            textView.setBounds(leftMargin, paddingTop, getContentWidth() - rightMargin, getContentHeight());
        }
    }

    public final boolean layoutChild(Rect bounds) {
        boolean bRet = super.layoutChild(bounds);
        // Each layoutChild or setBounds call resets the text view to fill the whole cell until
        // layout runs again.
        textView.setBounds(0, 0, bounds.size.width, bounds.size.height);
        return bRet;
    }

    public final boolean setBounds(int x1, int y1, int width, int height) {
        boolean bRet = super.setBounds(x1, y1, width, height);
        textView.setBounds(0, 0, width, height);
        return bRet;
    }

    /**
     * Unchecks a MODE_CHECK accessory and reactivates the subtitle view left inactive by
     * setSubtitle.
     */
    public void reset() {
        if (headerView == null) {
            switch (mode) {
            case MODE_CHECK:
                if (accessoryView instanceof ImageWidget) {
                    selected = false;
                    ((ImageWidget) this.accessoryView)
                            .setImageIndex(BaseTheme.getInstance().getUncheckedIcon());
                }
                break;
            }
        }

        if (subtitleView != null) {
            subtitleView.setActive(true);
        }
    }

    /**
     * Like handlePointerEvent, this reads only the first item. Type 0 depends on enabled, types 3
     * and 4 depend on action 0 being registered, and any other type is refused.
     */
    public boolean canHandle(Event msg) {
        boolean bHandled = false;
        PointerAction event = (PointerAction) msg.items.elementAt(0);
        switch (event.type) {
        case 0:
            bHandled = enabled;
            break;
        case 3:
            if (hasAction(0)) {
                bHandled = true;
            }
            break;
        case 4:
            if (hasAction(0)) {
                bHandled = true;
            }
            break;
        }
        return bHandled;
    }

    public final boolean handlePointer(int x, int y) {
        return false;
    }

    public void setText(String newtext) {
        textView.setLabelText(newtext);
    }

    public final void setTextSize(int size) {
        this.textView.setTextSize(size);
    }

    public final void setTextStyle(int flags) {
        this.textView.setTextStyle(flags);
    }

    public final void setTextMargin(int width) {
        this.textView.setMargin(width);
    }

    /**
     * setLeftMargin and setIconSize both write paddingLeft, so the later call wins.
     */
    public final void setLeftMargin(int margin) {
        paddingLeft = margin;
        invalidateLayout();
    }

    public final void setTopMargin(int margin) {
        paddingTop = margin;
        invalidateLayout();
    }

    /** Room kept left of the text for the row's icon. */
    public final void setIconSize(int size) {
        paddingLeft = size;
        invalidateLayout();
    }

    /** A fixed width; a negative width leaves the width to the list that holds the row. */
    public final void setWidth(int width) {
        if (width >= 0) {
            setSize(width, getHeight());
        }
    }

    public boolean acceptsKey(int keyCode) {

        // Key code 3 is accepted while the row is focused or in state 3; every other key is
        // refused.
        if (keyCode == 3 && (state == 3 || this.focused)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * setMode accepts the whole range 0..3, but only MODE_CHECK adds behaviour.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_CHECK = 3;
}
