/*
 * Turns a string into form-encoded text and back. Both directions work on UTF-8 bytes rather than
 * chars, so a non-ASCII character becomes several %XX groups, and decode collects bytes before
 * building the string; null in gives null out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Form encoding of a string's UTF-8 bytes: letters, digits and ".-*_" stay, a space becomes '+',
 * every other byte becomes %XX.
 */
public final class UrlEncoder {
    private static final String HEX = "0123456789ABCDEF";

    private UrlEncoder() {
    }

    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset when UTF-8 is not supported.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, so b >> 4 and b & 0xf both index HEX; é, bytes 0xC3 0xA9,
            // becomes "%C3%A9".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '*' || b == '_') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
            }
        }
        return out.toString();
    }

    /** The reverse of encode; a malformed %XX is kept as it stands. */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            int hi;
            int lo;
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < length
                    && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                // Two hex digits make one byte, "%41" giving 0x41, and i += 2 skips past them.
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                byte[] bytes;
                try {
                    // A literal character goes in as its UTF-8 bytes, so it sits in the same byte
                    // stream as decoded escapes.
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    bytes = String.valueOf(c).getBytes();
                }
                out.write(bytes, 0, bytes.length);
            }
        }
        try {
            // Text is made only here, so a character split over several %XX groups decodes whole.
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }
}
