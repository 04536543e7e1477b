package unnamed;

/**
 * A controller that shows the details of one item (ManagerRegistry.getDetailView).
 */
public class DetailView extends ViewController {
}
