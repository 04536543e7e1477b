/*
 * Holds the text of Boolean.TRUE as one shared string constant.
 */
package unnamed;

public final class 
BooleanStrings {
    public static final String TRUE_STRING = 
Boolean.TRUE.toString();
}
