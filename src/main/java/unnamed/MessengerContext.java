/*
 * Application context that sets its index to the app id and returns the service singleton as app
 * data, creating it on first request.
 */
package unnamed;

public final class MessengerContext extends AppContext {

    public MessengerContext() {
        this.index = MessengerMIDlet.APP_ID;
    }

    public final MessengerBaseApp createData() {
        YahooService root;

        root = YahooService.getInstance();
        if (root == null) {
            YahooService.createInstance();
            root = YahooService.getInstance();
        }
        return root;
    }
}
