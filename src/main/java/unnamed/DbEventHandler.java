package unnamed;

/**
 * DbEventHandler will dispatch an event.
 *
 */
public interface DbEventHandler{
    /** 
     * Invoked on dispatching an event.
     * 
     */
    public void handle(AppEvent event);
}
