package unnamed;

/**
 * A span a PrefixMatcher found in a text; getEnd is the index of its last character.
 */
public interface Result {
    int getEnd();

    /** How many characters of the text the span covers. */
    int getLength();
}
