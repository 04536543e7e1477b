/*
 * Callback interface that receives a BasePage result through handleResult.
 */
package unnamed;

public interface ResultListener {
    public abstract void handleResult(BasePage page);
}
