package unnamed;

/**
 * Interface for a finite state machine that matches keys against input text
 * one character at a time. After each character it is in one of these states:
 *
 * 1) NO_MATCH:  There is no match for the text read so far.
 * 2) SEARCHING: Additional text is needed to find a match.
 * 3) FINAL:     A match has been found.  A call to getMatch() will retrieve it.
 *
 */
public interface PrefixMatcher {

    /** Constant representing that more text is necessary to identify a match. */
    public static final int SEARCHING = 1;

    /** Constant representing that no match was found. */
    public static final int NO_MATCH = 0;

    /** Constant representing that a match has been found. */
    public static final int FINAL = 2;

    /**
     * Advances the state of this <code>PrefixMatcher</code> by matching the
     * character at <code>offset</code> in <code>text</code>.
     *
     * @param text The input text.
     * @param offset Index of the character to match.
     * @return The new state, as returned by <code>getState()</code>.
     */
    public abstract int step(String text, int offset);

    /**
     * @return FINAL if a match has been found, SEARCHING if additional
     * characters are needed, or NO_MATCH if no match was found.
     */
    public abstract int getState();

    /**
     * Gets the match found by the last invocation of <code>step</code>.
     * Guaranteed to be non-<code>null</code> when the state of this
     * <code>PrefixMatcher</code> is <code>FINAL</code>.
     *
     * @return A match result.
     */
    public abstract Result getMatch();

    /**
     * Resets this <code>PrefixMatcher</code> to its starting state.
     */
    public void reset();
}
