package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image, or one cell of a sprite sheet, optionally narrowed to a source rectangle inside the
 * cell. setFrame moves to another cell of the same sheet (cells counted left to right, then top
 * to bottom). Scaled drawing keeps the inset borders at their size and stretches the middle.
 */
public final class Icon {
    private final Image image;
    private int cellX;
    private int cellY;
    private final int cellWidth;
    private final int cellHeight;
    private final int offsetX;
    private final int offsetY;
    private final int width;
    private final int height;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private int insetLeft;
    private boolean transparent = false;

    /**
     * cell null means the whole image; a width or height of 0 means the whole cell, else the
     * icon is that size at offsetX, offsetY inside the cell.
     */
    public Icon(Image image, Rect cell, int offsetX, int offsetY, int width, int height) {
        this.image = image;
        if (cell != null) {
            cellX = cell.position.x;
            cellY = cell.position.y;
            cellWidth = cell.size.width;
            cellHeight = cell.size.height;
        } else {
            cellWidth = image.getWidth();
            cellHeight = image.getHeight();
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width > 0 ? width : cellWidth;
        this.height = height > 0 ? height : cellHeight;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** Shows cell n of the sheet; a cell outside the image leaves the current one. */
    public final void setFrame(int n) {
        int columns = image.getWidth() / cellWidth;
        int x = (n % columns) * cellWidth;
        int y = (n / columns) * cellHeight;
        if (n >= 0 && y + cellHeight <= image.getHeight()) {
            cellX = x;
            cellY = y;
        }
    }

    public final void setInsets(int top, int right, int bottom, int left) {
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
        insetLeft = left;
    }

    /** Scaled drawing then keeps the image's alpha. */
    public final void setTransparent() {
        transparent = true;
    }

    /** Draws the icon with its top left corner at x, y. */
    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(image, cellX + offsetX, cellY + offsetY, width, height, Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the icon stretched to w x h at x, y, the insets unstretched. */
    public final void drawScaled(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] src = new int[width * height];
        image.getRGB(src, 0, width, cellX + offsetX, cellY + offsetY, width, height);
        int[] dst = new int[w * h];
        for (int dy = 0; dy < h; dy++) {
            int sy = source(dy, h, height, insetTop, insetBottom);
            for (int dx = 0; dx < w; dx++) {
                dst[dy * w + dx] = src[sy * width + source(dx, w, width, insetLeft, insetRight)];
            }
        }
        g.drawRGB(dst, 0, w, x, y, w, h, transparent);
    }

    /** The source pixel for destination pixel d: borders map one to one, the middle scales. */
    private static int source(int d, int dLen, int sLen, int before, int after) {
        if (d < before) {
            return Math.min(d, sLen - 1);
        }
        if (d >= dLen - after) {
            return Math.max(0, sLen - (dLen - d));
        }
        int middle = sLen - before - after;
        int dMiddle = dLen - before - after;
        if (middle <= 0 || dMiddle <= 0) {
            return Math.min(Math.max(0, d * sLen / dLen), sLen - 1);
        }
        return before + (d - before) * middle / dMiddle;
    }
}
