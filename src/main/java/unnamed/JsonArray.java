package unnamed;

import java.util.Vector;

/**
 * A JSON array read by JsonObject's parser. Elements are held as JsonObject stores its values.
 */
public final class JsonArray {
    final Vector items = new Vector();

    JsonArray() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The object at index, or null for a JSON null; any other element throws a RuntimeException,
     * and so does an index out of range.
     */
    public JsonObject getObject(int index) {
        return JsonObject.toObject(items.elementAt(index), "item " + index);
    }

    /**
     * The array as JSON text.
     */
    public String toString() {
        return JsonWriter.toText(this);
    }
}
