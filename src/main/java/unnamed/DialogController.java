package unnamed;

/**
 * A controller slot that ManagerRegistry hands out and initializes; no screen of this program
 * fills it, so it is a plain ViewController.
 */
public class DialogController extends ViewController {
}
