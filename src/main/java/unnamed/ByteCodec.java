package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in: ByteUtils.decodeBytes, its only caller, has no caller, and its shape is that of a
 * decoder for strings the program hides from a reader. This build writes no such decoder:
 * decode writes nothing to the output.
 */
final class ByteCodec {

    private ByteCodec() {
    }

    static void decode(byte[] bytes, ByteArrayOutputStream out) throws IOException {
    }
}
