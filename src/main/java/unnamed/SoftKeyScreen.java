package unnamed;

/**
 * A strip of two soft-key buttons, left and right, labelled by string id; a tap on either hands
 * that button to the listener.
 */
public final class SoftKeyScreen extends BasePage {
    public ButtonBar leftKey;
    public ButtonBar rightKey;

    public SoftKeyScreen(ResultListener listener) {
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

    /** Each key takes half the width. */
    public final void layout() {
        int half = getWidth() / 2;
        leftKey.setBounds(0, 0, half, getHeight());
        rightKey.setBounds(half, 0, getWidth() - half, getHeight());
        super.layout();
    }
}
