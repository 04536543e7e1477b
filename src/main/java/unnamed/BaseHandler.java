package unnamed;

public abstract class BaseHandler {

  /**
   * Subclasses use target while handling, so it must be set before handle().
   */
  public MessengerClient target;

  public abstract void handle(Item e);

}
