package unnamed;

/**
 * One pointer action inside an Event: its type (0 pressed, 1 released, 2 moved, 3 tap, 4 long
 * press, 5 double tap), the page it started on, the page it is delivered to and its position in
 * that page's coordinates.
 */
public final class PointerAction {
    public BasePage source;
    public BasePage target;
    public BasePage owner;
    public int type;
    public int x;
    public int y;
    public Object extra;

    public PointerAction(BasePage source, BasePage target, BasePage owner, int type, int x, int y,
            Object extra) {
        this.source = source;
        this.target = target;
        this.owner = owner;
        this.type = type;
        this.x = x;
        this.y = y;
        this.extra = extra;
    }

    /**
     * The position in the target's coordinates, or, given a page, in that page's coordinates
     * (its bounds' origin subtracted).
     */
    public final Point getPosition(BasePage page) {
        if (page == null) {
            return new Point(x, y);
        }
        Rect r = page.getBounds();
        return new Point(x - r.position.x, y - r.position.y);
    }
}
