/*
 * Checks address syntax with a single left-to-right scan, and formats a display name plus address
 * for a header. isValid tracks the first '@' and the last dot after it, and rejects characters
 * outside each part's allowed set and empty dot-separated pieces. appendFormatted writes either
 * the bare address or a name, quoted when needed, followed by the address in angle brackets, and
 * returns the number of characters it appended.
 */
package unnamed;

public final class EmailAddress {

    private String name = "";
    private String address = "";

    /**
     * Linear search limited to [startIndex, endIndex); returns -1 when the character is absent.
     */
    private static final int indexOfChar(char value, String source,
            int startIndex,
            int endIndex) {
        for (int x = startIndex; x < endIndex; x++) {
            if (source.charAt(x) == value) {
                return x;
            }
        }

        return -1;
    }

    public static final boolean isValid(String source) {
        return isValid(source, 0, source.length());
    }

    public static final boolean isValid(String source, int start, int count) {
        boolean valid = false;
        int atSignLocation = -1;
        int dotLocation = -1;
        boolean invalid = false;
        char ch;
        for (int x = start; x < start + count && !invalid; x++) {
            ch = source.charAt(x);

            if (atSignLocation < 0) {
                if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')
                        || (ch >= 'A' && ch <= 'Z') || ch == '.' || ch == '@'
                        || indexOfChar(ch, "!#$%*/?|^{}`~&'+-=_", 0,
                                "!#$%*/?|^{}`~&'+-=_".length()) > -1) {
                    if (ch == '@' || ch == '.') {
                        if (x == start) {
                            invalid = true;
                        } else if (source.charAt(x - 1) == '.') {
                            invalid = true;
                        } else if (ch == '@') {
                            atSignLocation = x;
                        }
                    }
                } else {
                    invalid = true;
                }
            } else {
                // In the domain, '@' and the local-part symbols are not allowed, so a second '@'
                // makes the address invalid.
                if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')
                        || (ch >= 'A' && ch <= 'Z') || ch == '.' || ch == '-'
                        || ch == '[' || ch == ']') {
                    if (ch == '.') {
                        if (x == atSignLocation + 1
                                || source.charAt(x - 1) == '.') {
                            invalid = true;
                        } else {
                            dotLocation = x;
                        }
                    } else {
                        // valid becomes true only at a non-dot character after a domain dot, so a
                        // domain with no dot never passes.
                        if (dotLocation > 0) {
                            valid = true;
                        }
                    }
                } else {
                    invalid = true;
                }
            }
        }
        if (atSignLocation < 0 || dotLocation < 0
                || dotLocation == start + count - 1
                || invalid) {
            valid = false;
        }
        return valid;
    }

    public EmailAddress() {
        name = "";
        address = "";
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        appendFormatted(sb);
        return sb.toString();
    }

    public final int appendFormatted(StringBuffer strbuf) {
        // With no name, only the bare address is written and its length returned.
        if (name.compareTo("") == 0) {
            strbuf.append(address);
            return address.length();
        }
        boolean containsSpecial = false;

        // Commas separate addresses in a header list, so a name containing a comma or semicolon is
        // wrapped in double quotes.
        containsSpecial = (name.indexOf(',') > -1)
                || (name.indexOf(';') > -1);

        if (containsSpecial)
            strbuf.append('\"');
        strbuf.append(name);
        if (containsSpecial)
            strbuf.append('\"');

        strbuf.append(" <");
        strbuf.append(address);
        strbuf.append('>');

        return name.length() + address.length() + (containsSpecial ? 2 : 0) + 3;
    }
}
