package unnamed;

/**
 * Callbacks about ListItem toggles, value changes, additions, removals, commands and opening.
 */
public interface ItemListener
{
    void onToggled(ListItem item, boolean state);
    
    boolean canSelect(ListItem item);

    void onChanged(ListItem item, int value);
    
    void onRemoved(ListItem item);
    
    void onAdded(ListItem item);
    
    boolean 
    onCommand(ListItem item, int command, int keyCode, String focusKey);

    boolean onOpen(ListItem item);
}
