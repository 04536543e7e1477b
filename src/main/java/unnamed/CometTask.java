/*
 * Declares a single no-argument task that callers run through execute.
 */
package unnamed;

public interface CometTask {

    public void execute();
}
