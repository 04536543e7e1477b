package unnamed;

/**
 * A message box shown over the current screen with one button (its type is the button's text
 * id, such as 1010 OK) or two (YES_NO: 1074 yes, 1075 no). While shown it holds the keys:
 * select or the left soft key answers with the first button, the right soft key or back with
 * the last one; a tap answers with the button tapped. The answer is the button's text id.
 * Answered, it hands the keys back to what held them when it was shown (a dialog under it, say).
 */
public final class AlertDialog extends BasePage implements ResultListener {
    public static final int YES_NO = 0;
    private static final int YES = 1074;
    private static final int NO = 1075;

    /** Set by the caller to tell its dialogs apart. */
    public int id = 0;
    public int errorType = 0;

    private final DialogListener listener;
    private final int[] answers;
    private final Label text = new Label();
    private final ButtonBar[] buttons;
    /** What held the keys when the dialog was shown. */
    private KeyHandler previous;

    public AlertDialog(Object title, String message, DialogListener listener, int type) {
        this.listener = listener;
        answers = type == YES_NO ? new int[] {YES, NO} : new int[] {type};
        setBackground(0xFFFFFF, (byte) -1);
        text.setText(message);
        addChild(text);
        buttons = new ButtonBar[answers.length];
        for (int i = 0; i < answers.length; i++) {
            buttons[i] = new ButtonBar(this);
            buttons[i].commandId = answers[i];
            buttons[i].setText(LocalStrings.getString(answers[i]));
            buttons[i].setBorderColor(0, 0);
            addChild(buttons[i]);
        }
    }

    /** Shows the dialog on top of the current screen and gives it the keys. */
    public final void show() {
        DisplayManager display = DisplayManager.getInstance();
        if (display.screen != null) {
            display.screen.addChild(this);
        }
        if (display.getKeyHandler() != this) {
            previous = display.getKeyHandler();
        }
        display.setKeyHandler(this);
    }

    /**
     * Moves the dialog, and the dialogs under it still waiting for their answer, onto the page;
     * the lowest of them hands the keys back to the handler when answered.
     */
    final void moveTo(BasePage page, KeyHandler handler) {
        if (previous instanceof AlertDialog && ((AlertDialog) previous).parent != null) {
            ((AlertDialog) previous).moveTo(page, handler);
        } else {
            previous = handler;
        }
        page.addChild(this);
    }

    /** Centred on the screen, the text wrapped above a row of buttons. */
    public void layout() {
        if (parent != null) {
            int width = parent.getWidth() * 7 / 8;
            text.setWidth(width - 8);
            int buttonHeight = TextMetrics.getLineHeight(1) + 8;
            int height = text.getHeight() + buttonHeight + 12;
            setBounds((parent.getWidth() - width) / 2, (parent.getHeight() - height) / 2, width, height);
            text.moveTo(4, 4);
            int buttonWidth = width / buttons.length;
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setBounds(i * buttonWidth, height - buttonHeight - 4, buttonWidth, buttonHeight);
            }
        }
        super.layout();
    }

    public boolean handleKey(int keyCode, int action) {
        switch (action) {
            case 4:
            case 5:
                answer(answers[0]);
                return true;
            case 8:
            case 9:
                answer(answers[answers.length - 1]);
                return true;
        }
        return false;
    }

    /** A tapped button answers. */
    public void handleResult(BasePage button) {
        answer(((ButtonBar) button).commandId);
    }

    private void answer(int result) {
        listener.onWillDismissDialog(this, result);
        removeFromParent();
        DisplayManager display = DisplayManager.getInstance();
        // A dialog under this one that was answered meanwhile (tapped) passes on what it held.
        while (previous instanceof AlertDialog && ((AlertDialog) previous).parent == null) {
            previous = ((AlertDialog) previous).previous;
        }
        if (display.getKeyHandler() == this) {
            display.setKeyHandler(previous);
        }
        listener.onDialogDismissed(this, result);
    }
}
