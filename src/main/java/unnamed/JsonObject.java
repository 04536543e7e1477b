package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object: parsed from a server reply, or built with put() for a request body. Keys keep
 * the order in which they were read or put. getString, getInt, getLong and getArray fail when the
 * key is missing or holds another type; getObject and getText give null for a missing key or a
 * JSON null. The opt members never throw and give "", 0 or null instead.
 */
public final class JsonObject {
    /** Stands for a JSON null, which a Hashtable cannot hold. */
    static final Object NULL = new Object();

    /** Keys in the order they were read or put. */
    private final Vector names = new Vector();
    /** Values: String, Long, Double, Boolean, JsonObject, JsonArray or NULL. */
    final Hashtable values = new Hashtable();

    public JsonObject() {
    }

    /**
     * Parses text that holds exactly one JSON object. Malformed text throws a RuntimeException.
     */
    public JsonObject(String text) {
        Parser parser = new Parser(text);
        parser.object(this);
        parser.end();
    }

    /**
     * Sets a member; null is written as a JSON null. A new key goes after the existing ones.
     */
    public void put(String key, Object value) {
        if (!values.containsKey(key)) {
            names.addElement(key);
        }
        values.put(key, value == null ? NULL : value);
    }

    public Enumeration keys() {
        return names.elements();
    }

    /**
     * Throws ApiException when the key is missing or its value is not a string.
     */
    public String getString(String key) throws ApiException {
        Object value = values.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw new ApiException(problem(key, value, "a string"));
    }

    /**
     * The value as text, whatever its type (a number gives its digits), or null when the key is
     * missing or null.
     */
    public String getText(String key) {
        Object value = values.get(key);
        return value == null || value == NULL ? null : value.toString();
    }

    /**
     * A whole number in int range, or a string holding one; anything else throws.
     */
    public int getInt(String key) {
        Object value = values.get(key);
        Integer number = toInt(value);
        if (number == null) {
            throw new RuntimeException(problem(key, value, "an int"));
        }
        return number.intValue();
    }

    /**
     * A whole number in long range, or a string holding one; anything else throws.
     */
    public long getLong(String key) {
        Object value = values.get(key);
        Long number = toLong(value);
        if (number == null) {
            throw new RuntimeException(problem(key, value, "a whole number"));
        }
        return number.longValue();
    }

    /**
     * Null when the key is missing or null; throws when the value is not an object.
     */
    public JsonObject getObject(String key) {
        return toObject(values.get(key), key);
    }

