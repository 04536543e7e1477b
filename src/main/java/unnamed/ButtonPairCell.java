/*
 * Shows one table row either as two button bars side by side or as one full-width bar, and routes
 * focus and press actions between them. The constructor builds both bars on the row's text view.
 * showPair and showPrimary set the mode and labels. layout applies the mode to sizes, activity and
 * the primary icon. requestFocus and handleKey read and write the shared menu.rightColumnFocused
 * flag to remember which side was chosen last.
 */
package unnamed;

public final class ButtonPairCell extends TableCell {
    private ButtonBar primaryButton = null;
    private ButtonBar secondaryButton = null;
    /**
     * Starts true, so a new cell lays out as a pair until showPrimary is called.
     */
    private boolean pairMode = true;
    private PopupMenu menu = null;
    
    public ButtonPairCell(String name, PopupMenu menu, ResultListener listener) {
        super(name);
        // Both bars become children of the inherited text view, whose bounds layout later splits
        // between them.
        BasePage page = this.textView;
        this.menu = menu;
        
        this.primaryButton = new ButtonBar();
        this.primaryButton.setListener(listener);
        this.primaryButton.mode = 2;
        // The state 0 icon set here is replaced by layout to match the mode; states 1 and 3 keep
        // the same icon in both bars.
        this.primaryButton.setStateIcon(93, 0);
        this.primaryButton.setStateIcon(24, 1);
        this.primaryButton.setStateIcon(24, 3);
        this.primaryButton.build();
        page.addChild(this.primaryButton);
        
        this.secondaryButton = new ButtonBar();
        this.secondaryButton.setListener(listener);
        this.secondaryButton.mode = 2;
        this.secondaryButton.setStateIcon(94, 0);
        this.secondaryButton.setStateIcon(24, 1);
        this.secondaryButton.setStateIcon(24, 3);
        this.secondaryButton.build();
        page.addChild(this.secondaryButton);
    }
    
    public final void layout() {
        super.layout();
        
        // The icon of state 0 of the primary bar is set again on every layout, so it always follows
        // the current mode.
        if (this.pairMode) {
            this.secondaryButton.setActive(true);
            this.primaryButton.setStateIcon(93, 0);
        } else {
            this.secondaryButton.setActive(false);
            this.primaryButton.setStateIcon(21, 0);
        }
        
        Rect rect = this.textView.getBounds();
        if (this.pairMode) {
            // Integer halving: with a width of 101, each bar gets 50 and the secondary starts at
            // 50, so the rightmost column stays uncovered.
            this.primaryButton.setSize(rect.size.width / 2, rect.size.height);
            this.secondaryButton.setSize(rect.size.width / 2, rect.size.height);
            this.secondaryButton.setOffset(rect.size.width / 2, 0);
        } else {
            // The secondary bar keeps its earlier size and offset here; above, it is only
            // deactivated.
            this.primaryButton.setSize(rect.size.width, rect.size.height);
        }
    }
    
    public final void requestFocus() {
        ButtonBar target = this.primaryButton;
        // The secondary bar gets focus only in pair mode with menu.rightColumnFocused set.
        // menu.rightColumnFocused is then rewritten to match the bar chosen.
        if (this.pairMode && this.menu.rightColumnFocused) {
            target = this.secondaryButton;
        }
        
        this.menu.rightColumnFocused = this.secondaryButton == target;
        this.setFocusedChild(target);
        super.requestFocus();
    }
    
    public final void showPrimary(String s) {
        // The mode change shows only after the next layout call, and the secondary bar's text is
        // left as it was.
        this.pairMode = false;
        this.primaryButton.setText(s);
    }
    
    public final void setPrimaryCommandId(int commandId) {
        this.primaryButton.commandId = commandId;
    }
    
    public final void showPair(String s1, String s2) {
        this.pairMode = true;
        this.primaryButton.setText(s1);
        this.secondaryButton.setText(s2);
    }
    
    public final void setCommandIds(int firstId, int secondId) {
        this.primaryButton.commandId = firstId;
        this.secondaryButton.commandId = secondId;
    }
    
    /**
     * Acts only in pair mode. Action 2 presses the primary bar and action 3 the secondary,
     * recording the side in menu.rightColumnFocused. A repeat while already pressed returns false.
     */
    public final boolean handleKey(int key, int action) {
        boolean handled = false;
        if (this.pairMode) {
            // The key argument is not read; any action other than 2 or 3 leaves handled false.
            switch (action) {
                case 2:
                    if (!this.primaryButton.pressed) {
                        this.primaryButton.setPressed(true);
                        handled = true;
                        this.menu.rightColumnFocused = false;
                    }
                    break;
                case 3:
                    if (!this.secondaryButton.pressed) {
                        this.secondaryButton.setPressed(true);
                        handled = true;
                        this.menu.rightColumnFocused = true;
                    }
                    break;
            }
        }
        return handled;
    }
}
