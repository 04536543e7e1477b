package unnamed;

/**
 * The program's registry: the factories ManagerRegistry asks for the controllers of a service.
 * This program runs one service, so each factory makes the plain controller.
 */
public final class AppRegistry extends ManagerRegistry {

    public final ViewController createManagedView(int id) {
        return new ManagedView();
    }

    public final ScreenDescriptor createDescriptor(int id) {
        return new ScreenDescriptor();
    }

    public final ViewController createView(int id) {
        return new DetailView();
    }

    public final ScreenLayout createLayout(int id) {
        return new ScreenLayout();
    }

    public final BufferHandle createBufferHandle(int id) {
        return new BufferHandle();
    }

    public final SignInScreen createSignInScreen(int id) {
        return new SignInScreen();
    }

    public final DeviceController createDeviceController(int id) {
        return new DeviceController();
    }

    public final ConversationListScreen createConversationList(int id) {
        return new ConversationListScreen();
    }
}
