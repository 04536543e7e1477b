/*
 * Callback interface with one no-argument method, fired on comet events.
 */
package unnamed;

public interface CometListener {
  public abstract void onCometEvent();
}
