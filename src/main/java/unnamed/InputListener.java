package unnamed;

/** Base class for widgets that react to pointer input.
 */
public abstract class InputListener extends BasePage {

	/** true if the listener is currently being pressed by the user */
	public boolean pressed = false;

	/** Sets the pressed status of the widget to true.
	 */
	public final void press() {
		// press and release only set the flag; no pointer handler is invoked.
		pressed = true;
	}

	/** Sets the pressed status of the widget to false.
	 */
	public final void release() {
		pressed = false;
	}

	/** Sets the pressed status of the widget to false, only if it
	 * was set to true.
	 */
	public final void releaseIfPressed() {
		if (pressed) {
			release();
		}
	}

	/** Called when a pointer is pressed.
	 * @param	x	the x-coordinate of the pointer.
	 * @param	y	the y-coordinate of the pointer.
	 * @return true if the event was handled.
	 */
	public boolean onPointerPressed(int x, int y) {
		// Each default handler returns false, reporting the event as unhandled. Subclasses
		// override just the gestures they react to.
		return false;
	}

	/** Called when a pointer is released.
	 * @param	x	the x-coordinate of the pointer.
	 * @param	y	the y-coordinate of the pointer.
	 * @return true if the event was handled.
	 */
	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	/** Called while a pointer is held.
	 * @param	x	the x-coordinate of the pointer.
	 * @param	y	the y-coordinate of the pointer.
	 * @param   lapseSinceLastCall  elapsed time in milliseconds
	 * @return true if the event was handled.
	 */
	public boolean onPointerHeld(int x, int y, long lapseSinceLastCall) {
		return false;
	}

	/** Called on a tap.
	 * @param pressPoint Point with the press point coordinates.
	 * @return true if the event was handled.
	 */
	public boolean onTap(Point pressPoint) {
		return false;
	}

	/** Called on a long press.
	 * @param point Point with the press point coordinates.
	 * @return true if the event was handled.
	 */
	public boolean onLongPress(Point point) {
		return false;
	}

	/** Called on a double tap.
	 * @param point Point with the press point coordinates.
	 * @return true if the event was handled.
	 */
	public boolean onDoubleTap(Point point) {
		return false;
	}

}