    /**
     * Throws when the key is missing or its value is not an array.
     */
    public JsonArray getArray(String key) {
        Object value = values.get(key);
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        }
        throw new RuntimeException(problem(key, value, "an array"));
    }

    /**
     * Like getText, but "" instead of null.
     */
    public String optString(String key) {
        String text = getText(key);
        return text == null ? "" : text;
    }

    /**
     * Like getInt, but 0 instead of an exception.
     */
    public int optInt(String key) {
        Integer number = toInt(values.get(key));
        return number == null ? 0 : number.intValue();
    }

    /**
     * The object, or null when the key is missing or holds anything else.
     */
    public JsonObject optObject(String key) {
        Object value = values.get(key);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    /**
     * The array, or null when the key is missing or holds anything else.
     */
    public JsonArray optArray(String key) {
        Object value = values.get(key);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }

    /**
     * The object as JSON text.
     */
    public String toString() {
        return JsonWriter.toText(this);
    }

    /**
     * Null for a missing or null value, the object itself, or a RuntimeException for any other
     * value. Also used by JsonArray.
     */
    static JsonObject toObject(Object value, String name) {
        if (value == null || value == NULL) {
            return null;
        }
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        throw new RuntimeException(problem(name, value, "an object"));
    }

    private static String problem(String name, Object value, String type) {
        return "JSON: \"" + name + (value == null ? "\" is missing" : "\" is not " + type);
    }

    private static Integer toInt(Object value) {
        Long number = toLong(value);
        if (number == null || number.longValue() != (int) number.longValue()) {
            return null;
        }
        return new Integer((int) number.longValue());
    }

    private static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            try {
                return new Long(Long.parseLong((String) value));
            } catch (NumberFormatException e) {
                // not a whole number
            }
        }
        return null;
    }

    /**
     * Reads JSON text. Whole numbers become Long (Double beyond the long range), other numbers
     * Double. Every failure is a RuntimeException saying what was wrong.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        /** Reads an object into target; the next non-blank character must be '{'. */
        void object(JsonObject target) {
            expect('{');
            if (peek() == '}') {
                pos++;
                return;
            }
            do {
                String key = string();
                expect(':');
                target.put(key, value());
            } while (more('}'));
        }

        /** Only blanks may follow the top-level object. */
        void end() {
            skipBlanks();
            if (pos < text.length()) {
                throw fail("unexpected text after the object");
            }
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                JsonObject object = new JsonObject();
                object(object);
                return object;
            }
            if (c == '[') {
                return array();
            }
            if (c == '"') {
                return string();
            }
            if (c == 't') {
                return literal("true", Boolean.TRUE);
            }
            if (c == 'f') {
                return literal("false", Boolean.FALSE);
            }
            if (c == 'n') {
                return literal("null", NULL);
            }
            if (c == '-' || (c >= '0' && c <= '9')) {
                return number();
            }
            throw fail("unexpected '" + c + "'");
        }

        private JsonArray array() {
            JsonArray array = new JsonArray();
            expect('[');
            if (peek() == ']') {
                pos++;
                return array;
            }
            do {
                array.items.addElement(value());
            } while (more(']'));
            return array;
        }

        private String string() {
            expect('"');
            StringBuffer out = new StringBuffer();
            while (true) {
                char c = take();
                if (c == '"') {
                    return out.toString();
                }
                if (c < ' ') {
                    throw fail("control character in a string");
                }
                if (c == '\\') {
                    c = take();
                    switch (c) {
                        case '"':
                        case '\\':
                        case '/':
                            break;
                        case 'b':
                            c = '\b';
                            break;
                        case 'f':
                            c = '\f';
                            break;
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        case 'u':
                            int code = 0;
                            for (int i = 0; i < 4; i++) {
                                int digit = Character.digit(take(), 16);
                                if (digit < 0) {
                                    throw fail("bad \\u escape");
                                }
                                code = code * 16 + digit;
                            }
                            c = (char) code;
                            break;
                        default:
                            throw fail("bad escape '\\" + c + "'");
                    }
                }
                out.append(c);
            }
        }

        private Object number() {
            int start = pos;
            if (at() == '-') {
                pos++;
            }
            if (at() == '0') {
                pos++;
            } else {
                digits();
            }
            boolean whole = true;
            if (at() == '.') {
                pos++;
                digits();
                whole = false;
            }
            if (at() == 'e' || at() == 'E') {
                pos++;
                if (at() == '+' || at() == '-') {
                    pos++;
                }
                digits();
                whole = false;
            }
            String number = text.substring(start, pos);
            if (whole) {
                try {
                    return new Long(Long.parseLong(number));
                } catch (NumberFormatException e) {
                    // beyond the long range: kept as a Double
                }
            }
            return new Double(Double.parseDouble(number));
        }

        private void digits() {
            int start = pos;
            while (at() >= '0' && at() <= '9') {
                pos++;
            }
            if (pos == start) {
                throw fail("digit expected");
            }
        }

        private Object literal(String word, Object value) {
            if (!text.startsWith(word, pos)) {
                throw fail("unexpected '" + text.charAt(pos) + "'");
            }
            pos += word.length();
            return value;
        }

        /** After a member or element: true for ',', false for the closing character. */
        private boolean more(char close) {
            char c = peek();
            pos++;
            if (c == ',') {
                return true;
            }
            if (c == close) {
                return false;
            }
            pos--;
            throw fail("',' or '" + close + "' expected");
        }

        private void expect(char c) {
            if (peek() != c) {
                throw fail("'" + c + "' expected");
            }
            pos++;
        }

        /** The next non-blank character, without consuming it. */
        private char peek() {
            skipBlanks();
            if (pos >= text.length()) {
                throw fail("unexpected end");
            }
            return text.charAt(pos);
        }

        private char take() {
            if (pos >= text.length()) {
                throw fail("unexpected end");
            }
            return text.charAt(pos++);
        }

        /** The character at pos, or 0 at the end. */
        private char at() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void skipBlanks() {
            while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private RuntimeException fail(String what) {
            return new RuntimeException("JSON: " + what);
        }
    }
}
