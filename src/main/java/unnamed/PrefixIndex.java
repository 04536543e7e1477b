package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The <code>PrefixIndex</code> class creates cursors that can be used to find
 * matches for a sequence of characters in a set of strings.
 *
 */
public abstract class PrefixIndex {

    /**
     * iconId picks the theme icon, and its frames are indexed by key position.
     */
    public int iconId = 0;
    public int count = 0;

    /*
     * Each of these is a jagged array (array of arrays) of char.
     */
    public char[][] primaryKeys = null;
    /**
     * These may be null as a whole or per entry. caseFlags is optional and, when present, is
     * indexed like the keys.
     */
    public char[][] secondaryKeys = null;
    public boolean[] caseFlags = null;    

    /**
     * Creates an <code>PrefixMatcher</code> for this <code>PrefixIndex</code>
     * that matches the keys of this <code>PrefixIndex</code> against input
     * text one character at a time.
     * <p>
     * Users of the cursor should do the following:
     * <ol>
     *   <li>Call <code>step</code> to match one character.
     *   <li>Check for <code>FINAL</code> or <code>NO_MATCH</code>.
     *   <li>Call <code>getMatch</code> to retrieve the match.
     * </ol>
     *
     *@return An <code>PrefixMatcher</code> for this <code>PrefixIndex</code>.
     */
    public final PrefixMatcher createCursor() {
        // Each cursor keeps its own counters, sized from count at creation. Several cursors can
        // scan one index, but later changes to count are not seen.
        return new PrefixMatcher() {

            /** Number of characters matched so far in each key, per side. */
            private int[][] matchCounts;

            /** Array of the beginning index of the match in each key, per side. */
            private int[][] matchStarts;

            /** Number of keys fully matched in the last step. */
            private int completed;

            /** Total number of keys that don't match. */
            private int mismatches;

            /** End of the last fully matched substring, or -1. */
            private int maxEnd;

            /**
             * Returns segment corresponding to the matched key, or <code>null</code>
             * if no match occurred.
             */
            public final Result getMatch() {
                Result result;
                int start;
                char[][] keys;
                
                result = null;
                
                if (state == PrefixMatcher.FINAL) {
                    start = matchStarts[matchIndex][matchSide];

                    // Convert the matchIndex and matchSide into char[].
                    keys = (matchSide == 0 ? index.primaryKeys : index.secondaryKeys);
                    // Spans the whole key from its recorded start. For example, key "abc" matched
                    // from offset 5 gives start 5 and length 3.
                    result = new MatchSegment(index, matchIndex, start, keys[matchIndex].length);
                }
                
                return result;
            }

            /** Index of the key that matched, or -1. */
            private int matchIndex;

            /** -1, or 0 or 1 depending on the side of the key that matched. */
            private int matchSide;

            /**
             * The current state: SEARCHING, FINAL or NO_MATCH.
             */
            private int state;

            // Non-null keys on both sides. When mismatches + completed equals this, every key has
            // settled in the current step.
            private int totalKeys;
            private PrefixIndex index;

            {
                state = PrefixMatcher.SEARCHING;
                matchIndex = -1;
                matchSide = -1;
                totalKeys = 0;

                index = PrefixIndex.this;

                int count = index.count;
                                
                matchCounts = new int[count][2];
                matchStarts = new int[count][2];
                
                for (int i = 0; i < count; i++) {
                    if (index.primaryKeys[i] != null) {
                        totalKeys++;
                    }
                    
                    if (index.secondaryKeys != null && index.secondaryKeys[i] != null) {
                        totalKeys++;
                    }
                }
                
                reset();
            }

            /**
             * Moves this cursor to match an additional character.
             *
             *@param buf Text that this cursor should search.
             *@param offset Offset of the character in <code>buf</code>
             *          to match.
             *
             *@return NO_MATCH if no key matches, SEARCHING if additional
             *        characters are needed, and FINAL if a match has been
             *        found.
             */
            public final int step(String buf, int offset) {
                if (state == PrefixMatcher.SEARCHING) {
                    final char c = buf.charAt(offset);
                    // Whitespace forces a decision: FINAL if any key is complete, NO_MATCH
                    // otherwise.
                    final boolean isFinalChar = Strings.isWhitespace(c);
                    // The last character of the text also forces a decision, but without a full
                    // match the state stays SEARCHING.
                    final boolean atBottom = (offset == buf.length() - 1);
                    // These counters cover only the current character.
                    mismatches = 0;
                    completed = 0;
                    maxEnd = -1;

                    matchKeys(c, offset, index.primaryKeys, 0);
                    if (index.secondaryKeys != null) {
                        matchKeys(c, offset, index.secondaryKeys, 1);
                    }

                    // Check if the search has completed.
                    if (completed > 0 &&
                            (mismatches + completed == totalKeys ||
                             (maxEnd >= 0 && maxEnd < offset) ||
                             isFinalChar ||
                             atBottom)) {
                        // Pick the longest fully matched key.
                        int maxLen = 0;
                        int count = index.count;

                        for (int i = 0; i < count; ++i)  {
                            if (index.primaryKeys[i] != null
                                    && matchCounts[i][0] == index.primaryKeys[i].length
                                    && index.primaryKeys[i].length >= maxLen) {
                                maxLen = index.primaryKeys[i].length;
                                matchIndex = i;
                                matchSide = 0;
                            }
                        }
                        if (index.secondaryKeys != null) {
                            for (int i = 0; i < count; ++i)  {
                                if (index.secondaryKeys[i] != null
                                        && matchCounts[i][1] == index.secondaryKeys[i].length
                                        && index.secondaryKeys[i].length >= maxLen) {
                                    maxLen = index.secondaryKeys[i].length;
                                    matchIndex = i;
                                    matchSide = 1;
                                }
                            }
                        }
                        state = PrefixMatcher.FINAL;
                    }
                    if (state == PrefixMatcher.SEARCHING
                            && isFinalChar) {
                        // Once the state is not SEARCHING, step returns it unchanged until reset.
                        state = PrefixMatcher.NO_MATCH;
                    }
                }
                return state;
            }

            private void matchKeys(char ch, int offset, char[][] originalKeys, int side) {
                int count = index.count;
                char[] key;

                // A comparison is exact only when the index is case-sensitive and the key is
                // flagged, or no flags exist. Otherwise both characters are uppercased.
                final boolean caseSensitive = index.isCaseSensitive();
                final char upperCh = Character.toUpperCase(ch);
                
                for (int i = 0; i < count; ++i) {
                    int matchCount = matchCounts[i][side];
                    
                    key = originalKeys[i];
                        
                    if (key != null) {
                        if (matchCount < key.length) {
                            // Keep matching
                            char keyc = key[matchCount];
                            char firstc = key[0];
                            char c;

                            if (caseSensitive && (index.caseFlags == null || index.caseFlags[i])) {
                                c = ch;
                            } else {
                                c = upperCh;
                                keyc = Character.toUpperCase(keyc);
                                firstc = Character.toUpperCase(firstc);
                            }
                                
                            if (c == keyc) {
                                if (matchCount == 0) {
                                    matchStarts[i][side] = offset;
                                }

                                // A key's start is recorded on its first matched character.
                                matchCounts[i][side]++;

                                // If matchCount reached the end, then this keyword
                                // was completely matched.
                                if (matchCounts[i][side] == key.length) {
                                    completed++;
                                    // End is inclusive. A key of length 3 starting at offset 4
                                    // ends at 6.
                                    maxEnd = Math.max(maxEnd,
                                            matchStarts[i][side] + key.length - 1);
                                }
                            } else if (c == firstc) {
                                // Restart
                                matchCounts[i][side] = 1;
                                // On a mismatch, a character equal to the key's first character
                                // restarts the key here with count 1. Either way the key counts as
                                // a mismatch for this step.
                                matchStarts[i][side] = offset;
                                mismatches++;
                            } else {
                                // No match
                                matchCounts[i][side] = 0;
                                mismatches++;
                            }
                        } else {
                            // Already matched, just increment completed.
                            completed++;
                            // A fully matched key stays complete in later steps, so it keeps
                            // adding to completed and maxEnd until reset.
                            maxEnd = Math.max(maxEnd,
                                    matchStarts[i][side] + key.length - 1);
                        }
                    }
                }
            }

            /**
             * Returns the current state of the finite state machine represented
             * by this cursor.
             *
             *@return NO_MATCH if no key matches, SEARCHING if additional
             *        characters are needed, and FINAL if a match has been
             *        found.
             */
            public final int getState() {
                return state;
            }

            /**
             * Sets the cursor back to its starting position.
             */
            public final void reset() {
                int count = index.count;
                
                for (int i = 0; i < count; i++) {
                    matchCounts[i][0] = 0;
                    matchCounts[i][1] = 0;
                    // -1 marks a key with no match start yet.
                    matchStarts[i][0] = -1;
                    matchStarts[i][1] = -1;
                }

                state = PrefixMatcher.SEARCHING;
                matchIndex = -1;
            }
        };
    }

