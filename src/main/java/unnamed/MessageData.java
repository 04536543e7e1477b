package unnamed;

/**
 * Basic data about a message.
 */
public class MessageData {
	public int kind = 0;
	
    public boolean isRead = false;
    public boolean isDraft = false;
    public long dateMillis = 0;

    public String subject = null;    
    public boolean isFlagged = false;

    public String address = null;

    // Sets the address only when none is set yet
    public final void setAddressIfUnset(String address_) {
        // An address already present is kept; address_ is used only when none is set yet.
        if (Strings.isEmpty(address))
            address = address_;
    }

}
