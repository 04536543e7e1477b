/*
 * Mutable axis-aligned rectangle made of a Point position and a Size, with containment, overlap,
 * union and intersection operations. Every test treats the right and bottom edges as inside.
 */
package unnamed;

public final class Rect {

	public Point position = new Point();

	public Size size = new Size();

	public Rect() {
	}

	public Rect(Point pos, Size dim) {
		this.position.set(pos);
		this.size.set(dim);
	}

	/**
	 * A null source leaves the new Rect at its default position and size, since copyFrom ignores
	 * null.
	 */
	public Rect(Rect other) {
		this.copyFrom(other);
	}

	public Rect(int x, int y, int width, int height) {
		this.position.x = x;
		this.position.y = y;
		this.size.width = width;
		this.size.height = height;
	}

	public final void copyFrom(Rect other) {
		if (other != null) {
			this.position.x = other.position.x;
			this.position.y = other.position.y;
			this.size.width = other.size.width;
			this.size.height = other.size.height;
		}
	}

	public final boolean isSameRect(Rect other) {
		boolean isSame = false;
		if (other != null && this.position.isSame(other.position) && this.size.isSame(other.size)) {
			isSame = true;
		}
		return isSame;
	}

	/**
	 * Both bounds are inclusive, so (0,0,10,10) contains the point (10,10).
	 */
	public final boolean containsPoint(int x, int y) {
		int x2 = this.position.x + this.size.width;
		int y2 = this.position.y + this.size.height;
		return x >= this.position.x && x <= x2 && y >= this.position.y && y <= y2;
	}

	public final boolean containsRect(Rect other) {
		// Checks only the top-left and bottom-right corners, which for non-negative sizes places
		// the whole of other inside.
		return other != null && this.containsPoint(other.position.x, other.position.y) && this.containsPoint(other.position.x + other.size.width, other.position.y + other.size.height);
	}

	/**
	 * True when the closed x ranges and the closed y ranges both overlap, assuming non-negative
	 * sizes. Edge-sharing rectangles such as (0,0,10,10) and (10,0,5,5) count as intersecting.
	 */
	public final boolean intersects(Rect other) {
		if (other == null) {
			return false;
		}

		int x1 = this.position.x;
		int y1 = this.position.y;
		int x2 = this.position.x + this.size.width;
		int y2 = this.position.y + this.size.height;

		int oX1 = other.position.x;
		int oY1 = other.position.y;
		int oX2 = other.position.x + other.size.width;
		int oY2 = other.position.y + other.size.height;

		if ((oX1 >= x1 && oX1 <= x2) || (oX2 >= x1 && oX2 <= x2) || (x1 >= oX1 && x1 <= oX2) || (x2 >= oX1 && x2 <= oX2)) {
			if ((oY1 >= y1 && oY1 <= y2) || (oY2 >= y1 && oY2 <= y2) || (y1 >= oY1 && y1 <= oY2) || (y2 >= oY1 && y2 <= oY2)
					|| (oY1 < y1 && oY2 > y2) || (y1 < oY1 && y2 > oY2)) {
				return true;
			}
		} else if (((oY1 >= y1 && oY1 <= y2) || (oY2 >= y1 && oY2 <= y2) || (y1 >= oY1 && y1 <= oY2) || (y2 >= oY1 && y2 <= oY2))
				&& ((oX1 >= x1 && oX1 <= x2) || (oX2 >= x1 && oX2 <= x2) || (x1 >= oX1 && x1 <= oX2) || (x2 >= oX1 && x2 <= oX2)
						|| (oX1 < x1 && oX2 > x2) || (x1 < oX1 && x2 > oX2))) {
			return true;
		}
		return false;
	}

	public final Rect union(Rect other) {
		if (other == null) {
			return new Rect(this);
		}

		int x1 = Math.min(this.position.x, other.position.x);
		int y1 = Math.min(this.position.y, other.position.y);
		int x2 = Math.max(this.position.x + this.size.width, other.position.x + other.size.width);
		int y2 = Math.max(this.position.y + this.size.height, other.position.y + other.size.height);

		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Containment returns a copy of the inner rectangle, disjoint rectangles give an empty Rect,
	 * and null gives null. Otherwise, (0,0,10,10) and (5,5,10,10) give (5,5,5,5). Edge-touching
	 * (0,0,10,10) and (10,0,5,5) give a zero-width (10,0,0,5).
	 */
	public final Rect intersection(Rect other) {
		if (other == null) {
			return null;
		}
		if (this.containsRect(other)) {
			return new Rect(other);
		} else if (other.containsRect(this)) {
			return new Rect(this);
		} else if (!this.intersects(other)) {
			return new Rect();
		} else {
			int x1 = Math.max(this.position.x, other.position.x);
			int y1 = Math.max(this.position.y, other.position.y);
			int x2 = Math.min(this.position.x + this.size.width, other.position.x + other.size.width);
			int y2 = Math.min(this.position.y + this.size.height, other.position.y + other.size.height);

			return new Rect(x1, y1, x2 - x1, y2 - y1);
		}
	}

	public final void setPosition(int x, int y) {
		this.position.set(x, y);
	}

	public final int getRight() {
		return this.position.x + this.size.width;
	}

	public final int getBottom() {
		return this.position.y + this.size.height;
	}

	public final String toString() {
		return new StringBuffer("Rect: (").append(this.position.x).append(",").append(this.position.y).append(") ").append(this.size.width).append("x").append(this.size.height).toString();
	}

}
