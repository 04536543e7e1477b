package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream that exposes its internal buffer and count.
 */

final public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

    public byte[] getBuffer() {
        // Returns the live buffer, not a copy. Only the first getCount() bytes are valid, and the
        // array is replaced when the stream grows.
        return buf;
    }

    public int getCount() {
        return count;
    }


    // ------------------------------------------------
    // constructors
    // ------------------------------------------------

    public ExposedByteArrayOutputStream() {
    }

    /**
     * Creates a new byte array output stream, with a buffer capacity of the specified size, in bytes.
     *
     * @param size -- the initial size.
     */
    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }

}
