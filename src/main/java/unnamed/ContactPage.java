package unnamed;

/**
 * A row that shows a contact; tag marks which contact row of a form it is.
 */
public abstract class ContactPage extends TableCell {
    public int tag = 0;

    public ContactPage(String kind) {
        super(kind);
    }
}
