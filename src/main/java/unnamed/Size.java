package unnamed;

/**
 * A pointer position with an extent: the size part of a Rect, and the point and area a pointer
 * event covers.
 */
public final class Size {
    public int x;
    public int y;
    public int width;
    public int height;

    public final boolean isSame(Size other) {
        return other != null && other.x == x && other.y == y && other.width == width
                && other.height == height;
    }

    public final void set(Size other) {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }
}
