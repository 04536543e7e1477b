package unnamed;

/**
 * A form row with a label over the text of its editor; chosen, it opens the editor.
 */
public final class TextField extends TableCell {
    public TextEditor editor;

    public TextField(String name, TextEditorListener listener) {
        super(name);
        editor = new TextEditor(listener);
        addChild(editor);
    }

    public final void setLabel(String label) {
        super.setText(label);
        editor.label = label;
    }

    public final String getText() {
        return editor.getText();
    }

    /** The editor's text. */
    public final void setText(String text) {
        editor.setText(text);
    }

    /** Select opens the editor while it is enabled. */
    public boolean handleKey(int keyCode, int action) {
        if (action == 4 && editor.isEnabled()) {
            editor.open();
            return true;
        }
        return super.handleKey(keyCode, action);
    }

    /** The label takes the top half, the editor the bottom half. */
    public void layout() {
        super.layout();
        int half = getContentHeight() / 2;
        textView.setBounds(paddingLeft, paddingTop, getContentWidth(), half);
        editor.setBounds(paddingLeft, paddingTop + half, getContentWidth(), getContentHeight() - half);
    }
}
