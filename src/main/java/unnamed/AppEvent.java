package unnamed;

import java.util.Hashtable;

public final class AppEvent {

  public int status = 0; //default status

  public Object value;
  public Hashtable attributes;

  /**
   * batcher is stored as status.
   */
  public AppEvent(int batcher, Object value, Hashtable attributes) {
    status = batcher;
    this.value = value;
    this.attributes = attributes;
  }
}
