package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Uses state 0 as normal, 1 after a type-0 pointer event, 2 as disabled and 3 as focused. State is the
 * index into the per-state arrays.
 */
public abstract class FocusableWidget 
    extends BasePage 
{
    public boolean enabled = true;
    
    public int state = 0;

    /**
     * Remembered so that re-enabling or a type 3/4 pointer event returns to 3 instead of 0.
     */
    private boolean wasFocused = false;
    
    /** view state index to image id mappings for each state. */
    private int[] imageIds = new int[4];
    /**
     * Applied through setStyle whenever the state changes.
     */
    private int[] stateValues = new int[4];
    
    /** ARGB colors for each state. */
    private int[] stateColors = new int[4];
    
    /**
     * Static, so at most one widget across all instances owns focus, and gaining focus makes the
     * previous owner lose it.
     */
    private static FocusableWidget focusOwner = null;

    /** Constructor */
    public FocusableWidget() 
    {
        //Disable images by default.
        for (int ii = imageIds.length - 1; ii >= 0; ii--) {
            imageIds[ii] = -1;
        }
        //Default every state colour to opaque black.
        for (int ii = stateColors.length - 1; ii >= 0; ii--) {
            // With this default, getColorAlpha reports 0xFF000000 until a colour is set.
            stateColors[ii] = 0xFF000000;
        }
        
    }
    
    /**
     * Set the state value of the specified element of the widget.
     * @param stateValue value to store
     * @param stateIndex index to modify
     */
    public final void setStateValue(int stateValue,int stateIndex)
    {
        if (stateIndex >= 0 && stateIndex < this.stateValues.length) {
            this.stateValues[stateIndex] = stateValue;
            invalidate();
        }
    }
    /**
     * Get the state value for the specified index.
     */
    public final int getStateValue(int stateIndex)
    {
        if (stateIndex >= 0 && stateIndex < this.stateValues.length) {
            return this.stateValues[stateIndex];
        }else{
            return 0;
        }
    }
    
    
    /** Set the colour of ALL states to the rgb value */
    public final void setAllColors(int rgb) 
    {
        for (int ii = 0, max = stateColors.length; ii < max; ii++) 
        {
            this.stateColors[ii] = rgb;
        }
        invalidate();
    }

    /** Set the state-specific colour.
     * This can include an alpha value for blending.
     */
    public void setColor(int rgb,int index)
    {
        if (index >= 0 && index < this.stateColors.length) {
            this.stateColors[index] = rgb;
            invalidate();
        }
    }
    /** Set the state-specific color, forcing it opaque. */
    public void setOpaqueColor(int rgb, int index)
    {
        if (index >= 0 && index < this.stateColors.length) {
            // Forces the alpha byte, for example 0x00336699 becomes 0xFF336699.
            this.stateColors[index] = rgb | 0xFF000000;
            invalidate();
        }
    }
    
    /** Get the color (without any alpha data) for the state requested 
     * This will not return any alpha set by setColor())
     */
    public final int getColorRgb(int index)
    {
        if (index >= 0 && index < this.stateColors.length) {
            // Drops alpha, for example 0x80336699 gives 0x336699.
            return this.stateColors[index] & 0x00FFFFFF;
        }else{
            return 0;
        }
    }
    
    /** Get the blend of alpha for the specified colour index. */
    public final int getColorAlpha(int index)
    {
        if (index >= 0 && index < this.stateColors.length) {
            // Alpha stays in the high byte without shifting, for example 0x80336699 gives
            // 0x80000000, which is negative as an int.
            return this.stateColors[index] & 0xFF000000;
        }else{
            return 0;
        }
    }
    
     /** Set the widget image for the specified state */
    public final void setImageId(int imageId,int index)
    {
        if (index >= 0 && index < this.imageIds.length) {
            this.imageIds[index] = imageId;
            invalidate();
        }
    }
    
    /** Return the widget image ID for the specified state */
    public final int getImageId(int index)
    {
        if (index >= 0 && index < this.imageIds.length) {
            return this.imageIds[index];
        }else{
            return -1;
        }
    }
    /**
     * Draws the current state's image at the origin, scaled when its size differs from the
     * widget's. An id of -1 or a missing icon paints only the base.
     */
    public void paint(Graphics graphics, Rect rect) {
        super.paint(graphics, rect);
        final int imageId = getImageId(state);
        if(imageId != -1){
            final Icon icon = BaseTheme.getInstance().getImage(imageId);
            if(icon != null){
                if(getWidth() == icon.getWidth() 
                    && getHeight() == icon.getHeight())
                {
                    icon.draw(graphics, 0, 0);
                }else{
                    icon.drawScaled(graphics, 0, 0, getWidth(), getHeight());
                }
            }
        }
    }
    
    /**
     * Enable or disable this widget.
     * @param isEnabled True for enabled.
     */
    public final void setEnabled(boolean isEnabled)
    {
        
        
        
            // Enabling from disabled returns to 3 with focus and to 0 without it. Disabling forces
            // 2, and enabling an already enabled widget leaves the state alone.
            final int oldState = state;
        //If enabled and disabled, return to normal (or focus if we have focus).
        if(!this.enabled && isEnabled) {
            if(this.wasFocused) {
                state = 3;
            }else{
                state = 0; 
            }
        }else if(!isEnabled) {
            state = 2;
        }
        this.enabled = isEnabled;
        final boolean changed = state != oldState;
        if(changed) {
            onStateChanged(oldState);
        }
    
    }
    
    /** Return true if this widget is the one currently being focused */
    public final boolean isFocusOwner()
    {
        return focusOwner == this;
    }
    
    /**
     * Only the first event item is read. Type 0 needs the widget enabled, types 3 and 4 need flag
     * 0, and all other types are refused.
     */
    public boolean canHandle(Event event)
    {
            final PointerAction lastEvent = (PointerAction)event.items.elementAt(0); 
            switch(lastEvent.type){
                case 0:{
                    return enabled;
                }case 3:
                 case 4:{
                    return hasFlag(0);
                }
            }
            return false;
    }
            
    /**
     * With a focused child, this widget yields focus instead of taking it.
     */
    public void requestFocus() 
    {
        if(focusedChild == null){
            gainFocus();
        }else{
            loseFocus();
        }
    }
    
    /**
     * Only the normal state becomes focused, but wasFocused is set either way. The previous owner
     * is told to lose focus after this widget's change.
     */
    private void gainFocus()
    {
        final int oldState = state;
        if(state == 0) { 
            this.state = 3; 
        }
        
        final boolean changed = this.state != oldState;
        this.wasFocused = true;
        if(changed) {
            invalidate();
            onStateChanged(oldState);
        }
        
        //If another widget held focus, ask it to yield!
        if(focusOwner != null && focusOwner != this){
            focusOwner.loseFocus();
        }
        focusOwner = this;
    }

    /**
     * Only state 3 drops to 0, and ownership is cleared only if this widget holds it.
     */
    private void loseFocus() 
    {
        if(wasFocused) {
            final int oldState = state;
            if(state == 3) { 
                state = 0;
            }
            
            final boolean notify = state != oldState;
            wasFocused = false;
            if(notify) {
                onStateChanged(oldState);
                invalidate();
            }
        }
        if(focusOwner == this){
            focusOwner = null;
        }
    }
    
    public void onLostFocus(boolean afterYield)
    {
        loseFocus();
    }

    /** Localised pointer handler to specify modifications to state 
     * on press and release.
     */
    public void handlePointerEvent(Event event)
    {
        // Type 0 sets 1, types 3 and 4 restore 3 or 0 from wasFocused (a disabled widget stays 2),
        // and other types leave the state alone.
        final PointerAction lastEvent = (PointerAction)event.items.elementAt(0); 
        final int oldState = this.state;
        
        //Switch state for key press.
        switch(lastEvent.type)
        {
            case 0:
            {
                this.state = 1;
                break;
            }
            case 3:
            case 4:{
                if(!enabled){
                    break;
                }
                if(wasFocused){
                    this.state = 3;
                }else{
                    this.state = 0;
                }
                break;
            }
        }
        if(this.state != oldState){
            onStateChanged(oldState);
            
        }
    }
    
    /** Localised onStateChanged callback can be used to 
     * override the standard behaviour.
     * Applies the style value of the new state and deactivates
     * the widget when it leaves the focused state.
     */
    public void onStateChanged(int oldState)
    {
        this.setStyle(getStateValue(this.state));
        
        
        // Leaving the focused state while activated releases the key handler.
        if(this.state != 3 && activated) {
            deactivate();
        }
    }

    public boolean activate()
    {
        // Activates only if DisplayManager grants the key handler. The returned flag shows whether
        // the widget is now activated.
        if (DisplayManager.getInstance().requestKeyHandler(this)) {      
            super.activate();
            invalidate();
        }
        
        return activated;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean deactivate()
    {
        // Clears the global key handler and drops focus only when activated and canDeactivate
        // agrees.
        boolean result = activated && canDeactivate();
        
        if(result) {
            DisplayManager.getInstance().setKeyHandler(null);
            super.deactivate();
            loseFocus();
        }
        return result;
    }

    /** controls whether key events will be sent to THIS object.  If false they
     * will be sent on the its parent.
     */
    public boolean acceptsKey(int keyCode)
    {
        // Defaults to false, so keys go on to the parent.
        return false;
    }
    
    /** Return true if any FocusableWidget up the parent chain accepts the key. */
    public final boolean anyParentAccepts(int keyCode)
    {
        // Walks parents, not children, and never asks this widget itself.
        BasePage page = super.parent;
        while(page != null)
        {
            if(page instanceof FocusableWidget){
                final FocusableWidget widget = (FocusableWidget)page;
                if(widget.acceptsKey(keyCode)){
                    return true;
                }
            }
            page = page.parent;
        }
        
        return false;
    }
}
