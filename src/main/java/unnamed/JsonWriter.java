package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes JSON text to a Writer or a JsonBuffer. Every member returns the writer, so calls chain:
 * beginObject().key("message").value("hi").endObject() writes {"message":"hi"}. Commas
 * go in by themselves; whether begin and end calls match is not checked.
 */
public final class JsonWriter {
    private final Writer out;
    /** True after a complete value, so the next key or element is preceded by a comma. */
    private boolean comma;

    public JsonWriter(Writer out) {
        this.out = out;
    }

    public JsonWriter(JsonBuffer buffer) {
        this(buffer.out);
    }

    public JsonWriter beginObject() throws IOException {
        return open('{');
    }

    public JsonWriter endObject() throws IOException {
        return close('}');
    }

    public JsonWriter beginArray() throws IOException {
        return open('[');
    }

    public JsonWriter endArray() throws IOException {
        return close(']');
    }

    public JsonWriter key(String name) throws IOException {
        separate();
        out.write(quote(name));
        out.write(':');
        return this;
    }

    public JsonWriter value(long number) throws IOException {
        return value(new Long(number));
    }

    public JsonWriter jsonValue(JsonObject object) throws IOException {
        return value(object);
    }

    /**
     * Writes null, a JsonObject or JsonArray with all its contents, Long, Integer, Double and
     * Boolean as bare text, and anything else as the quoted text of its toString().
     */
    public JsonWriter value(Object value) throws IOException {
        if (value instanceof JsonObject) {
            JsonObject object = (JsonObject) value;
            beginObject();
            for (Enumeration e = object.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                key(name).value(object.values.get(name));
            }
            return endObject();
        }
        if (value instanceof JsonArray) {
            Vector items = ((JsonArray) value).items;
            beginArray();
            for (int i = 0; i < items.size(); i++) {
                value(items.elementAt(i));
            }
            return endArray();
        }
        separate();
        if (value == null || value == JsonObject.NULL) {
            out.write("null");
        } else if (value instanceof Long || value instanceof Integer || value instanceof Double
                || value instanceof Boolean) {
            out.write(value.toString());
        } else {
            out.write(quote(value.toString()));
        }
        comma = true;
        return this;
    }

    /**
     * A JsonObject or JsonArray as JSON text, for their toString().
     */
    static String toText(Object value) {
        JsonBuffer buffer = new JsonBuffer();
        try {
            new JsonWriter(buffer).value(value);
        } catch (IOException e) {
            // a JsonBuffer does not throw
        }
        return buffer.toString();
    }

    private JsonWriter open(char bracket) throws IOException {
        separate();
        out.write(bracket);
        return this;
    }

    private JsonWriter close(char bracket) throws IOException {
        out.write(bracket);
        comma = true;
        return this;
    }

    private void separate() throws IOException {
        if (comma) {
            out.write(',');
        }
        comma = false;
    }

    /**
     * The text in double quotes, with quote, backslash and control characters escaped.
     */
    private static String quote(String text) {
        StringBuffer quoted = new StringBuffer(text.length() + 2);
        quoted.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    quoted.append("\\\"");
                    break;
                case '\\':
                    quoted.append("\\\\");
                    break;
                case '\b':
                    quoted.append("\\b");
                    break;
                case '\f':
                    quoted.append("\\f");
                    break;
                case '\n':
                    quoted.append("\\n");
                    break;
                case '\r':
                    quoted.append("\\r");
                    break;
                case '\t':
                    quoted.append("\\t");
                    break;
                default:
                    if (c < ' ') {
                        String hex = Integer.toHexString(c);
                        quoted.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
                    } else {
                        quoted.append(c);
                    }
            }
        }
        return quoted.append('"').toString();
    }
}
