package unnamed;

/**
 * The base of the add-buddy form: a title strip, the form's list (its root frame, a TableView)
 * and two soft keys. The left soft key runs validateAndSubmit; the right one is back, as the
 * form's handleKey takes it. Shown for the first time it is created (onCreate, onStart);
 * shown again over a closed screen it is restored; finish destroys it and leaves.
 */
public abstract class ListFormScreen extends FormScreen implements MenuListener, AppEventHandler {
    public boolean active = false;
    public boolean busy = false;
    /** The area the list fills: the page between the title strip and the soft keys. */
    public Rect bounds = new Rect();
    public AppContext context = null;
    /** The service id. */
    public int serviceId = 0;
    public MessengerBaseApp app = null;

    private TableView rootFrame = null;

    public void initialize(int id) {
        serviceId = id;
        context = ManagerRegistry.getContext(id);
        app = context.getData();
    }

    public abstract TableView createRootFrame();

    public abstract void layoutFrame(TableView frame);

    public abstract void setupSoftKeys();

    /** The left soft key's command. */
    public abstract void validateAndSubmit();

    public final TableView getRootFrame() {
        getScreen();
        return rootFrame;
    }

    public boolean buildLayout() {
        rootFrame = createRootFrame();
        addStrips(rootFrame);
        return true;
    }

    public void layoutScreen(BasePage page) {
        bounds = layoutStrips(page);
        layoutFrame(rootFrame);
    }

    public final void setLeftKeyIcon(int iconId) {
        softKeys.leftKey.setIcon(iconId, 0);
    }

    public final void setRightKeyIcon(int iconId) {
        softKeys.rightKey.setIcon(iconId, 0);
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final void refresh() {
        getScreen().invalidateLayout();
    }

    public void onCreate() {
    }

    /** Sets the soft keys. */
    public boolean onStart() {
        setupSoftKeys();
        return true;
    }

    public void onRestore(int type) {
        refresh();
    }

    public void onDestroy() {
    }

    /** Destroys the form and leaves it. */
    public final void finish() {
        active = false;
        onDestroy();
        dismiss();
    }

    public void onAppear() {
        if (active) {
            onRestore(0);
        } else {
            active = true;
            onCreate();
            onStart();
        }
    }

    /** The global UI events the form subscribes to (9, 11) lay the form out again. */
    public void handle(AppEvent event) {
        refresh();
    }

    /** A pick of a menu the form showed. */
    public void onEvent(PopupMenu list, int id) {
    }

    public void onWillDismissDialog(AlertDialog dialog, int result) {
    }

    public void onDialogDismissed(AlertDialog dialog, int result) {
    }

    /** A tapped soft key: left runs validateAndSubmit, right is back. */
    public void handleResult(BasePage item) {
        if (item == softKeys.leftKey) {
            validateAndSubmit();
        } else if (item == softKeys.rightKey) {
            handleKey(0, 8);
        }
    }
}
