package unnamed;

/**
 * Callbacks about an item's toggles, value changes, additions, removals, commands and opening.
 */
public interface ItemListener
{
    void onToggled(Event item, boolean state);
    
    boolean canSelect(Event item);

    void onChanged(Event item, int value);
    
    void onRemoved(Event item);
    
    void onAdded(Event item);
    
    boolean 
    onCommand(Event item, int command, int keyCode, String focusKey);

    boolean onOpen(Event item);
}
