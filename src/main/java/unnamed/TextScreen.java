package unnamed;

/**
 * A list screen whose content is one text label filling the page under the title strip.
 */
public abstract class TextScreen extends BaseViewController {
    /** The label under the title strip. */
    final Label text = newLabel();

    /** Makes the label; a screen that draws its content its own way gives its own. */
    Label newLabel() {
        return new Label();
    }

    public final boolean buildLayout() {
        super.buildLayout();
        getRootView().addChild(text);
        return true;
    }

    public final void relayoutList(BasePage page) {
        super.relayoutList(page);
        text.setBounds(2, headerHeight, page.getWidth() - 4, page.getHeight() - headerHeight);
    }
}
