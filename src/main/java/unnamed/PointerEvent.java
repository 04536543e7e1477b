package unnamed;

/**
 * A pointer position with an extent: the size part of a Rect, and the point and area a pointer
 * event covers.
 */
public final class PointerEvent {
    public int x;
    public int y;
    public int width;
    public int height;

    public final boolean isSame(PointerEvent other) {
        return other != null && other.x == x && other.y == y && other.width == width
                && other.height == height;
    }

    public final void set(PointerEvent other) {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }
}
