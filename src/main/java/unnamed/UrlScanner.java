package unnamed;

public final class UrlScanner extends TextBuffer {
    private final String[] prefixes = {
            "http://", "https://", "www."
    };
    /**
     * For each prefix, how many of its characters have matched so far, or -1 once a character has
     * ruled it out.
     */
    private int[] prefixMatch = new int[prefixes.length];
    /**
     * Index of the latest dot after the prefix; -1 means none yet, and ending without one gives
     * NO_MATCH.
     */
    private int dotIndex = -1;

    public final Result getMatch() {
        if (state == FINAL) {
            UrlSpan urlResult;
            urlResult = new UrlSpan(text.toString(), selStart, selEnd);
            urlResult.mode = mode;
            urlResult.textColor = textColor;
            return urlResult;
        }
        return null;
    }

    public final int step(String s, int index) {
        // Work happens only while the state is SEARCHING; otherwise each call returns the state
        // unchanged.
        if (state == SEARCHING) {
            int totalLen = prefixes.length;
            String prefix = null;
            char lookChar = s.charAt(index);
            // A count that has reached its prefix's full length means the prefix is complete and
            // the rest of the URL is being read.
            for (int i = 0; i < totalLen; i++) {
                if (prefixMatch[i] >= prefixes[i].length()) {
                    prefix = prefixes[i];
                    break;
                }
            }
            int len = text.length();
            if (prefix != null) {
                if (lookChar == '.') {
                    if (len == prefix.length()) {
                        state = NO_MATCH;
                    } else {
                        dotIndex = index;
                    }
                }
                // Whitespace, a no-break space (160) or a comma ends the URL without being
                // buffered, and selEnd becomes the index before it.
                if (lookChar == '\r' || lookChar == '\n' || lookChar == ' ' ||
                    lookChar == '\t' || lookChar == 160 || lookChar == ',') {
                    if (dotIndex != -1) {
                        state = FINAL;
                        selEnd = index - 1;
                    } else {
                        state = NO_MATCH;
                    }
                } else if (index == s.length() - 1) {
                    if (dotIndex != -1) {
                        state = FINAL;
                        selEnd = index;
                    } else {
                        state = NO_MATCH;
                    }
                    text.append(lookChar);
                } else {
                    text.append(lookChar);
                }
            } else {
                char lowerChar = Character.toLowerCase(lookChar);
                boolean matchFound = false;
                for (int i = 0; i < totalLen; i++) {
                    if (prefixMatch[i] != -1) {
                        if (lowerChar == prefixes[i].charAt(prefixMatch[i])) {
                            matchFound = true;
                            prefixMatch[i]++;
                            if (prefixMatch[i] == prefixes[i].length()) {
                                selStart = index - prefixes[i].length() + 1;
                                state = SEARCHING;
                                break;
                            }
                        } else {
                            prefixMatch[i] = -1;
                        }
                    }
                }
                if (matchFound) {
                    text.append(lookChar);
                } else if (lookChar == '\r' || lookChar == '\n' || lookChar == ' ' ||
                           lookChar == '\t' || lookChar == 160 || lookChar == ',') {
                    // Whitespace or a comma before any prefix is complete ends the scan with
                    // NO_MATCH.
                    state = NO_MATCH;
                } else {
                    // A character that matches no live prefix restarts matching, and it begins a
                    // new attempt if it is a prefix's first letter, such as 'h' or 'w'.
                    reset();
                    for (int i = 0; i < totalLen; i++) {
                        if (lowerChar == prefixes[i].charAt(0)) {
                            prefixMatch[i] = 1;
                            matchFound = true;
                        }
                    }
                    if (matchFound) {
                        text.append(lookChar);
                    }
                }
            }
        }
        return state;
    }

    public final void reset() {
        super.reset();
        int prefixCount = prefixes.length;
        for (int i = 0; i < prefixCount; i++) {
            prefixMatch[i] = 0;
        }
        dotIndex = -1;
    }
}
