package unnamed;

/**
 * Callbacks about TextEditor toggles, value changes, edits, additions, commands and opening.
 */
public interface TextEditorListener
{
    void onToggled(TextEditor item, boolean state);
    
    boolean canSelect(TextEditor item);

    void onChanged(TextEditor item, int value);
    
    void onEdited(TextEditor item);
    
    void onAdded(TextEditor item);
    
    boolean 
    onCommand(TextEditor item, int command, int keyCode, String focusKey);

    boolean onOpen(TextEditor item);
}
