package unnamed;

/**
 * A screen's controller: it shows its page on the display and takes the keys the page leaves.
 * It can present another controller over itself (modal), whose page is shown until that one is
 * dismissed; its own page then comes back. ManagerRegistry hands controllers out and calls
 * initialize with the service id on every request.
 */
public class ViewController implements KeyHandler {
    /** The controller presented over this one, or null. */
    public ViewController modal = null;
    /** The controller that presented this one, or null. */
    public ViewController presenter = null;

    private BasePage screen = null;

    /** Binds the controller to the service with this id; subclasses keep what they need. */
    public void initialize(int id) {
    }

    /** The page this controller shows, made on first use. Its keys come to handleKey. */
    public final BasePage getScreen() {
        if (screen == null) {
            screen = new BasePage() {
                public boolean handleKey(int keyCode, int action) {
                    return ViewController.this.handleKey(keyCode, action);
                }

                public void layout() {
                    layoutScreen(this);
                    super.layout();
                }
            };
            buildLayout();
        }
        return screen;
    }

    /** Fills the page when it is made. */
    public boolean buildLayout() {
        return true;
    }

    /** Places the page's children when its size is known. */
    public void layoutScreen(BasePage page) {
    }

    /** Keys the page's pop-ups and editors do not hold; by default the focused child's. */
    public boolean handleKey(int keyCode, int action) {
        return screen != null && screen.focusedChild != null
                && screen.focusedChild.handleKey(keyCode, action);
    }

    /** Makes this controller's page the one the display shows. */
    public final void show() {
        DisplayManager display = DisplayManager.getInstance();
        KeyHandler held = display.getKeyHandler();
        display.setKeyHandler(null);
        display.screen = getScreen();
        onAppear();
        // A dialog still waiting for its answer stays over the page shown now, and keeps the keys.
        if (held instanceof AlertDialog && ((AlertDialog) held).parent != null) {
            ((AlertDialog) held).moveTo(display.screen, display.getKeyHandler());
            display.setKeyHandler(held);
        }
        display.repaint();
    }

    /** Shows the controller over this one until it is dismissed. */
    public void presentModal(ViewController controller) {
        if (controller == null || controller == this) {
            return;
        }
        closeModal();
        modal = controller;
        controller.presenter = this;
        onDisappear();
        controller.show();
    }

    /** Closes the controller shown over this one, and any it presented, and shows this one. */
    public void dismissModal() {
        if (modal != null) {
            closeModal();
            show();
        }
    }

    /** Closes this controller, when it was presented over another. */
    public void dismiss() {
        if (presenter != null) {
            presenter.dismissModal();
        }
    }

    private void closeModal() {
        ViewController controller = modal;
        if (controller != null) {
            controller.closeModal();
            modal = null;
            controller.presenter = null;
            controller.onDisappear();
        }
    }

    /** Called when the page is shown. */
    public void onAppear() {
    }

    /** Called when the page stops being shown. */
    public void onDisappear() {
    }
}
