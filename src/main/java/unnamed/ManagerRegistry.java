package unnamed;

/**
 * Creates each shared controller once, on first request, and hands it out after that. setInstance
 * must run before any getter that calls the instance's factory methods.
 */
public abstract class ManagerRegistry {

    /**
     * Set while a manager is being created, so that a getter reached again
     * during that creation does not create a second instance.
     */
    public static boolean creating = false;
    /**
     * Public, so these can be assigned directly; a getter then finds them non-null and skips
     * creation.
     */
    public static ManagerRegistry instance = null;
    public static BufferHandle bufferHandle = null;
    private static BuddyViewController eventBroker = null;
    private static StatusController statusController = null;
    private static ConversationListScreen storageSystem = null;
    private static DialogController dialogController = null;
    private static DeviceController deviceController = null;
    private static SignInScreen inputHandler = null;
    private static NameEditScreen displayManager = null;
    private static OptionsController optionsController = null;
    private static AlertController alertController = null;
    private static ContactController contactController = null;

    public static synchronized void setInstance(ManagerRegistry instance) {
        ManagerRegistry.instance = instance;
    }

    public static synchronized ViewController getInputHandler(int identifier) {
        // The flag is shared by all getters. While any controller is being created, a nested call
        // to a getter whose field is still null returns null and creates nothing.
        if (ManagerRegistry.inputHandler == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            // Identifiers 10001 and 10005 get the base class directly; every other identifier goes
            // to the subclass factory.
            if (identifier != 10001 && identifier != 10005) {
                ManagerRegistry.inputHandler = ManagerRegistry.instance.createInputHandler(identifier);
            } else {
                ManagerRegistry.inputHandler = new SignInScreen();
            }
            ManagerRegistry.creating = false;
        }

        // initialize runs on every call, not only the first, with the identifier of this call. The
        // null check covers a nested call made during creation.
        if (ManagerRegistry.inputHandler != null) {
            ManagerRegistry.inputHandler.initialize(identifier);
        }

        return ManagerRegistry.inputHandler;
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

    public static synchronized ViewController getEventBroker(int identifier) {
        if (ManagerRegistry.eventBroker == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.eventBroker = new BuddyViewController();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.eventBroker != null) {
            ManagerRegistry.eventBroker.initialize(identifier);
        }

        return ManagerRegistry.eventBroker;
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
        // Not cached: each call asks the factory for a new view. The result must be a ManagedView
        // or the cast throws.
        ViewController view = ManagerRegistry.instance.createManagedView(identifier);
        ((ManagedView) view).initialize(identifier);
        return view;
    }

    public abstract ViewController createManagedView(int i);

    public static synchronized ViewController getFileManager(int identifier) {

        if (ManagerRegistry.storageSystem == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;

            ManagerRegistry.storageSystem = ManagerRegistry.instance.createStorage(identifier);
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.storageSystem != null) {
            ManagerRegistry.storageSystem.initialize(identifier);
        }

        return ManagerRegistry.storageSystem;
    }

    public static synchronized ViewController getDisplayManager(int identifier) {

        if (ManagerRegistry.displayManager == null && !ManagerRegistry.creating) {
            ManagerRegistry.creating = true;
            ManagerRegistry.displayManager = new NameEditScreen();
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.displayManager != null) {
            ManagerRegistry.displayManager.initialize(identifier);
        }

        return ManagerRegistry.displayManager;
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
            ManagerRegistry.creating = false;
        }

        if (ManagerRegistry.deviceController != null) {
            ManagerRegistry.deviceController.initialize(identifier);
        }

        return ManagerRegistry.deviceController;
    }

    /**
     * Unlike the cached getters, this one is not synchronized.
     */
    public static ScreenDescriptor getDescriptor(int identifier) {
        return ManagerRegistry.instance.createDescriptor(identifier);
    }

    public abstract ScreenDescriptor createDescriptor(int i);

