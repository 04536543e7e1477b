package unnamed;

/**
 * AppEventHandler will dispatch an event.
 *
 */
public interface AppEventHandler{
    /** 
     * Invoked on dispatching an event.
     * 
     */
    public void handle(AppEvent event);
}
