package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The pictures of the buddies and of the user, in one record store: each record holds an ID, the
 * hash the server gave the picture, and the picture scaled to the app's icon size as a RawImage.
 * The user's own picture is kept under the empty ID.
 */
public final class BuddyIconStore {
    private static final String OWN = "";

    private final String name;
    private final int width;
    private final int height;
    /** ID to {Integer record id, hash}; null until the store is read. */
    private Hashtable records;
    /** ID to the picture read from its record, until the record changes. */
    private final Hashtable images = new Hashtable();

    /** The app argument is the app that owns the pictures. */
    public BuddyIconStore(Object app, String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** The hash of the picture stored for this ID, or null. */
    public final synchronized String getIconHash(String id) {
        Object[] record = (Object[]) index().get(id.toLowerCase());
        return record == null ? null : (String) record[1];
    }

    /** The hash of the user's own picture, or null. */
    public final String getHash() {
        return getIconHash(OWN);
    }

    /** The picture stored for this ID, scaled to fit width x height, or null when none is stored. */
    public final synchronized Image getIcon(String id, int width, int height) {
        id = id.toLowerCase();
        Image image = (Image) images.get(id);
        Object[] record = (Object[]) index().get(id);
        if (image == null && record != null) {
            RecordStoreHandle store = null;
            try {
                store = RecordStoreHandle.open(name, true);
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(((Integer) record[0]).intValue())));
                in.readUTF();
                in.readUTF();
                image = RawImage.scale(RawImage.read(in), width, height, true).toImage();
                images.put(id, image);
            } catch (Exception e) {
                Log.error("BuddyIcon: cannot read the picture of " + id, e);
            } finally {
                RecordStoreHandle.closeQuietly(store);
            }
        }
        return image;
    }

    /** Stores a buddy's picture, read from the stream, under its ID and hash. */
    public final void saveIcon(String id, DataInputStream in, String hash)
            throws IOException, StorageFullException {
        write(id.toLowerCase(), Image.createImage(in), hash);
    }

    /** Stores the user's own picture. */
    public final void save(DataInputStream in, String hash) throws IOException, StorageFullException {
        write(OWN, Image.createImage(in), hash);
    }

    /** Deletes the user's own picture. */
    public final void clear() {
        remove(OWN);
    }

    /** Deletes the picture stored for this ID. */
    public final synchronized void remove(String id) {
        Object[] record = (Object[]) index().remove(id.toLowerCase());
        images.remove(id.toLowerCase());
        if (record != null) {
            RecordStoreHandle store = null;
            try {
                store = RecordStoreHandle.open(name, true);
                store.deleteRecord(((Integer) record[0]).intValue());
            } catch (Exception e) {
                Log.error("BuddyIcon: cannot delete the picture of " + id, e);
            } finally {
                RecordStoreHandle.closeQuietly(store);
            }
        }
    }

    /** Lets go of the index; the next use reads the store again. */
    public final synchronized void release() {
        records = null;
        images.clear();
    }

    private synchronized void write(String id, Image image, String hash)
            throws IOException, StorageFullException {
        RawImage raw = RawImage.scale(RawImage.fromImage(image), width, height, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(id);
        DataUtils.writeNullableString(out, hash);
        raw.write(out);
        byte[] data = bytes.toByteArray();
        images.remove(id);
        Object[] record = (Object[]) index().get(id);
        RecordStoreHandle store = null;
        try {
            store = RecordStoreHandle.open(name, true);
            if (record == null) {
                record = new Object[] {new Integer(store.addRecord(data, 0, data.length)), hash};
                records.put(id, record);
            } else {
                store.setRecord(((Integer) record[0]).intValue(), data, 0, data.length);
                record[1] = hash;
            }
        } catch (RecordStoreFullException e) {
            throw new StorageFullException();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            RecordStoreHandle.closeQuietly(store);
        }
    }

    /** Reads the IDs and hashes of the store once. */
    private Hashtable index() {
        if (records == null) {
            records = new Hashtable();
            RecordStoreHandle store = null;
            try {
                store = RecordStoreHandle.open(name, true);
                RecordEnumeration e = store.enumerate(null, null, false);
                while (e.hasNextElement()) {
                    int recordId = e.nextRecordId();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                    records.put(in.readUTF(), new Object[] {new Integer(recordId), in.readUTF()});
                }
                e.destroy();
            } catch (Exception e) {
                Log.error("BuddyIcon: cannot read " + name, e);
            } finally {
                RecordStoreHandle.closeQuietly(store);
            }
        }
        return records;
    }
}
