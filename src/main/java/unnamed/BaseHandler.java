package unnamed;

public abstract class BaseHandler {

  /**
   * Subclasses use session while handling, so it must be set before handle().
   */
  public ImSession session;

  public abstract void handle(CometMessage e);

}
