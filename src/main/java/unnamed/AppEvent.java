/*
 * Carries an event's integer type, source object and property table in public fields that the
 * constructor sets.
 */
package unnamed;

import java.util.Hashtable;

public final class AppEvent {

  public int type = 0; //default type

  public Object source;
  public Hashtable properties;

  public AppEvent(int type, Object source, Hashtable properties) {
    this.type = type;
    this.source = source;
    this.properties = properties;
  }
}
