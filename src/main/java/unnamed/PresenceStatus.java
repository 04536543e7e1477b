package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Presence state fot the contact.
 */
public final class PresenceStatus {

    /**
     * Current presence of the contact, if known.
     */
    public int presenceStatus;

    /**
     * Current custom presence message of the contact, if any.
     */
    public String customMessage;

    /**
     * Indicates whether the contact has said that he is not disturbed by the messages.
     */
    public boolean doNotDisturb;

    /**
     * Current device type used by this contact.
     */
    public int deviceType;

    /**
     * Whether or not the buddy is currently typing into the instance window.
     */
    public boolean isTyping;

    /**
     * Whether or not this user is invisible to the selected user.
     */
    public boolean isInvisibleTo;

    /**
     * Has the PresenceStatus been modified in memory but not saved on the persistence.
     */
    public boolean dirty = true;

    public PresenceStatus(int presenceStatus) {
        // New statuses start dirty, which marks them as not yet saved.
        this(presenceStatus, null, false, 0);
    }

    public PresenceStatus(int presenceStatus, String customMessage, boolean doNotDisturb, int deviceType) {
        this.presenceStatus = presenceStatus;
        this.customMessage = customMessage;
        this.doNotDisturb = doNotDisturb;
        this.deviceType = deviceType;
        this.isTyping = false;
    }

    public PresenceStatus(PresenceStatus status) {
        // The dirty flag is not copied, so the copy starts dirty.
        this.presenceStatus = status.presenceStatus;
        this.customMessage = status.customMessage;
        this.doNotDisturb = status.doNotDisturb;
        this.deviceType = status.deviceType;
        this.isTyping = status.isTyping;
        this.isInvisibleTo = status.isInvisibleTo;
    }

    /**
     * Sets the Custom Presence Message.
     *
     * @param customMessage -  the new custom presence message for this presence status.
     */
    public final void setCustomMessage(String customMessage) {
        // The setters mark the status dirty only on a real change. Nothing here clears the flag;
        // only read() gives a clean status.
        if (customMessageChanged(customMessage)) {
            this.dirty = true;
        }
        this.customMessage = customMessage;
    }

    /**
     * Returns true if the Custom Presence Message for this PresenceStatus object is changed.
     *
     * @param val - the new custom presence message.
     * @return true if the customMessage has changed.
     */
    private boolean customMessageChanged(String val) {
        // Two messages that are both empty per Strings.isEmpty count as unchanged, even if one
        // is null and the other is not.
        if (Strings.isEmpty(val) && Strings.isEmpty(this.customMessage))
            return false;
        if (Strings.equalsNullSafe(this.customMessage, val))
            return false;
        return true;
    }

    /**
     * Sets the Device type for this status.
     *
     * @param deviceType - the new device type to be set for this presence status.
     */
    public final void setDeviceType(int deviceType) {
        if (this.deviceType != deviceType)
            dirty = true;
        this.deviceType = deviceType;
    }

    /**
     * Sets the Do Not Disturb value for this status.
     *
     * @param doNotDisturb - the new Do Not Diturb value to be set for this presence status.
     */
    public final void setDoNotDisturb(boolean doNotDisturb) {
        if (this.doNotDisturb != doNotDisturb)
            dirty = true;
        this.doNotDisturb = doNotDisturb;
    }

    /**
     * Sets the presence status for this presence status.
     *
     * @param presenceStatus - the new user's presence value to be set for this presence status.
     */
    public final void setPresenceStatus(int presenceStatus) {
        if (this.presenceStatus != presenceStatus)
            dirty = true;
        this.presenceStatus = presenceStatus;
    }

    /**
     * Sets the invisibleTo value for this presence status.
     *
     * @param invisibleTo - the new value to be set for this presence status.
     */
    public final void setInvisibleTo(boolean invisibleTo) {
        if (this.isInvisibleTo != invisibleTo)
            dirty = true;
        this.isInvisibleTo = invisibleTo;
    }

    /**
     * Returns a String with the values of the field of this object.
     *
     * @return a String with the values of the field of this object.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("PresenceStatus[");
        buf.append("presenceStatus: ").append(this.presenceStatus);
        buf.append(", customPresenceStatusMessage: ").append(this.customMessage);
        buf.append(", doNotDisturb: ").append(this.doNotDisturb);
        buf.append(", deviceType: ").append(this.deviceType);
        buf.append(", isTyping: ").append(this.isTyping);
        buf.append(", isInvisibleTo: ").append(this.isInvisibleTo);
        buf.append("]");
        return buf.toString();
    }


    /**
     * Compare the specified object with this PresenceStatus object.
     *
     * @param obj - object to compare this PresenceStatus against.
     * @return true if the specified object is the same as this object <p> false otherwise.
     */
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof PresenceStatus) {
            PresenceStatus status = (PresenceStatus) obj;
            // Compares every field except dirty. The messages are compared through
            // customMessageChanged, so null and empty messages are equal.
            if (this.presenceStatus == status.presenceStatus &&
                    this.doNotDisturb == status.doNotDisturb &&
                    this.isInvisibleTo == status.isInvisibleTo &&
                    this.isTyping == status.isTyping &&
                    this.deviceType == status.deviceType &&
                    !customMessageChanged(status.customMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes this object's state into the provided data output stream.
     *
     * @param out - the stream to write the state of this object into.
     */
    public final void write(DataOutputStream out, ByteArrayOutputStream buffer) {
        try {
            writeFields(out, buffer);
        } catch (IOException e) {
            Log.error(e);
        }
    }

    /**
     * Writes the fields of this object into the specified Data OutputStream.
     *
     * @param out - the DataOutputStream to write the fields into.
     */
    private void writeFields(DataOutputStream out, ByteArrayOutputStream baos) throws IOException {
        // Writes nothing when either stream is null. The buffer is only checked, never written.
        if (out == null || baos == null)
            return;
        // Format version 1 comes first, and read rejects anything higher. isTyping is not stored,
        // so a restored status always has it false.
        out.writeInt(1);
        out.writeInt(presenceStatus);
        DataUtils.writeNullableString(out, customMessage);
        out.writeBoolean(doNotDisturb);
        out.writeInt(deviceType);
        out.writeBoolean(isInvisibleTo);
    }

    /**
     * Returns an instance of this class from the restored state of
     * the previously saved one.
     *
     * @param in - input stream to read from
     */
    public static final PresenceStatus read(DataInputStream in) {
        try {
            // The presence value -1 is overwritten below. Versions above 1 end in null, and a
            // restored status is clean, with dirty set to false.
            PresenceStatus status = new PresenceStatus(-1);
            int version = in.readInt();
            if (version > 1)
                throw new IOException();
            status.presenceStatus = in.readInt();
            status.customMessage = in.readUTF();
            status.doNotDisturb = in.readBoolean();
            status.deviceType = in.readInt();
            status.isInvisibleTo = in.readBoolean();
            status.dirty = false;
            return status;
        } catch (IOException e) {
            Log.error(e);
            return null;
        }
    }
}
