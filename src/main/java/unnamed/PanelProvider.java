package unnamed;

public final class PanelProvider extends DefaultContext {

    public PanelProvider() {
        this.contextId = 10001;
    }

    /**
     * Creates the shared MessengerService on first use and returns that single instance as this
     * context's data.
     */
    public final ContactStore createData() {
        MessengerService root;

        root = MessengerService.getInstance();
        if (root == null) {
            MessengerService.createInstance();
            root = MessengerService.getInstance();
        }
        return root;
    }
}
