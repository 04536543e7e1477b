package unnamed;

/**
 * In-memory target for a JsonWriter; toString() gives the JSON text written so far.
 */
public final class JsonBuffer {
    final StringBuilderWriter out = new StringBuilderWriter();

    public String toString() {
        return out.toString();
    }
}
