package unnamed;

/**
 * A task that sends one change asked for by the user (add, delete, presence, icons).
 */
public interface RequestTask extends Task {
}
