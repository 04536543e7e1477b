package unnamed;

/**
 * The sign-in screen: the account's ID and password (each typed in the phone's text box),
 * whether to remember the password and whether to sign in invisible. Signing in stores the account
 * in the app's settings and starts the session, then the buddy list shows; the app reports sign-in
 * errors itself. When the user signs out (the app's event 4), it ends the session on the server
 * and shows itself again; so it does, with the ID filled in, when a sign-in fails (21) and when
 * the session ends (23).
 */
public class SignInScreen extends BaseViewController implements TextEditorListener, CheckBoxListener {
    private static final int SIGN_IN = 1225;
    private static final int EXIT = 1008;

    private TextField id = null;
    private TextField password = null;
    private CheckBox remember = null;
    private CheckBox invisible = null;
    private BasePage[] rows = null;
    private int focus = 0;

    public void initialize(int id) {
        super.initialize(id);
        EventBus.subscribe(this, 4, null);
        EventBus.subscribe(this, 21, null);
        EventBus.subscribe(this, 23, null);
    }

    public void handle(AppEvent event) {
        if (event.type == 4) {
            app.clearSession();
        } else if (((YahooService) app).isSignedIn()) {
            // Refused or ended by the server, not signed out (which stops it itself): the comet
            // thread ends (after a disconnect it only idles), so the next sign-in starts it again.
            try {
                context.getSession().stopAsync();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            // Signed out already (the end of a sign-out posts 23 too): the form is up.
            return;
        }
        ((YahooService) app).setSignedIn(false);
        app.settings().flush();
        show();
    }

    public boolean buildLayout() {
        super.buildLayout();
        id = new TextField("signInId", this);
        id.setLabel(LocalStrings.getString(1226));
        password = new TextField("signInPassword", this);
        password.setLabel(LocalStrings.getString(1227));
        password.editor.inputMode = javax.microedition.lcdui.TextField.PASSWORD;
        remember = new CheckBox(this, true);
        remember.setLabel(LocalStrings.getString(1228));
        invisible = new CheckBox(this, false);
        invisible.setLabel(LocalStrings.getString(1232));
        rows = new BasePage[] {id, password, remember, invisible};
        for (int i = 0; i < rows.length; i++) {
            getRootView().addChild(rows[i]);
        }
        return true;
    }

    public void relayoutList(BasePage page) {
        super.relayoutList(page);
        int rowHeight = 2 * TextMetrics.getLineHeight(0) + 8;
        remember.setWrapWidth(page.getWidth());
        invisible.setWrapWidth(page.getWidth());
        for (int i = 0; i < rows.length; i++) {
            rows[i].setBounds(0, headerHeight + i * rowHeight, page.getWidth(), rowHeight);
        }
    }

    public void onAppear() {
        setTitle(LocalStrings.getString(1225), -1);
        setLeftCommand(SIGN_IN);
        setRightCommand(EXIT);
        id.setText(Strings.nullToEmpty(app.getUserId()));
        remember.setOn(app.settings().isSavePassword());
        invisible.setOn(app.isSignInInvisible());
        showFocus();
        super.onAppear();
    }

    /** Up and down move between the rows; select opens the field or turns the box. */
    public boolean onKeyEvent(int keyCode, int action) {
        if (action == 0 || action == 1) {
            focus = (focus + (action == 0 ? 1 : rows.length - 1)) % rows.length;
            showFocus();
            return true;
        }
        if (action == 4) {
            return rows[focus].handleKey(keyCode, action);
        }
        return super.onKeyEvent(keyCode, action);
    }

    /** The focused row takes the keys and shows its highlight. */
    private void showFocus() {
        for (int i = 0; i < rows.length; i++) {
            rows[i].focused = i == focus;
        }
        getScreen().setFocusedChild(rows[focus]);
    }

    public void onActionClick(PopupMenu sender, int command) {
        if (command == SIGN_IN) {
            app.setSignInInvisible(invisible.isOn());
            signIn(id.getText().trim(), password.getText(), remember.isOn());
        } else if (command == EXIT) {
            exit(this);
        }
    }

    /** Stores the account, starts the session and shows the buddy list. */
    public final void signIn(String account, String secret, boolean rememberPassword) {
        if (account.length() == 0 || secret.length() == 0) {
            new AlertDialog(null, LocalStrings.getString(1045), this, 1010).show();
            return;
        }
        app.settings().setRememberPassword(rememberPassword);
        app.applyAccount(account, secret, rememberPassword);
        app.setPassword(secret);
        // The session takes push notifications when this build runs with push.
        context.getSession().settings.setNotificationsOn(AppConfig.pushEnabled);
        ((YahooService) app).setSignedIn(true);
        ManagerRegistry.getBuddyList(serviceId).show();
        app.tryLogin();
        if (!rememberPassword) {
            // The session has taken the password; an unticked box keeps none.
            app.setPassword(null);
        }
        app.settings().flush();
    }

    public void onEvent(CheckBox box) {
    }

    public void onToggled(TextEditor item, boolean state) {
    }

    public boolean canSelect(TextEditor item) {
        return true;
    }

    public void onChanged(TextEditor item, int value) {
        getScreen().invalidate();
    }

    public void onEdited(TextEditor item) {
    }

    public void onAdded(TextEditor item) {
    }

    public boolean onCommand(TextEditor item, int command, int keyCode, String focusKey) {
        return false;
    }

    public boolean onOpen(TextEditor item) {
        return false;
    }
}
