package unnamed;

import java.util.Vector;

/**
 * A buddy group: its name as the server gives it, the display name it is kept under, the
 * usernames of its members, and the list keys of the members shown, in the order the contact
 * list sorted them.
 */
public final class ContactGroup {
    public String name;
    public String displayName;
    /** Changed since it was last saved. */
    public boolean dirty;
    /** GroupDatabase's mark for a group not put since markAllStale. */
    public boolean stale;

    private final Vector names = new Vector();
    private Vector keys = new Vector();

    public ContactGroup() {
    }

    /** Every caller passes 0 as the type. */
    public ContactGroup(String displayName, String name, byte type, boolean dirty) {
        this.displayName = displayName;
        this.name = name;
        this.dirty = dirty;
    }

    public final void setName(String name) {
        if (!Strings.equalsNullSafe(name, this.name)) {
            this.name = name;
            dirty = true;
        }
    }

    public final void setDisplayName(String displayName) {
        if (!Strings.equalsNullSafe(displayName, this.displayName)) {
            this.displayName = displayName;
            dirty = true;
        }
    }

    /** Adds a member by username once; the display name is the contact's own. */
    public final synchronized void addEntry(String username, String displayName) {
        if (!names.contains(username)) {
            names.addElement(username);
        }
    }

    public final synchronized void removeEntry(String username) {
        names.removeElement(username);
    }

    public final synchronized void clear() {
        names.removeAllElements();
        keys = new Vector();
    }

    /** The members' usernames. */
    public final synchronized Vector getNames() {
        return names;
    }

    /** The list keys (Integer) of the members shown, in display order. */
    public final synchronized Vector getKeys() {
        return keys;
    }

    final synchronized void setKeys(Vector keys) {
        this.keys = keys;
    }
}
