package unnamed;

/**
 * A web address found by UrlScanner, drawn underlined.
 */
public final class UrlSpan extends TextItem {
    public UrlSpan(String text, int start, int end) {
        super(text, start, end);
    }

    public final int getEnd() {
        return endIndex;
    }
}
