package unnamed;

import java.util.Hashtable;

public final class AppEvent {

  public int type = 0; //default type
  public int nameHashCode;

  public Object source;
  public Hashtable properties;

  /**
   * batcher is stored as type, which readers also take as nameHashCode.
   */
  public AppEvent(int batcher, Object value, Hashtable attributes) {
    type = nameHashCode = batcher;
    this.source = value;
    this.properties = attributes;
  }
}
