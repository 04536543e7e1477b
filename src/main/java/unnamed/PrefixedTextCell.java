package unnamed;

/**
 * Bordered item showing a prefix at the top and the text below it, each in its own Label.
 */
public final class PrefixedTextCell extends TableCell {

  public Label text = null;
  private Label prefix = null;

  public PrefixedTextCell(String kind, ResultListener controller) {
    super(kind);

    BasePage implParent = textView;

    prefix = new Label();

    prefix.setTextStyle(0);
    prefix.setTextSize(255);

    text = new Label();
    text.setTextSize(0);
    text.setTextStyle(1);
    setSpacing(2);
    setMinHeight(10);
    implParent.addChild(text);
    implParent.addChild(prefix);
    setBorderStyle(3);
  }

  public final void layout() {
    super.layout();
    Rect inset = this.textView.getBounds();

    this.prefix.setWidth(inset.size.width);
    this.text.setWidth(inset.size.width);
    this.prefix.setPosition(0, 0);
    this.text.setPosition(0, this.prefix.getHeight() + 2);
  }

  /**
   * Set the prefix text for this text item
   *
   * @param prefix the text
   */
  public final void setPrefix(String prefix) {
    this.prefix.setText(prefix);
  }

  /**
   * Set the text after the prefix
   *
   * @param text the text
   */
  public final void setText(String text) {
    this.text.setText(text);
  }

  /**
   * Returns only the text part, without the prefix.
   */
  public final String getText() {
    return text.text;
  }

  public final void measure() {

    int maxWidth = getWidth();

    this.prefix.setWidth(maxWidth);
    int h1 = this.prefix.getHeight();

    this.text.setWidth(maxWidth);
    int h = h1 + this.text.getHeight();

    // borders
    //
    h += 2 + (this.innerX + innerY);

    // Height is prefix + text + 2 + innerX + innerY. For example, 12 + 14 + 2 + 3 + 3 = 34.
    setSize(getPreferredWidth(), h);
  }
}
