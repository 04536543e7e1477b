package unnamed;

/**
 * Receives the id of the item chosen from a pop-up menu (-1 when cancelled) with the menu.
 */
public interface MenuListener {
    void onEvent(PopupMenu menu, int itemId);
}
