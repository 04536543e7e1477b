package unnamed;

/**
 * A found span that is drawn as text inside a paragraph.
 */
public interface ParagraphItem extends Result {
}
