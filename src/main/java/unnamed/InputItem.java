package unnamed;

/**
 * A TableCell whose text view holds an optional icon followed by a CheckBox.
 */
public final class InputItem extends TableCell {

    private ImageWidget iconView = null;
    public CheckBox itemList = null;

    public InputItem(String text, CheckBoxListener eventListener) {
        this(text, eventListener, -1, false);
    }

    public InputItem(
            String text, CheckBoxListener eventListener, int iconIndex, boolean newValue) {
        super(text);

        BasePage wrapper = textView;
        // Only positive indexes add an icon, so both 0 and -1 mean no icon.
        if (iconIndex > 0) {
            iconView = new ImageWidget();
            iconView.setImageIndex(iconIndex);
            iconView.updateBounds();
            wrapper.addChild(iconView);
        }
        itemList = new CheckBox(eventListener, newValue);
        itemList.onFocusChanged(7);
        itemList.setSpacing(5);
        itemList.setLabelId(1);
        wrapper.addChild(itemList);
        // Style 3 highlights focus only through focusColor and leaves the background unchanged.
        setBorderStyle(3);
    }

    /**
     * The panel is made the focused child before the item takes focus.
     */
    public final void requestFocus() {
        setFocusedChild(itemList);
        super.requestFocus();
    }

    /**
     * Uses a 10 px left inset, the icon plus a 4 px gap, and a 10 px right inset that is dropped
     * in right-to-left mode. For example, width 200 with a 16 px icon gives x 30 and width 160.
     */
    public final void layout() {
        super.layout();
        Label instance = textView;
        Rect area = instance.getBounds();

        int posSpace = 10;

        if (iconView != null) {
            iconView.moveTo(posSpace, (area.size.height
                    - iconView.getHeight()) / 2);
            posSpace += iconView.getWidth() + 4;
        }

        int availWidth = area.size.width - posSpace - 10;
        if (Config.rightToLeft) {
            availWidth += 10;
        }
        itemList.setSize(availWidth,
                TextMetrics.lineHeight + 2 + 7 + 5);
        itemList.setWrapWidth(availWidth);
        // A panel taller than one line plus 14 gets its label id and wrap width applied again.
        if (itemList.getHeight() > TextMetrics.lineHeight + 7 + 7) {
            itemList.setLabelId(1);
            itemList.setWrapWidth(availWidth);
        }
        int height = (area.size.height - itemList.getHeight()) / 2;
        itemList.moveTo(posSpace, height);
    }

    /**
     * Sizes the item to the panel height plus 7 px above and below, measured against the item's
     * own bounds.
     */
    public final void relayout() {
        Rect area = getBounds();
        int posSpace = 10;

        if (iconView != null) {
            posSpace += iconView.getWidth()
                    + 4;
        }

        int availWidth = area.size.width - posSpace - 10;
        itemList.setWrapWidth(availWidth);
        setSize(getWidth(),
                itemList.getHeight() + 7 + 7);
    }

    public final void setText2(String newText) {
        itemList.setLabel(newText);
    }

    public final void setEditable(boolean newText) {
        itemList.setOn(newText);
    }

    /**
     * Never takes list events; taps are passed straight to the panel.
     */
    public final boolean canHandle(Event msg) {
        return false;
    }

    public final boolean onTap(int clickX, int clickY) {
        return itemList.onTap(clickX, clickY);
    }

}
