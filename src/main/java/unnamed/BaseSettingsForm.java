package unnamed;

/**
 * The base of the settings forms: a title strip, the form's list of sections and rows (its
 * model, a TableView the form is source and delegate of) and two soft keys. The left soft key
 * saves: when validate agrees, onUpdate sends the edits and leaves. The right one is back, as
 * the form's handleKey takes it: the form leaves without saving. Shown, the form attaches
 * (reads its values again); left, it detaches.
 */
public abstract class BaseSettingsForm extends FormScreen implements GridListener {
    public MessengerBaseApp app = null;
    public AppContext context = null;
    public int serviceId = 0;
    public boolean visible = false;
    /** Whether the left soft key only leaves, without saving. */
    public boolean closing = false;
    public boolean dirty = false;
    /** The area the list fills: the page between the title strip and the soft keys. */
    public Rect viewport = new Rect();

    private TableView model = null;

    /** Binds the form to the service's context and its app. */
    public void initialize(int id) {
        serviceId = id;
        context = ManagerRegistry.getContext(id);
        app = context.getData();
    }

    /** The form's list. */
    public abstract BasePage createContentModel();

    /** Lays the list out in the viewport. */
    public abstract void refresh(BasePage model);

    /** Sets the soft keys. */
    public abstract void onSelect();

    /** Sends the edits, then leaves. */
    public abstract void onUpdate();

    /** Whether the edits may be saved. */
    public boolean validate() {
        return true;
    }

    public final TableView getModel() {
        getScreen();
        return model;
    }

    public BaseSettingsForm getController() {
        return this;
    }

    public final void setClosing(boolean closing) {
        this.closing = closing;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean buildLayout() {
        model = (TableView) createContentModel();
        addStrips(model);
        onSelect();
        return true;
    }

    public void layoutScreen(BasePage page) {
        viewport = layoutStrips(page);
        refresh(model);
    }

    /** Lays the form out again and repaints it. */
    public final void refreshScreen() {
        getScreen().invalidateLayout();
    }

    /** The list asks the form for its rows again. */
    public void attach() {
        getModel().clearCells();
    }

    public void detach() {
    }

    /** The form is shown again; refreshes it. */
    public void onMessage(int result) {
        refreshScreen();
    }

    /** The global UI events the forms subscribe to (9, 11) lay the form out again. */
    public void handle(AppEvent event) {
        refreshScreen();
    }

    public void onAppear() {
        visible = true;
        attach();
        onMessage(0);
    }

    public void onDisappear() {
        visible = false;
        detach();
    }

    /** A tapped soft key: left saves (or only leaves while closing), right is back. */
    public void handleResult(BasePage item) {
        if (item == softKeys.leftKey) {
            if (closing) {
                handleKey(0, 8);
            } else if (validate()) {
                onUpdate();
            }
        } else if (item == softKeys.rightKey) {
            handleKey(0, 8);
        }
    }
}
