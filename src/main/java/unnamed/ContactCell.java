package unnamed;

/**
 * A page showing a contact icon, a presence image, a name and a status line.
 */
public final class ContactCell
	extends ContactPage
{
    //---- Fields -------------------------------------------------------------
    /**
     * presence image
     */
    public ImageWidget presenceIcon = null;

    private Label nameField = null;

    private Label statusField = null;

    /**
     * contact icon
     */
    public ImageWidget icon = null;

	//---- Constructor(s) -----------------------------------------------------
	/**
	 * Constructor for our contacts page
	 *
	 * @param kind
	 * 		the kind of cell, by which the table reuses it
	 *
	 * @param listener
	 * 		the listener to which responses are made
	 */
	public ContactCell(String kind, ResultListener listener )
	{
		super( kind );

		// The children are added to the inner text view, not to the page itself.
		BasePage container =
			this.textView;

		icon =
			new ImageWidget();

		presenceIcon =
			new ImageWidget();

		this.nameField =
			new Label();

		this.nameField.setColor(
			0x000000
		);

		this.nameField.setTextStyle(
			1
		);

		this.statusField =
			new Label();

		this.statusField.setTextStyle(
			0
		);
		this.statusField.setColor( 0xaaaaaa );

		//
		// Add all the children.
		//
		container.addChild( this.icon );
		container.addChild( this.presenceIcon );
		container.addChild( this.nameField );
		container.addChild( this.statusField );

		this.setBorderStyle(
			3
		);

	}	//	end of ContactCell()

	//---- Layset/Painting ----------------------------------------------------
	/**
	 * Layout this page.
	 */
	public final void layout()
	{
		super.layout();

		Label inner =
			this.textView;

		//
		// Inner edge given by the Label's bounds
		//
		final Rect bounds =
			inner.getBounds();

		// The 42-pixel icon at x=10 ends at 52, so the text column starts at 54, leaving a 2-pixel
		// gap.
		this.icon.setBounds( 10, 4, 42, 42 );

		// Width is the text view width minus 54 minus this offset. For example, 240 gives 176.
		int offsetX = 10;

		//
		// Text area, taking space to the right of the friend
		// icon into account.
		//
		int width =
			bounds.size.width - 54 - offsetX;

		// Two rows plus one pixel, centered vertically. For example, height 50 with rows of 16 and
		// 12 gives a block of 29 and a top of 10.
		int height =
			TextMetrics.rowHeight
			+ TextMetrics.subRowHeight + 1;

		int top =
			((bounds.size.height - height) / 2);


        // The bounds are updated first so the offset uses the current image height. A row of 16
        // with a 12-pixel image gives 2.
        this.presenceIcon.updateBounds();
        int offsetY = (TextMetrics.rowHeight - this.presenceIcon.getHeight()) / 2;
		//
		// Presence image, vertically centered on the name line.
		//
		this.presenceIcon.setPosition(
			54 , top+  offsetY
		 );

		// The text starts 4 pixels right of the presence image and is narrowed by the image width.
		this.nameField.setBounds(
			54 + this.presenceIcon.getWidth() + 4, //Account for the presence icon
			top,
			width - this.presenceIcon.getWidth(),//account for the presence icon
			TextMetrics.rowHeight + 2
		);

		// The name field is 2 pixels taller than its row, so it overlaps the status line by 1
		// pixel.
		top += TextMetrics.rowHeight + 1;

		this.statusField.setBounds(
			54 + this.presenceIcon.getWidth() + 4, //Account for the presence icon
			top,
			width - this.presenceIcon.getWidth(),//account for the presence icon
			TextMetrics.subRowHeight + 2
		);
    }

    /**
     * Set the primary text
     */
    public final void setText( String text )
    {
        this.nameField.setText( text );

    }   //  end of setText()

    /**
     * Set the secondary text
     */
    public final void setStatus( String text )
    {
        this.statusField.setText( text );

    }   //  end of setStatus()

    public final void setIcon(Icon icon)
    {
    	this.icon.image = icon;
    }

    public final void setPresenceIcon( int index )
    {
    	this.presenceIcon.setImageIndex(index);
    }
}
