package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A strip of two soft-key buttons, left and right, labelled by string id; a tap on either hands
 * that button to the listener.
 */
public final class SoftKeyBar extends BasePage {
    public ButtonBar leftKey;
    public ButtonBar rightKey;

    public SoftKeyBar(ResultListener listener) {
        leftKey = new ButtonBar(listener);
        leftKey.setAlignment(0);
        rightKey = new ButtonBar(listener);
        rightKey.setAlignment(2);
        addChild(leftKey);
        addChild(rightKey);
    }

    public final void setLeftCommand(int textId) {
        leftKey.setText(LocalStrings.getString(textId));
    }

    public final void setRightCommand(int textId) {
        rightKey.setText(LocalStrings.getString(textId));
    }

    /**
     * Only the strip of what holds the keys shows: a pop-up's own strip while the pop-up holds
     * them, the screen's while nothing else does.
     */
    public void paint(Graphics g, Rect clip) {
        KeyHandler holder = DisplayManager.getInstance().getKeyHandler();
        if (holder == null || holder instanceof BasePage && ((BasePage) holder).contains(this)) {
            super.paint(g, clip);
        }
    }

    /** Each key takes half the width. */
    public final void layout() {
        int half = getWidth() / 2;
        leftKey.setBounds(0, 0, half, getHeight());
        rightKey.setBounds(half, 0, getWidth() - half, getHeight());
        super.layout();
    }
}
