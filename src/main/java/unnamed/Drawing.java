package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws theme images by id.
 */
public final class Drawing {
    private Drawing() {
    }

    /** Draws the image's top left corner at x, y; an id without an image draws nothing. */
    public static void drawImage(Graphics g, int imageId, int x, int y) {
        Icon icon = BaseTheme.getInstance().getImage(imageId);
        if (icon != null) {
            icon.draw(g, x, y);
        }
    }
}