    /**
     * Nothing is cached here; whether the view is new depends on the factory.
     */
    public static synchronized ViewController getView(int identifier) {
        return ManagerRegistry.instance.createView(identifier);
    }

    public abstract ViewController createView(int i);

    public static DetailView getDetailView(int identifier) {
        // Throws ClassCastException if the factory returns another type for this identifier.
        return (DetailView) getView(identifier);
    }

    public abstract ScreenLayout createLayout(int i);

    /**
     * Not synchronized; delegates every call to the factory.
     */
    public static ScreenLayout getLayout(int identifier) {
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

    public abstract SignInScreen createInputHandler(int i);

    public abstract DeviceController createDeviceController(int i);

    public abstract ConversationListScreen createStorage(int i);

    private static ContactManager contactManager = null;
    private static PopupNotifier codec = null;
    private static IgnoreListScreen imageManager = null;
    private static ContactStatusForm profile = null;
    private static NotificationSettingsForm infoForm = null;
    private static AddBuddyForm buddyForm = null;
    private static ChatController chat = null;
    private static BuddyOptionsScreen chatSettings = null;
    private static ListenerRegistry listenerRegistry = null;

    /** The app's context: its data (the app) and its session. */
    public static synchronized ContactManager getLayoutFactory(int identifier) {
        if (ManagerRegistry.contactManager == null) {
            ManagerRegistry.contactManager = new PanelProvider();
        }
        return ManagerRegistry.contactManager;
    }

    /** Tells of new messages outside the program. */
    public static synchronized PopupNotifier getCodec(int identifier) {
        if (ManagerRegistry.codec == null) {
            ManagerRegistry.codec = new PopupNotifier(identifier);
        }
        return ManagerRegistry.codec;
    }

    /** The ignore list. */
    public static synchronized IgnoreListScreen getImageManager(int identifier) {
        if (ManagerRegistry.imageManager == null) {
            ManagerRegistry.imageManager = new IgnoreListScreen();
        }
        ManagerRegistry.imageManager.initialize(identifier);
        return ManagerRegistry.imageManager;
    }

    /** The user's own status. */
    public static synchronized ContactStatusForm getProfile(int identifier) {
        if (ManagerRegistry.profile == null) {
            ManagerRegistry.profile = new ContactStatusForm();
        }
        ManagerRegistry.profile.initialize(identifier);
        return ManagerRegistry.profile;
    }

    /** The settings. */
    public static synchronized NotificationSettingsForm getInfoForm(int identifier) {
        if (ManagerRegistry.infoForm == null) {
            ManagerRegistry.infoForm = new NotificationSettingsForm();
        }
        ManagerRegistry.infoForm.initialize(identifier);
        return ManagerRegistry.infoForm;
    }

    /** The add-buddy form. */
    public static synchronized AddBuddyForm getBuddyForm(int identifier) {
        if (ManagerRegistry.buddyForm == null) {
            ManagerRegistry.buddyForm = new AddBuddyForm();
        }
        ManagerRegistry.buddyForm.initialize(identifier);
        return ManagerRegistry.buddyForm;
    }

    /** The chat with one buddy. */
    public static synchronized ViewController getViewController(int identifier) {
        if (ManagerRegistry.chat == null) {
            ManagerRegistry.chat = new ChatController();
        }
        ManagerRegistry.chat.initialize(identifier);
        return ManagerRegistry.chat;
    }

    /** A buddy's options. */
    public static synchronized BuddyOptionsScreen getChatSettings(int identifier) {
        if (ManagerRegistry.chatSettings == null) {
            ManagerRegistry.chatSettings = new BuddyOptionsScreen();
        }
        ManagerRegistry.chatSettings.initialize(identifier);
        return ManagerRegistry.chatSettings;
    }

    public static synchronized ListenerRegistry getListenerRegistry(int identifier) {
        if (ManagerRegistry.listenerRegistry == null) {
            ManagerRegistry.listenerRegistry = new ListenerRegistry();
        }
        return ManagerRegistry.listenerRegistry;
    }
}
