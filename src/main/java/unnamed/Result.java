package unnamed;

/**
 * A span a PrefixMatcher found in a text; getEnd is the index of its last character.
 */
public interface Result {
    int getEnd();
}
