package unnamed;

/**
 * Works out the cooked values of a message: the height its text takes when wrapped to the
 * screen's width (orientation 0) or to its height (orientation 1, the screen turned). The key
 * is the width these values belong to. It is also the emoticon picker's listener: the text of
 * the emoticon picked in an IconGrid waits in picked for the chat to take it.
 */
public class BufferHandle extends ViewController {
    /** The text of the emoticon last picked, until the chat takes it. */
    public String picked = null;

    public final int getKey() {
        return DisplayManager.getInstance().getWidth();
    }

    public final int extractValue(MessageDetails details, int orientation) {
        DisplayManager display = DisplayManager.getInstance();
        int width = Math.max(1, orientation == 0 ? display.getWidth() : display.getHeight());
        int textWidth = TextMetrics.stringWidth(details.text == null ? "" : details.text, 0);
        return (textWidth / width + 1) * TextMetrics.getLineHeight(0);
    }

    public final void onItemSelected(BasePage grid, int index) {
        picked = PrefixIndexHolder.get().getKey(index);
        dismiss();
    }
}
