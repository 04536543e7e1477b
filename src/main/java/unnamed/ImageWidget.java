package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints either a directly assigned Icon or a theme image index.
 */
public class ImageWidget extends BasePage{
    
    /** The index number of the image object which will be used 
     * in 'paint()'.
     */
    public int imageIndex = -1;
    
    /** Allow icon objects to be directly assigned to the widget */
    public Icon image = null;
    
    /** Sets the index of the image which will be shown when paint() is 
     * called.
     */
    public final void setImageIndex(int imageIndex) {
        // Size is unchanged until updateBounds runs.
        if (imageIndex != this.imageIndex) {invalidate();
        }
        this.imageIndex = imageIndex;
    }
    
    /** Gets the {@link Icon} which will be painted by {@link #paint} */
    public final Icon getImage()
    {
        Icon icon = null;
        // A directly assigned image wins over imageIndex.
        if (this.image != null) {
            icon = this.image;
        } else if (imageIndex != -1) {
            icon = BaseTheme.getInstance().getImage(imageIndex);
        }
        return icon;
    }
    
    /**
     * Paint the image, offset by the left and top padding.
     */
    public void paint(Graphics graphics, Rect rect)
    {
        final Icon icon = getImage();
        if(icon != null) {
            icon.draw(graphics, paddingLeft, paddingTop);
        }
    }
    
    /**
     * Size is padding plus icon size, for example padding 2 on every side and a 16x16 icon gives
     * 20x20. With no icon, only the padding is used.
     */
    public final void updateBounds()
    {
        int w = paddingLeft + paddingRight;
        int h = paddingTop + paddingBottom;
        
        Icon icon = null;
        if(this.image != null) {
            icon = this.image;
        } else if(this.imageIndex != -1) {
            icon = BaseTheme.getInstance().getImage(imageIndex);
        }
        
        if(icon != null) {
            w += icon.getWidth();
            h += icon.getHeight();
        }
        
        setSize(w, h);
    }
}
