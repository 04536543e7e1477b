/*
 * Keeps one shared instance of each screen and controller behind static getters, creates it on
 * first request and re-initializes most of them with the caller's identifier on each request. A
 * subclass registered through setInstance supplies the create methods. For sign-in, the buffer
 * handle and the device controller, identifiers 10001 and 10005 bypass that subclass and build the
 * base class directly. Views, managed views, descriptors and layouts are not cached: every call
 * asks the subclass again. The first group of getters shares the creating flag, while the later
 * group creates without consulting it.
 */
package unnamed;

/**
 * setInstance must run before any getter reaches a create method, because until then instance is
 * null and that dereference throws NullPointerException.
 */
public abstract class ManagerRegistry {

    /**
     * Set while a manager is being created, so that a getter reached again
     * during that creation does not create a second instance.
     */
    public static boolean creating = false;
    public static ManagerRegistry instance = null;
    /**
     * Public, unlike the other cached managers, so outside code can read or replace it directly;
     * getBufferHandle creates a new one only while it is null.
     */
    public static BufferHandle bufferHandle = null;
    private static BuddyViewController buddyList = null;
    private static StatusController statusController = null;
    private static ConversationListScreen conversationList = null;
    private static DialogController dialogController = null;
    private static DeviceController deviceController = null;
    private static SignInScreen signInScreen = null;
    private static NameEditScreen newGroupScreen = null;
    private static OptionsController optionsController = null;
    private static AlertController alertController = null;
    private static ContactController contactController = null;

    /**
     * Replacing the instance does not clear managers already cached, so those stay as the earlier
     * instance created them.
     */
    public static synchronized void setInstance(ManagerRegistry instance) {
        ManagerRegistry.instance = instance;
    }

    public static synchronized ViewController getSignInScreen(int identifier) {
        // creating is one flag for all of these getters, so a call to any of them made while
        // another manager is being constructed skips creation. If its field is still null, it
        // returns null without calling initialize.
        if (ManagerRegistry.signInScreen == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            // Identifiers 10001 and 10005 build the base SignInScreen; every other identifier goes
            // to the subclass factory, and the null check below covers a factory that returns
            // null.
            if (identifier != 10001 && identifier != 10005) {
                ManagerRegistry.signInScreen = ManagerRegistry.instance.createSignInScreen(identifier);
            } else {
                ManagerRegistry.signInScreen = new SignInScreen();
            }
            // Cleared only after the assignment returns. The whole creation runs under the class
            // lock, so other threads calling these getters wait rather than see the flag set.
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.signInScreen != null) {
            // Runs on every call, not only after creation, so each request re-initializes the
            // shared object with the new identifier.
            ManagerRegistry.signInScreen.initialize(identifier);
        }

        return ManagerRegistry.signInScreen;
    }

    public static synchronized BufferHandle getBufferHandle(int identifier) {
        if (ManagerRegistry.bufferHandle == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            if (identifier != 10001 && identifier != 10005) {
                ManagerRegistry.bufferHandle = ManagerRegistry.instance.createBufferHandle(identifier);
            } else {
                ManagerRegistry.bufferHandle = new BufferHandle();
            }
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.bufferHandle != null) {
            ManagerRegistry.bufferHandle.initialize(identifier);
        }

        return ManagerRegistry.bufferHandle;
    }

    public static synchronized ViewController getBuddyList(int identifier) {
        if (ManagerRegistry.buddyList == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            // No subclass hook here: the buddy list is always the base BuddyViewController,
            // whatever the identifier.
            ManagerRegistry.buddyList = new BuddyViewController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.buddyList != null) {
            ManagerRegistry.buddyList.initialize(identifier);
        }

        return ManagerRegistry.buddyList;
    }

    public static synchronized ViewController getStatusController(int identifier) {
        if (ManagerRegistry.statusController == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.statusController = new StatusController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.statusController != null) {
            ManagerRegistry.statusController.initialize(identifier);
        }

        return ManagerRegistry.statusController;
    }

