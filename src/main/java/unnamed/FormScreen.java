package unnamed;

/**
 * The frame of the forms: a title strip over the form's content and the soft-key strip below
 * it. The left soft key (action 5, which the forms' own handleKey leaves) is the tapped left key;
 * what a tapped key does is the form's handleResult.
 */
public abstract class FormScreen extends ViewController implements ResultListener {
    private final ButtonBar titleBar = new ButtonBar();
    final SoftKeyBar softKeys = new SoftKeyBar(this);

    /** Puts the content between the title strip and the soft keys. */
    final void addStrips(BasePage content) {
        BasePage screen = getScreen();
        screen.addChild(titleBar);
        screen.addChild(content);
        screen.addChild(softKeys);
    }

    /** Lays the two strips out; gives the area between them. */
    final Rect layoutStrips(BasePage page) {
        int stripHeight = TextMetrics.getLineHeight(1) + 8;
        titleBar.setBounds(0, 0, page.getWidth(), stripHeight);
        softKeys.setBounds(0, page.getHeight() - stripHeight, page.getWidth(), stripHeight);
        return new Rect(0, stripHeight, page.getWidth(), page.getHeight() - 2 * stripHeight);
    }

    public final void setTitle(String title) {
        titleBar.setText(title);
    }

    public final void setLeftKeyLabel(int textId) {
        softKeys.setLeftCommand(textId);
    }

    public final void setRightKeyLabel(int textId) {
        softKeys.setRightCommand(textId);
    }

    public boolean handleKey(int keyCode, int action) {
        if (action == 5) {
            handleResult(softKeys.leftKey);
            return true;
        }
        return super.handleKey(keyCode, action);
    }
}
