/*
 * Passes painting and each kind of pointer input straight to the shared display manager, and
 * reports every pointer event as handled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Forwards painting and pointer input to the display manager.
 */
public final class SceneInputHandler extends InputListener{
    /**
     * The display manager instance is taken once, when the handler is created.
     */
    private DisplayManager scene = DisplayManager.getInstance();
    
    /**
     * The clip rectangle is not passed on, so the manager paints without it.
     */
    public final void paint(Graphics g, Rect clip){
        this.scene.paint(g);
    }
    
    public final void onPointerEvent(Size event){        
        this.scene.pointerEvent(event.x, event.y);
    }

    public final boolean onPointerPressed(int x, int y){
        this.scene.pointerPressed(x, y);
        return true;
    }
    
    public final boolean onPointerReleased(int x, int y){
        this.scene.pointerReleased(x, y);
        return true;
    }

    /**
     * The drag timestamp is dropped and only the coordinates reach the manager.
     */
    public final boolean onPointerDragged(int x, int y, long timeMs){
        this.scene.pointerDragged(x, y);
        return true;
    }

    public final boolean onDoubleTap(Point p){
        this.scene.doubleTap(p.x, p.y);
        return true;
    }

    public final boolean onLongPress(Point p){
        this.scene.longPress(p.x, p.y);
        return true;
    }

    public final boolean onTap(Point p){
        this.scene.tap(p.x, p.y);
	return true;
    }
}