    /**
     * Returns whether keys in this <code>PrefixIndex</code> are compared
     * case-sensitively. When true and caseFlags[] is set, only the keys
     * flagged there are compared case-sensitively.
     *
     * @return True if keys are case-sensitive, false otherwise.
     */
    public abstract boolean isCaseSensitive();

    /**
     * Returns the key for the name at the specified index.
     * @param index The index of the key to return from zero.
     * @return The key for the name at the specified index, or <code>null</code>
     * if the index is out of bounds.
     */
    public final String getKey(int index) {
        // Out-of-range indexes, including negative ones, give null. The result is a new String
        // built from the key's chars.
        String retVal = null;
        if (index >= 0 && index < count) {
          retVal = new String(primaryKeys[index]);
        }
        return retVal;
    }
    

    /**
     * Returns the width of the image needed for this <code>PrefixIndex</code>.
     *
     * @return The width of the image needed for this PrefixIndex.
     */
    public final int getWidth() {
        return BaseTheme.getInstance().getImageWidth(iconId);
    }

    /**
     * Returns the height of the image needed for this <code>PrefixIndex</code>.
     *
     * @return The height of the image needed for this PrefixIndex.
     */
    public final int getHeight() {
        return BaseTheme.getInstance().getImageHeight(iconId);
    }

    /**
     * Returns the X padding of the image for this <code>PrefixIndex</code>.
     *
     * @return The X padding of the image needed for this PrefixIndex.
     */
    public final int getPaddingX() {
        // Applied on both sides of the icon by MatchSegment.
        return 4;
    }

    /**
     * Returns the Y padding of the image needed for this <code>PrefixIndex</code>.
     *
     * @return The Y padding of the image needed for this PrefixIndex.
     */
    public final int getPaddingY() {
        return 2;
    }

    /**
     * Draws the image for a given match for this <code>PrefixIndex</code>.
     *
     *@param g Graphics context to draw with
     *@param matchIndex Match index to draw
     *@param xOffset Offset to draw at
     *@param yOffset Offset to draw at
     */
    public final void draw(Graphics g, int matchIndex, int xOffset, int yOffset) {
        Icon icon;

        icon = BaseTheme.getInstance().getImage(iconId);
        if (icon != null) {
            // The frame is chosen by key index, so the icon's frames must follow key order.
            icon.setFrame(matchIndex);
            icon.draw(g, xOffset, yOffset);
        }
    }
}
