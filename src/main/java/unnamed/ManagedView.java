package unnamed;

/**
 * A controller made anew for each request (ManagerRegistry.getManagedView).
 */
public class ManagedView extends ViewController {
}
