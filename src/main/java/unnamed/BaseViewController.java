package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The base of list screens such as the buddy list: a title bar (item 211) over the content, a
 * soft-key strip below, an options menu, dialogs and timers. Soft-key commands are string ids:
 * the left and right keys run theirs through onActionClick, select runs the centre one when the
 * content did not use it. Command 1 opens the options menu (getMenuButtonIds), command 2 is an
 * empty key.
 */
public abstract class BaseViewController extends ViewController
        implements ResultListener, MenuListener, DialogListener, AppEventHandler, ClosableView {
    private static final int MENU_COMMAND = 1;
    private static final int NO_COMMAND = 2;
    /** Delay of a timer started by startTimer. */
    private static final long TIMER_DELAY = 5000;

    public AppContext context = null;
    public MessengerBaseApp app = null;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Title strip at the top of the content; a tap on it opens the profile. */
    public ButtonBar headerBar = null;
    /** Soft-key strip. */
    public ButtonBar footerBar = null;
    public int headerHeight = 0;
    public int requestCode = 0;
    public int serviceId = 0;

    private final SoftKeyBar softKeys = new SoftKeyBar(this);
    private BasePage rootView = null;
    private int leftCommand = NO_COMMAND;
    private int rightCommand = NO_COMMAND;
    private int centerCommand = NO_COMMAND;

    /** Binds to the service's context and its app. */
    public void initialize(int id) {
        serviceId = id;
        context = ManagerRegistry.getContext(id);
        app = context.getData();
    }

    /** The content above the soft keys, made by buildLayout; its layout calls relayoutList. */
    public final BasePage getRootView() {
        getScreen();
        return rootView;
    }

    public final BasePage getContentPage() {
        return getRootView();
    }

    public boolean buildLayout() {
        rootView = new BasePage() {
            public void layout() {
                relayoutList(this);
                super.layout();
            }
        };
        headerBar = new ButtonBar(this);
        headerBar.id = 211;
        headerBar.setAlignment(0);
        rootView.addChild(headerBar);
        footerBar = new ButtonBar();
        footerBar.setContent(softKeys);
        BasePage screen = getScreen();
        screen.addChild(rootView);
        screen.addChild(footerBar);
        return true;
    }

    /** The root view fills the page above the soft-key strip. */
    public void layoutScreen(BasePage page) {
        int keysHeight = TextMetrics.getLineHeight(1) + 8;
        rootView.setBounds(0, 0, page.getWidth(), page.getHeight() - keysHeight);
        footerBar.setBounds(0, page.getHeight() - keysHeight, page.getWidth(), keysHeight);
        softKeys.setBounds(0, 0, page.getWidth(), keysHeight);
    }

    /** Height of the title strip. */
    public int getHeaderBarHeight() {
        return TextMetrics.getLineHeight(1) + 8;
    }

    /** Lays out the page's items for its size: the title strip across the top. */
    public void relayoutList(BasePage page) {
        headerBar.setBounds(0, 0, page.getWidth(), getHeaderBarHeight());
        headerHeight = getHeaderBarHeight();
    }

    /** Lays the content out again. */
    public void onRefreshCells() {
        getRootView().invalidateLayout();
    }

    /** The title and the icon beside it (-1 for none). */
    public void setTitle(String title, int iconId) {
        getRootView();
        headerBar.setText(title);
        headerBar.iconIndex = iconId;
    }

    /** Shows the user's own name as the title. */
    public void showOwnName() {
        setTitle(app.getUserId(), -1);
    }

    /** Ends the refresh that changed the context: the list shows the store again. */
    public void openHome() {
        context.changed = false;
        onRefreshCells();
    }

    /** Signs the user out of the service. */
    public void signOut() {
        app.signOut();
    }

    /** Closes the stores and ends the program. */
    public void exit(ClosableView view) {
        context.getSession().shutdown();
        app.closeDatabase();
        RecordStoreHandle.closeAll();
        Config.midlet.notifyDestroyed();
    }

    // ---- soft keys and menus -------------------------------------------------------------

    public final void setLeftCommand(int commandId) {
        leftCommand = commandId;
        softKeys.setLeftCommand(label(commandId));
    }

    public final void setRightCommand(int commandId) {
        rightCommand = commandId;
        softKeys.setRightCommand(label(commandId));
    }

    /** The left soft key opens the options menu, labelled with the string id. */
    public final void setOptionsCommand(int textId) {
        leftCommand = MENU_COMMAND;
        softKeys.setLeftCommand(textId);
    }

    public final void setCenterSoftKey(int commandId) {
        centerCommand = commandId;
    }

    private static int label(int commandId) {
        return commandId == MENU_COMMAND ? 1118 : commandId;
    }

    /** The ids of the options menu. */
    public int[] getMenuButtonIds() {
        return null;
    }

    /** Sets the soft keys for the current state. */
    public void refreshMenu() {
    }

    private void runCommand(int commandId) {
        if (commandId == MENU_COMMAND) {
            int[] ids = getMenuButtonIds();
            if (ids != null) {
                new PopupMenu(null, this, ids, null, 0).show(getScreen(), getScreen().getHeight() / 4);
            }
        } else if (commandId != NO_COMMAND) {
            onActionClick(null, commandId);
        }
    }

    /** A menu pick or a soft-key command. */
    public void onActionClick(PopupMenu sender, int id) {
    }

    /** The pop-up menu's pick; -1 when it was cancelled. */
    public final void onEvent(PopupMenu list, int event) {
        if (event >= 0) {
            onActionClick(list, event);
        }
    }

    /** A tapped item: a soft key runs its command. */
    public void handleResult(BasePage item) {
        if (item == softKeys.leftKey) {
            runCommand(leftCommand);
        } else if (item == softKeys.rightKey) {
            runCommand(rightCommand);
        }
    }

    // ---- keys, dialogs, events and timers --------------------------------------------------

    public final boolean handleKey(int keyCode, int action) {
        return onKeyEvent(keyCode, action);
    }

    /** Soft keys run their commands; select runs the centre command. */
    public boolean onKeyEvent(int keyCode, int action) {
        switch (action) {
            case 4:
                runCommand(centerCommand);
                return centerCommand != NO_COMMAND;
            case 5:
                runCommand(leftCommand);
                return true;
            case 8:
                runCommand(rightCommand);
                return true;
        }
        return false;
    }

    /** The answer of a dialog this screen showed. */
    public void onDialogResult(AlertDialog alert, int result) {
    }

    public void onWillDismissDialog(AlertDialog dialog, int result) {
    }

    public final void onDialogDismissed(AlertDialog dialog, int result) {
        onDialogResult(dialog, result);
    }

    /** Events the screen subscribed to. */
    public void handle(AppEvent event) {
    }

    /** Fires onTimerFired(timerId) once, shortly. */
    public final void startTimer(final int timerId) {
        AppConfig.timer.schedule(new Runnable() {
            public void run() {
                onTimerFired(timerId);
            }
        }, TIMER_DELAY, 0);
    }

    public void onTimerFired(int timerId) {
    }

    public void onAppear() {
        refreshMenu();
        getRootView().invalidateLayout();
    }
}
