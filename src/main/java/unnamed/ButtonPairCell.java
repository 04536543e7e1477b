package unnamed;

/**
 * Holds two button bars on one page. In pair mode they share the width; in single mode the primary
 * bar fills it.
 */
public final class ButtonPairCell extends TableCell {
    private ButtonBar primaryLayer = null;
    private ButtonBar secondaryLayer = null;
    private boolean primaryActive = true;
    private PopupMenu navState = null;
    
    public ButtonPairCell(String name, PopupMenu navState, ResultListener listener) {
        super(name);
        BasePage page = this.textView;
        this.navState = navState;
        
        this.primaryLayer = new ButtonBar();
        this.primaryLayer.setListener(listener);
        this.primaryLayer.mode = 2;
        this.primaryLayer.setKey(93, 0);
        this.primaryLayer.setKey(24, 1);
        this.primaryLayer.setKey(24, 3);
        this.primaryLayer.build();
        page.addChild(this.primaryLayer);
        
        this.secondaryLayer = new ButtonBar();
        this.secondaryLayer.setListener(listener);
        this.secondaryLayer.mode = 2;
        this.secondaryLayer.setKey(94, 0);
        this.secondaryLayer.setKey(24, 1);
        this.secondaryLayer.setKey(24, 3);
        this.secondaryLayer.build();
        page.addChild(this.secondaryLayer);
    }
    
    public final void layout() {
        super.layout();
        
        // The key in slot 0 of the primary bar is set again on every layout, so it always follows
        // the current mode.
        if (this.primaryActive) {
            this.secondaryLayer.setActive(true);
            this.primaryLayer.setKey(93, 0);
        } else {
            this.secondaryLayer.setActive(false);
            this.primaryLayer.setKey(21, 0);
        }
        
        Rect rect;
        Label screen;
        screen = this.textView;
        rect = screen.getBounds();
        // In pair mode each bar gets half the width. For width 240, both are 120 wide and the
        // secondary starts at x = 120. In single mode only the primary bar is resized.
        if (this.primaryActive) {
            this.primaryLayer.setSize(rect.size.width / 2, rect.size.height);
            this.secondaryLayer.setSize(rect.size.width / 2, rect.size.height);
            this.secondaryLayer.setOffset(rect.size.width / 2, 0);
        } else {
            this.primaryLayer.setSize(rect.size.width, rect.size.height);
        }
    }
    
    public final void requestFocus() {
        ButtonBar target = this.primaryLayer;
        // The secondary bar gets focus only in pair mode with navState.rightColumnFocused set.
        // navState.rightColumnFocused is then rewritten to match the bar chosen.
        if (this.primaryActive && this.navState.rightColumnFocused) {
            target = this.secondaryLayer;
        }
        
        this.navState.rightColumnFocused = this.secondaryLayer == target;
        this.setFocusedChild(target);
        super.requestFocus();
    }
    
    /**
     * Switches to single mode; the layout changes at the next layout() call.
     */
    public final void showPrimary(String s) {
        this.primaryActive = false;
        this.primaryLayer.setText(s);
    }
    
    public final void setPrimaryCommandId(int commandId) {
        this.primaryLayer.commandId = commandId;
    }
    
    public final void showPair(String s1, String s2) {
        this.primaryActive = true;
        this.primaryLayer.setText(s1);
        this.secondaryLayer.setText(s2);
    }
    
    public final void setCommandIds(int firstId, int secondId) {
        this.primaryLayer.commandId = firstId;
        this.secondaryLayer.commandId = secondId;
    }
    
    /**
     * Acts only in pair mode. Action 2 presses the primary bar and action 3 the secondary,
     * recording the side in navState.rightColumnFocused. A repeat while already pressed returns false.
     */
    public final boolean handleKey(int key, int action) {
        boolean handled = false;
        if (this.primaryActive) {
            switch (action) {
                case 2:
                    if (!this.primaryLayer.pressed) {
                        this.primaryLayer.setPressed(true);
                        handled = true;
                        this.navState.rightColumnFocused = false;
                    }
                    break;
                case 3:
                    if (!this.secondaryLayer.pressed) {
                        this.secondaryLayer.setPressed(true);
                        handled = true;
                        this.navState.rightColumnFocused = true;
                    }
                    break;
            }
        }
        return handled;
    }
}
