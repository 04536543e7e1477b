package unnamed;

/**
 * A screen that may close the program (see BaseViewController.exit).
 */
public interface ClosableView {
}