    public static synchronized ViewController getManagedView(int identifier) {
        // Nothing is cached here. Each call gets a fresh view from the subclass, and the cast
        // throws ClassCastException if that view is not a ManagedView.
        ViewController view = ManagerRegistry.instance.createManagedView(identifier);
        ((ManagedView) view).initialize(identifier);
        return view;
    }

    public abstract ViewController createManagedView(int i);

    public static synchronized ViewController getConversationList(int identifier) {

        if (ManagerRegistry.conversationList == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;

            // Unlike sign-in and device, the conversation list always comes from the subclass,
            // whatever the identifier.
            ManagerRegistry.conversationList = ManagerRegistry.instance.createConversationList(identifier);
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.conversationList != null) {
            ManagerRegistry.conversationList.initialize(identifier);
        }

        return ManagerRegistry.conversationList;
    }

    public static synchronized ViewController getNewGroupScreen(int identifier) {

        if (ManagerRegistry.newGroupScreen == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            // Always the base NameEditScreen; the subclass is never asked.
            ManagerRegistry.newGroupScreen = new NameEditScreen();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.newGroupScreen != null) {
            ManagerRegistry.newGroupScreen.initialize(identifier);
        }

        return ManagerRegistry.newGroupScreen;
    }

    public static synchronized ViewController getAlertController(int identifier) {
        if (ManagerRegistry.alertController == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.alertController = new AlertController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.alertController != null) {
            ManagerRegistry.alertController.initialize(identifier);
        }

        return ManagerRegistry.alertController;
    }

    public static synchronized ViewController getContactController(int identifier) {
        if (ManagerRegistry.contactController == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.contactController = new ContactController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.contactController != null) {
            ManagerRegistry.contactController.initialize(identifier);
        }

        return ManagerRegistry.contactController;
    }

    public static synchronized ViewController getDialogController(int identifier) {
        if (ManagerRegistry.dialogController == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.dialogController = new DialogController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.dialogController != null) {
            ManagerRegistry.dialogController.initialize(identifier);
        }

        return ManagerRegistry.dialogController;
    }

    public static synchronized ViewController getDeviceController(int identifier) {
        if (ManagerRegistry.deviceController == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            if (identifier != 10001 && identifier != 10005) {
                ManagerRegistry.deviceController = ManagerRegistry.instance.createDeviceController(identifier);
            } else {
                ManagerRegistry.deviceController = new DeviceController();
            }
            // Same identifier split as sign-in: 10001 and 10005 get the base DeviceController, and
            // others go to the subclass.
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.deviceController != null) {
            ManagerRegistry.deviceController.initialize(identifier);
        }

        return ManagerRegistry.deviceController;
    }

    /**
     * Not synchronized, unlike getView, and the result is neither cached nor initialized.
     */
    public static ScreenDescriptor getDescriptor(int identifier) {
        return ManagerRegistry.instance.createDescriptor(identifier);
    }

    public abstract ScreenDescriptor createDescriptor(int i);

    public static synchronized ViewController getView(int identifier) {
        return ManagerRegistry.instance.createView(identifier);
    }

    public abstract ViewController createView(int i);

    /**
     * The cast throws ClassCastException if createView returns another kind of view for this
     * identifier.
     */
    public static DetailView getDetailView(int identifier) {
        return (DetailView) getView(identifier);
    }

    public abstract ScreenLayout createLayout(int i);

    public static ScreenLayout getLayout(int identifier) {
        // Like getDescriptor, this is not synchronized and calls the subclass on every request.
        return ManagerRegistry.instance.createLayout(identifier);
    }

    public static synchronized ViewController getOptionsController(int identifier) {
        if (ManagerRegistry.optionsController == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.optionsController = new OptionsController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.optionsController != null) {
            ManagerRegistry.optionsController.initialize(identifier);
        }

        return ManagerRegistry.optionsController;
    }

    public abstract BufferHandle createBufferHandle(int i);

    public abstract SignInScreen createSignInScreen(int i);

