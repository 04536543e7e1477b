/*
 * A mutable pixel position: isSame compares by value, and the set methods overwrite it in place.
 */
package unnamed;

/**
 * A position in pixels.
 */
public final class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final boolean isSame(Point other) {
        // A null other counts as different rather than failing.
        return other != null && other.x == x && other.y == y;
    }

    public final void set(Point other) {
        // other must not be null.
        x = other.x;
        y = other.y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
