package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A conversation (chat thread) of the chat database: its id, which is also the thread id of its
 * messages, the account it belongs to, its name and the IDs of the other participants.
 */
public final class ChatThread {
    public long id;
    public int accountId;
    public String name = "";
    private Vector aliases = new Vector(1);

    public ChatThread() {
    }

    /** A conversation with the given participants, named after the first. */
    public ChatThread(String[] participants) {
        for (int i = 0; i < participants.length; i++) {
            aliases.addElement(participants[i]);
        }
        name = participants.length > 0 ? participants[0] : "";
    }

    /** Reads the form toBytes writes. */
    public ChatThread(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        id = in.readLong();
        accountId = in.readInt();
        name = in.readUTF();
        aliases = DataUtils.readStringVector(in);
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeLong(id);
            out.writeInt(accountId);
            DataUtils.writeNullableString(out, name);
            DataUtils.writeStringVector(out, aliases);
        } catch (IOException e) {
            Log.error(e);
        }
        return bytes.toByteArray();
    }

    /** The IDs of the other participants. */
    public final String[] aliases() {
        String[] ids = new String[aliases.size()];
        aliases.copyInto(ids);
        return ids;
    }

    public final int aliasCount() {
        return aliases.size();
    }

    /** A conversation without a name. */
    public final boolean isAnonymous() {
        return Strings.isEmpty(name);
    }
}
