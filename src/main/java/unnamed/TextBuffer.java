package unnamed;

public abstract class TextBuffer implements PrefixMatcher {
    public StringBuffer text = new StringBuffer();
    public int selStart = -1;
    public int selEnd = -1;
    public int state = SEARCHING;
    public int textColor = 255;
    public int mode = 1;

    public final int getState() {
        return this.state;
    }

    /**
     * Clears the text, restores state to SEARCHING and sets both selection ends to -1.
     */
    public void reset() {
        this.text.delete(0, this.text.length());
        this.state = SEARCHING;
        this.selStart = -1;
        this.selEnd = -1;
    }

    public abstract int step(String source, int offset);

    public abstract Result getMatch();
}
