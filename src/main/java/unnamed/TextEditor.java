package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The editable text of a form's field. Opened, it hands the typing to lcdui's TextBox screen
 * with OK and Cancel; OK puts the typed text back and tells the listener (onEdited, then
 * onChanged); either way the display's canvas comes back.
 */
public final class TextEditor extends FocusableWidget implements CommandListener {
    /** The item opened last, for the form to focus its row again. */
    private static TextEditor current = null;

    public int maxLength = 250;
    /** lcdui TextField constraints: 0 any, 1 e-mail address (the ID field). */
    public int inputMode = 0;
    public String label = null;

    private final TextEditorListener listener;
    private final Label view = new Label();
    private String text = "";
    private javax.microedition.lcdui.TextBox box = null;
    private Command ok = null;

    public TextEditor(TextEditorListener listener) {
        this.listener = listener;
        addChild(view);
    }

    public static TextEditor current() {
        return current;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
        // A password shows as one star per character.
        boolean hidden = (inputMode & javax.microedition.lcdui.TextField.PASSWORD) != 0;
        view.setText(hidden ? "**********************".substring(0, Math.min(22, this.text.length())) : this.text);
        invalidate();
    }

    /** Opens the TextBox, unless the listener opens the item itself. */
    public final void open() {
        current = this;
        if (listener != null && listener.onOpen(this)) {
            return;
        }
        String value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        box = new javax.microedition.lcdui.TextBox(label, value, maxLength, inputMode);
        ok = new Command(LocalStrings.getString(1010), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(LocalStrings.getString(1012), Command.CANCEL, 1));
        box.setCommandListener(this);
        Display.getDisplay(Config.midlet).setCurrent(box);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == ok) {
            setText(box.getString());
            if (listener != null) {
                listener.onEdited(this);
                listener.onChanged(this, 0);
            }
        }
        box = null;
        Display.getDisplay(Config.midlet).setCurrent(DisplayManager.getInstance());
    }

    public void layout() {
        view.setBounds(0, 0, getWidth(), getHeight());
        super.layout();
    }
}
