/*
 * Builds one ButtonBar cell per theme icon in a range and places the cells in 40-pixel squares
 * inside a scrolling panel. Key actions move a selected cell. The chosen index reaches the
 * BufferHandle either through a cell's own result callback or through action 4. The column count
 * and layout mode are read from the Session when the grid is built. Cells are placed and the
 * content height is reported only when the layout mode is 0 or less.
 */
package unnamed;

import java.util.Vector;

/**
 * Grid of 40x40 icon cells; key actions move the selection and report the chosen index.
 */
public final class IconGrid extends ScrollPanel {

    /**
     * Receives onItemSelected with a cell index from cellListener and from action 4 in handleKey;
     * when it is null, nothing is reported.
     */
    private BufferHandle actionListener = null;
    /**
     * Holds the cells in icon order; a cell's position among its children is the index reported to
     * the listener.
     */
    private BasePage cells = null;
    private int itemCount = 0;
    private int numCols = 1;

    private ButtonBar selectedCell = null;

    /**
     * Taken from the session; layout and getContentHeight place or size cells only when it is 0 or
     * less.
     */
    private int layoutMode = -1;
    /**
     * Shared by every cell; looks up the reporting cell's position among the grid's cells, passes
     * the item's grandparent as the source, and ignores items not found there.
     */
    private ResultListener cellListener = new ResultListener() {
        public final void handleResult(BasePage item) {
            if (item != null) {
                Vector cells = getCells(IconGrid.this).children;
                int index = cells.indexOf(item);

                if (index >= 0 && index < cells.size() && getListener(IconGrid.this) != null) {
                    getListener(IconGrid.this).onItemSelected(item.parent.parent, index);
                }
            }
        }
    };

    public final boolean isSelectionActive() {
        // True only when a cell has been selected and that cell's state equals 3.
        if (selectedCell != null && selectedCell.state == 3) {
            return true;
        }
        return false;
    }

    public IconGrid(BufferHandle actionListener) {
        this(actionListener, -1);
    }

    public IconGrid(BufferHandle actionListener, int cellSet) {
        int start;

        this.actionListener = actionListener;
        numCols = Session.getInstance().getIconColumns();
        layoutMode = Session.getInstance().getIconLayoutMode();
        setPadding(4);
        setHorizontalSpacing(6);
        setVerticalSpacing(8);
        cells = new BasePage();
        ButtonBar cell = null;
        // A cellSet of -1 takes the theme's whole icon range, and any other value takes that set;
        // for example, start 20 and count 5 give cells with icon indexes 20 through 24.
        if (cellSet == -1) {
            itemCount = BaseTheme.getInstance().getIconCount();
            start = BaseTheme.getInstance().getIconStart();
        } else {
            itemCount = BaseTheme.getInstance().getIconSetCount(cellSet);
            start = BaseTheme.getInstance().getIconSetStart(cellSet);
        }
        for (int i = 0; i < itemCount; i++) {
            cell = new ButtonBar(cellListener);
            cell.setBackgroundColor(-1, 0);
            cell.setBackgroundColor(95, 1);
            cell.setBackgroundColor(95, 3);
            cell.iconIndex = start + i;
            cell.style = 2;

            // Cells from a specific set also get border color 0 for the same three states that
            // receive background colors.
            if (cellSet != -1) {
                cell.setBorderColor(0, 0);
                cell.setBorderColor(0, 1);
                cell.setBorderColor(0, 3);
            }
            cells.addChild(cell);
        }

        addChild(cells);
        // handleKey acts only while the grid has focus.
        focusable = true;
    }

    public final void layout() {
        cells.setSize(getWidth(), getHeight());
        final int itemW = 40;
        final int itemH = itemW;

        int labelHeight;
        int labelWidth;
        {
            labelHeight = 0;
            labelWidth = 0;
            if (Session.getInstance().isShortcutLabelEnabled()) {
                int c;
                int i = 0;
                while ((c = Session.getInstance().getShortcutChar(i++)) > 0) {
                    labelHeight = Math.max(labelHeight, Dimens.charWidth((char) c, 1));
                }
            }
        }

        final Vector items = cells.children;
        final int itemCount = this.itemCount;
        final int numCols = this.numCols;
        // numRows is itemCount divided by numCols, rounded up, and in the loop below it is the
        // number of cells per line: 10 icons with numCols 3 give numRows 4, so cell 5 lands at x
        // 40, y 40.
        final int numRows = (this.itemCount / numCols) + (this.itemCount % numCols > 0 ? 1 : 0);
        if (layoutMode <= 0) {
            for (int i = 0; i < itemCount; ++i) {
                final BasePage item = (BasePage) items.elementAt(i);
                item.setBounds(0 + (i % numRows) * itemW, 0 + (i / numRows) * itemH, itemW, itemH);
            }
        }

        super.layout();
    }

