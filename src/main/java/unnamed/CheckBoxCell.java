/*
 * Builds a table row whose label area holds an optional icon and a single-line CheckBox, then
 * positions them by hand. The constructor adds both children into the inherited textView. layout
 * places them left to right with 10-pixel edges and a 4-pixel gap. relayout instead resizes the
 * whole cell to fit the CheckBox's wrapped height. Focus and taps are handed to the CheckBox.
 */
package unnamed;

/**
 * A TableCell whose text view holds an optional icon followed by a CheckBox.
 */
public final class CheckBoxCell extends TableCell {

    private ImageWidget iconView = null;
    public CheckBox checkBox = null;

    public CheckBoxCell(String kind, CheckBoxListener eventListener) {
        this(kind, eventListener, -1, false);
    }

    public CheckBoxCell(
            String kind, CheckBoxListener eventListener, int iconIndex, boolean checked) {
        super(kind);

        BasePage wrapper = textView;
        // Only positive indexes add an icon, so the default -1 and also 0 give a row with no icon.
        if (iconIndex > 0) {
            iconView = new ImageWidget();
            iconView.setImageIndex(iconIndex);
            iconView.updateBounds();
            wrapper.addChild(iconView);
        }
        checkBox = new CheckBox(eventListener, checked);
        checkBox.setInset(7);
        checkBox.setSpacing(5);
        checkBox.setMaxLines(1);
        wrapper.addChild(checkBox);
        // Style 3 gives white text and, in TableCell.paint, a focusColor highlight instead of a
        // background fill.
        setBorderStyle(3);
    }

    public final void requestFocus() {
        // The focused child is set before the base call so focus lands on the CheckBox rather than
        // on the row itself.
        setFocusedChild(checkBox);
        super.requestFocus();
    }

    public final void layout() {
        super.layout();
        Rect area = textView.getBounds();

        int posSpace = 10;

        if (iconView != null) {
            iconView.moveTo(posSpace, (area.size.height
                    - iconView.getHeight()) / 2);
            posSpace += iconView.getWidth() + 4;
        }

        // Example: a width of 200 with a 16-pixel icon gives posSpace 30 and availWidth 160, or
        // 170 in right-to-left mode.
        int availWidth = area.size.width - posSpace - 10;
        if (Config.rightToLeft) {
            availWidth += 10;
        }
        checkBox.setSize(availWidth,
                TextMetrics.lineHeight + 2 + 7 + 5);
        checkBox.setWrapWidth(availWidth);
        // A panel taller than one line plus 14 gets its line limit and wrap width applied again.
        if (checkBox.getHeight() > TextMetrics.lineHeight + 7 + 7) {
            checkBox.setMaxLines(1);
            checkBox.setWrapWidth(availWidth);
        }
        int height = (area.size.height - checkBox.getHeight()) / 2;
        checkBox.moveTo(posSpace, height);
    }

    public final void relayout() {
        Rect area = getBounds();
        int posSpace = 10;

        if (iconView != null) {
            posSpace += iconView.getWidth()
                    + 4;
        }

        int availWidth = area.size.width - posSpace - 10;
        checkBox.setWrapWidth(availWidth);
        // Keeps the current width and makes the cell 7 pixels taller than the CheckBox above and
        // below.
        setSize(getWidth(),
                checkBox.getHeight() + 7 + 7);
    }

    public final void setLabel(String newText) {
        checkBox.setLabel(newText);
    }

    public final void setChecked(boolean checked) {
        checkBox.setOn(checked);
    }

    /**
     * Never takes pointer events; taps are passed straight to the panel.
     */
    public final boolean canHandle(Event msg) {
        return false;
    }

    public final boolean onTap(int clickX, int clickY) {
        return checkBox.onTap(clickX, clickY);
    }

}
