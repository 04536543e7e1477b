/*
 * Reads the given byte array as an InputStream, exactly as ByteArrayInputStream does.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class BytesInputStream extends ByteArrayInputStream {
    public BytesInputStream(byte[] source) {
        super(source);
    }
}
