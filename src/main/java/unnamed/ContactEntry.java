/*
 * Holds one contact's data and stores it as a versioned binary record. Setters mark the entry
 * dirty only when a value actually changes, and isDirty also looks at the presence's own flag, so
 * callers can tell when the record needs rewriting. toBytes writes through writeTo in format
 * version 7. readFrom accepts versions up to 7 and returns the record's byte length, so records
 * packed back to back in one array can be read in turn. Usernames are lowercased when set, and
 * group names are kept free of duplicates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ContactEntry {
    public PresenceStatus presence;
    public boolean friend = false;
    public boolean blocked = false;
    
    private String username = "";
    private Vector groups = new Vector(1);
    public String iconKey = "";
    public String displayName = "";
    public int sortOrder = 0;
    private int lastSeen;
    /**
     * Starts true, so a newly built entry counts as changed; readFrom clears it after a successful
     * read.
     */
    private boolean dirty = true;
    public String iconHash = "";
    /** A message from the contact came in since their chat was last shown; not stored. */
    public boolean unread = false;

    public ContactEntry() {
    }

    public final String toString() {
        return new StringBuffer().append("Contact[").append("username=")
                .append(username).append(", presence=").append(
                        presence).append("]").toString();
    }

    /**
     * Reads one record from the start of data; it throws if the version is above 7 or the bytes
     * run out before the fields do.
     */
    public ContactEntry(byte[] data) throws Exception {
        readFrom(data, 0);
    }

    /**
     * Sets both this entry's flag and the presence's; isDirty is true if either is set.
     */
    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (presence != null) {
            presence.dirty = dirty;
        }
    }

    public final boolean isDirty() {
        return dirty || (presence != null && presence.dirty);
    }

    /**
     * Reads from data starting at the given offset, and return the length of the object.
     */
    public final int readFrom(byte[] data, int offset) throws Exception {
        // Stays 0 for versions 1 and 2, whose records carry no length field.
        int length = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(data, offset,
                data.length - offset);
        DataInputStream dis = new DataInputStream(in);

        try {
            // The leading version decides which fields follow: 2 added blocked and friend, 4 added
            // icons and groups, 6 added sortOrder and 7 added presence.
            int version = dis.readInt();
            if (version > 7) {
                throw new IOException();
            }
            username = dis.readUTF();
            displayName = dis.readUTF();
            lastSeen = dis.readInt();
            if (version >= 2) {
                blocked = dis.readBoolean();
                friend = dis.readBoolean();
            } else {
                // Version 1 records carry no flags, so such contacts are treated as friends.
                friend = true;
            }
            if (version == 3) {
                // A version 3 record ends with its length field right after the two flags.
                length = 4 + dis.readInt();
            }
            if (version >= 4) {
                iconKey = dis.readUTF();
                iconHash = dis.readUTF();

                if (version == 5) {
                    // Version 5 stored two extra ints, which are read and dropped so the fields
                    // after them stay aligned.
                    dis.readInt();
                    dis.readInt();
                }
                if (version >= 6) {
                    sortOrder = dis.readInt();
                }
                groups = DataUtils.readStringVector(dis);
                if (version >= 7) {
                    presence = PresenceStatus.read(dis);
                }
                // The final int holds the byte count of everything written before it, and 4 more
                // covers the int itself; for example, a 60-byte body with 60 stored gives 64, the
                // step to the next record's offset.
                length = 4 + dis.readInt();
            }
            // Only a complete read clears dirty; if the read throws, the flag keeps its earlier
            // value.
            dirty = false;
        } finally {
            dis.close();
        }

        return length;
    }

    /**
     * Copies the group names into a new array, so changing the array leaves the entry's groups as
     * they are.
     */
    public final String[] getGroups() {
        String[] strArray = new String[groups.size()];
        groups.copyInto(strArray);
        return strArray;
    }

    public final void setBlocked(boolean blocked) {
        if (this.blocked != blocked) {
            dirty = true;
            this.blocked = blocked;
        }
    }

    public final void setFriend(boolean friend) {
        if (this.friend != friend) {
            this.friend = friend;
            dirty = true;
        }
    }

    public final String getUsername() {
        String result = username;
        // Trims the stored name and replaces an empty result with a visible placeholder.
        if (result != null)
            result = result.trim();
        if (Strings.isEmpty(result)) {
            result = "!* empty username *!";
        }
        return result;
    }

    public final void setSortOrder(int sortOrder) {
        if (this.sortOrder != sortOrder) {
            this.sortOrder = sortOrder;
            dirty = true;
        }
    }

    /**
     * Compares the stored usernames exactly, with case; the result is false whenever the other
     * entry's username is null.
     */
    public final boolean equals(Object thing) {
        ContactEntry other;
        if (thing instanceof ContactEntry) {
            other = (ContactEntry) thing;
            if (other.username != null) {
                return other.username.equals(username);
            }
        }

        return false;
    }

    /**
     * Hashes the trimmed, lowercased username, so entries with identical usernames always get the
     * same hash.
     */
    public final int hashCode() {
        String username = getUsername();
        if (username != null) {
            return username.toLowerCase().hashCode();
        }
        return super.hashCode();
    }

    /**
     * Writes format version 7 in the same field order that a version 7 read uses, and does nothing
     * when either stream is null.
     */
    private void writeTo(DataOutputStream dos, ByteArrayOutputStream bos) throws IOException {
        if (dos != null && bos != null) {
            int startLength = bos.size();
            dos.writeInt(7);
            DataUtils.writeNullableString(dos, username);
            DataUtils.writeNullableString(dos, displayName);
            dos.writeInt(lastSeen);
            dos.writeBoolean(blocked);
            dos.writeBoolean(friend);
            DataUtils.writeNullableString(dos, iconKey);
            DataUtils.writeNullableString(dos, iconHash);
            dos.writeInt(sortOrder);
            DataUtils.writeStringVector(dos, groups);
            
            // Writing fills in a PresenceStatus(-1) when presence is null, so the entry itself changes.
            if (presence == null)
                presence = new PresenceStatus(-1);
            presence.write(dos, bos);
            
            // DataOutputStream writes straight through to bos, so bos.size() already counts this
            // record's bytes; subtracting startLength gives the record's size even when bos held
            // earlier data.
            dos.writeInt(bos.size() - startLength);
            dos.flush();
        }
    }

    /**
     * Returns null instead of throwing when writing fails, after logging the error.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = null; 
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            writeTo(dos, bos);
            return bos.toByteArray();
        } catch (IOException ex) {
            Log.error(ex);
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ex) {
                    Log.error(ex);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                    Log.error(ex);
                }
            }
        }
        return null;
    }

    /**
     * Null, empty and already present group names are ignored and leave dirty unchanged.
     */
    public final void addGroup(String group) {
        if (group != null && group.length() > 0 && !groups.contains(group)) {
            groups.addElement(group);
            dirty = true;
        }
    }

    public final void clearGroups() {
        // Marks dirty only when there was something to clear.
        if (groups.size() > 0) {
            dirty = true;
        }
        groups.removeAllElements();
    }

    public final void setIconKey(String iconKey) {
        if (!Strings.equalsNullSafe(iconKey, this.iconKey)) {
            dirty = true;
            // A null key is stored as an empty string; setDisplayName and setIconHash do the same.
            if (iconKey == null) {
                this.iconKey = "";
            } else {
                this.iconKey = iconKey;
            }
        }
    }

    public final void setDisplayName(String displayName) {
        if (!Strings.equalsNullSafe(displayName, this.displayName)) {
            dirty = true;
            if (displayName == null) {
                this.displayName = "";
            } else {
                this.displayName = displayName;
            }
        }
    }

    public final void setPresence(PresenceStatus presence) {
        // Compares with the current presence: null to null, or an equal status, gives false and
        // any other change gives true.
        if (presence == null) {
            dirty = this.presence != null;
        }else if (this.presence == null) {
            dirty = presence != null;
        } else {
            dirty = !presence.equals(this.presence);
        }
        this.presence = presence;
    }

    public final void setIconHash(String iconHash) {
        if (!Strings.equalsNullSafe(iconHash, this.iconHash)) {
            dirty = true;
            if (iconHash == null) {
                this.iconHash = "";
            } else {
                this.iconHash = iconHash;
            }
        }
    }

    public final void setUsername(String username) {
        if (!Strings.equalsNullSafe(username, this.username)) {
            dirty = true;
            // Usernames are stored lowercase, and a null name ends up as the empty string.
            this.username = username == null ? null : username.toLowerCase();
        }
        if (this.username == null) {
            this.username = "";
        }
    }

    public final String getDisplayName() {
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        // Falls back to the username when no display name is set.
        return username;
    }

    public final boolean isOnline() {
        // True only when a presence is set and its isInvisibleTo flag is true.
        if (presence != null && presence.isInvisibleTo) {
            return true;
        }
        return false;
    }

    public final boolean hasUnread() {
        return unread;
    }
}