    public abstract DeviceController createDeviceController(int i);

    public abstract ConversationListScreen createConversationList(int i);

    private static AppContext context = null;
    private static PopupNotifier notifier = null;
    private static IgnoreListScreen ignoreList = null;
    private static ContactStatusForm statusForm = null;
    private static NotificationSettingsForm settingsForm = null;
    private static AddBuddyForm addBuddyForm = null;
    private static ChatController chat = null;
    private static BuddyOptionsScreen buddyOptions = null;
    private static ListenerRegistry listenerRegistry = null;

    /** The app's context: its data (the app) and its session. */
    public static synchronized AppContext getContext(int identifier) {
        // This later group neither checks nor sets the creating flag. getContext also ignores its
        // identifier and builds a MessengerContext itself instead of asking the subclass.
        if (ManagerRegistry.context == null) {
            ManagerRegistry.context = new MessengerContext();
        }
        return ManagerRegistry.context;
    }

    /** Tells of new messages outside the program. */
    public static synchronized PopupNotifier getNotifier(int identifier) {
        if (ManagerRegistry.notifier == null) {
            // The identifier is used only when the notifier is first built; later calls return the
            // same object and do not pass their identifier on.
            ManagerRegistry.notifier = new PopupNotifier(identifier);
        }
        return ManagerRegistry.notifier;
    }

    /** The ignore list. */
    public static synchronized IgnoreListScreen getIgnoreList(int identifier) {
        if (ManagerRegistry.ignoreList == null) {
            ManagerRegistry.ignoreList = new IgnoreListScreen();
        }
        // Called unconditionally, unlike in the first group, since the field cannot be null at
        // this point.
        ManagerRegistry.ignoreList.initialize(identifier);
        return ManagerRegistry.ignoreList;
    }

    /** The user's own status. */
    public static synchronized ContactStatusForm getStatusForm(int identifier) {
        if (ManagerRegistry.statusForm == null) {
            ManagerRegistry.statusForm = new ContactStatusForm();
        }
        ManagerRegistry.statusForm.initialize(identifier);
        return ManagerRegistry.statusForm;
    }

    /** The settings. */
    public static synchronized NotificationSettingsForm getSettingsForm(int identifier) {
        if (ManagerRegistry.settingsForm == null) {
            ManagerRegistry.settingsForm = new NotificationSettingsForm();
        }
        ManagerRegistry.settingsForm.initialize(identifier);
        return ManagerRegistry.settingsForm;
    }

    /** The add-buddy form. */
    public static synchronized AddBuddyForm getAddBuddyForm(int identifier) {
        if (ManagerRegistry.addBuddyForm == null) {
            ManagerRegistry.addBuddyForm = new AddBuddyForm();
        }
        ManagerRegistry.addBuddyForm.initialize(identifier);
        return ManagerRegistry.addBuddyForm;
    }

    /** The chat with one buddy. */
    public static synchronized ViewController getChat(int identifier) {
        if (ManagerRegistry.chat == null) {
            // One ChatController serves every request, and each call re-initializes it with the
            // identifier it is given.
            ManagerRegistry.chat = new ChatController();
        }
        ManagerRegistry.chat.initialize(identifier);
        return ManagerRegistry.chat;
    }

    /** A buddy's options. */
    public static synchronized BuddyOptionsScreen getBuddyOptions(int identifier) {
        if (ManagerRegistry.buddyOptions == null) {
            ManagerRegistry.buddyOptions = new BuddyOptionsScreen();
        }
        ManagerRegistry.buddyOptions.initialize(identifier);
        return ManagerRegistry.buddyOptions;
    }

    public static synchronized ListenerRegistry getListenerRegistry(int identifier) {
        if (ManagerRegistry.listenerRegistry == null) {
            // Never initialized and never given the identifier: every call returns the same
            // registry.
            ManagerRegistry.listenerRegistry = new ListenerRegistry();
        }
        return ManagerRegistry.listenerRegistry;
    }
}