    public final int getContentHeight() {
        if (layoutMode <= 0) {
            // 40 times itemCount/numCols rounded up, for example 160 for 10 icons and 3 columns;
            // other layout modes report 0.
            final int rows = this.itemCount / this.numCols;
            return 40 * (rows + ((this.itemCount % this.numCols > 0)?1:0));
        }
        return 0;
    }

    private void scrollToCell(BasePage item) {
        Rect r1 = item.getBounds();
        // The cell's bounds go to scrollTo with y forced to 0.
        r1.position.y = 0;
        scrollTo(r1);
    }


    public final boolean handleKey(int keyCode, int action) {
        boolean refresh = false;

        // The method returns true, and the grid is repainted, only when the key moved the
        // selection or reported it.
        if (hasFocus()) {
            switch (action) {
            default:
                break;

            // Moves forward by itemCount/numCols rounded up, the same cells-per-line count that
            // layout uses, clamped to the last cell; with 10 icons and numCols 3 it goes from 5 to
            // 9, or from 7 to 9. With no selection it selects the first cell without scrolling.
            case 0:
                if (selectedCell != null) {
                    int j = cells.children.size();
                    int l;
                    // When the last cell is already selected, the key is not consumed and false is
                    // returned.
                    if ((l = cells.children.indexOf(selectedCell)) < j - 1) {
                        int index = l + itemCount / numCols;
                        if (itemCount % numCols > 0) {
                            index++;
                        }
                        index = Math.min(index, j - 1);
                        selectedCell = (ButtonBar) cells.children.elementAt(index);
                        selectedCell.setSelected(true);
                        scrollToCell(selectedCell);
                        refresh = true;
                        break;
                    }
                } else {
                    selectedCell = (ButtonBar) cells.children.elementAt(0);
                    selectedCell.setSelected(true);
                    refresh = true;
                }
                break;

            // Moves back by the same step, clamped at 0; on the first cell it does nothing and
            // returns false.
            case 1:
                if (selectedCell != null) {
                    int index;
                    if ((index = cells.children.indexOf(selectedCell)) > 0) {
                        int k = index - itemCount / numCols;
                        if (itemCount % numCols > 0) {
                            k--;
                        }
                        k = Math.max(0, k);
                        selectedCell = (ButtonBar) cells.children.elementAt(k);
                        selectedCell.setSelected(true);
                        scrollToCell(selectedCell);
                        refresh = true;
                        break;
                    }
                } else {
                    selectedCell = (ButtonBar) cells.children.elementAt(0);
                    selectedCell.setSelected(true);
                    refresh = true;
                }
                break;

            // Actions 2 and 3 step one cell back or forward and stop at either end; unlike actions
            // 0 and 1, they do nothing when no cell is selected.
            case 2:
                if (selectedCell != null) {
                    int size = cells.children.size();
                    int index;
                    if ((index = cells.children.indexOf(selectedCell)) >= 1 &&
                        index < size) {
                        selectedCell = (ButtonBar) cells.children.elementAt(index - 1);
                        selectedCell.setSelected(true);
                        scrollToCell(selectedCell);
                        refresh = true;
                    }
                }
                break;

            case 3:
                if (selectedCell != null) {
                    int index = cells.children.size();
                    int l;
                    if ((l = cells.children.indexOf(selectedCell)) >= 0 && l < index - 1) {
                        selectedCell = (ButtonBar) cells.children.elementAt(l + 1);
                        selectedCell.setSelected(true);
                        scrollToCell(selectedCell);
                        refresh = true;
                    }
                }
                break;

            // Reports the selected cell's index to the listener and leaves the selection where it
            // is.
            case 4:
                if (selectedCell != null) {
                    int size = cells.children.size();
                    int index;
                    if ((index = cells.children.indexOf(selectedCell)) >= 0 && index < size) {
                        if (actionListener != null) {
                            actionListener.onItemSelected(this, index);
                        }
                        refresh = true;
                    }
                }
                break;
            }
        }
        if (refresh) {
            repaint();
        }

        return refresh;
    }

    /**
     * Static accessors give the anonymous cellListener the grid's cells and listener.
     */
    public static final BasePage getCells(IconGrid grid) {
        return grid.cells;
    }

    public static final BufferHandle getListener(IconGrid grid) {
        return grid.actionListener;
    }
}
