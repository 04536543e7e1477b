package unnamed;

/**
 * A request failure after which the same task is worth sending again.
 */
public class RetryableException extends RuntimeException {
}
