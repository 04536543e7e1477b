package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page for displaying an overlay on the display manager's widget layer.
 */
public final class MemoryOverlayPage
	extends BasePage
{
	//---- Constants ----------------------------------------------------------
	/**
	 * If true, show a memory status widget on the overlay page
	 */
	private static boolean showMemory = false;

	//---- Fields -------------------------------------------------------------
	/**
	 * Index of this page.
	 */
	public int index = 0;

	/**
	 * Any child component placed on this page.
	 */
	private BasePage child = null;

	//---- Constructor(s) -----------------------------------------------------
	/**
	 * Constructor.
	 */
	public MemoryOverlayPage()
	{
		// The page is enabled as soon as it is built and acts as its own owner.
		super.setEnabled(true);

		//
		// This page is its own owner.
		//
		super.owner = this;
	}

	//--- Events - Native methods ----------------------------------------------
	/**
	 * Disables and detaches the page, then registers it
	 * with the display manager again.
	 */
	public final void dismiss()
	{
		// The page is disabled and detached first, and only then registered with the display
		// manager again, so it is never registered while still enabled and attached.
		setEnabled(false);

		removeFromParent();

		DisplayManager.getInstance().register(this);

	}	//	end of dismiss()

	/**
	 * Forwards a message event to the child found under its position.
	 */
	public final void onMessage(Event e)
	{
		if( e == null )
			return;

		// Only events of kind 0 are forwarded. Every other kind is dropped without effect.
		if( e.kind != 0)
			return;


		PointerAction action = null;

		Vector items = e.items;

		if( items == null || items.size() <= 0 )
			return;

		// Only the first item is used. Its position alone chooses the child that receives the
		// event.
		action = (PointerAction) items.elementAt(0);

		Point pt = action.getPosition(null);

		BasePage child = findItem(pt, e);

		// When no child lies under the point, the event is dropped. Otherwise a new pointer action is
		// built with the position translated into the child's coordinates and this page as the
		// sender.
		if(child != null )
		{
			//
			// Translate coordinates
			//
			Point childPosition = resolvePosition(pt, child);

			//
			// Build a child pointer action.
			//
			action = new PointerAction(
				action.source,
				child,
				this,
				action.type,
				childPosition.x,
				childPosition.y,
				action.extra
			);


			//
			// Dispatch to the child.
			//
			child.handleEvent( new Event(e.kind, e.status, e.timestamp, action));
		}


	}	//	end of onMessage()

	//---- Members ------------------------------------------------------------
	/**
	 * Get a reference to the singleton.
	 *
	 * @return
	 * 		reference to the singleton for the widgets.
	 */
	public final KeyHandler getManager()
	{
		return DisplayManager.getInstance();

	}	//	end of getManager()

	//---- Painting -----------------------------------------------------------
	/**
	 * Shows a small area indicating how much memory is currently in use.
	 *
	 * @param g
	 *			The graphics context.
	 *
	 * @param clip
	 *			The clipping rectangle.
	 */
	public final void paintMemory( Graphics g, Rect clip )
	{
		String memory = null;

		// The readout is drawn only while the static showMemory flag is true, and the flag starts
		// false.
		if( MemoryOverlayPage.showMemory )
		{
			Rect bounds = getBounds();

			g.setColor( 0xffffff );

			memory = new StringBuffer()
				.append( Runtime.getRuntime().freeMemory() )
				.append( "/" )
				.append( Runtime.getRuntime().totalMemory() )
				.toString();


			int memoryWidth = TextMetrics.stringWidth( memory, 1 );

			// For example, with text 40 wide the box starts at bounds width minus 44 and is 44
			// wide, so it ends at the right edge. The text at width minus 42 leaves 2 pixels of
			// padding on every side.
			g.fillRoundRect(
				bounds.size.width - 4 - memoryWidth,
				0,
				memoryWidth + 4,
				TextMetrics.getLineHeight( 1 ) + 4,
				6,
				6
			);

			TextMetrics.drawText(
				memory,
				1,
				g,
				bounds.size.width - 2 - memoryWidth,
				2
			);
		}

	}	//	end of paintMemory()

	//---- Child Management ---------------------------------------------------
	/**
	 * Determines if a visible child has been added to this object.
	 *
	 * @return
	 * 		true if there is a child, else false.
	 */
	public final boolean hasChild()
	{
		// A hidden child counts as no child, so layoutChild leaves it alone.
		if( child == null || child.hidden )
			return false;
		else
			return true;

	}	//	end of hasChild()

	/**
	 * Lays out (resizes) the current child if any.
	 */
	public final void layoutChild()
	{
		if( hasChild() )
			child.layoutChild( getBounds() );

	}	//	end of layoutChild()

}	//	end of class MemoryOverlayPage
