/*
 * Decodes a byte array with ByteCodec into a string. If decoding throws an IOException, it is
 * logged and the bytes written before the failure are returned.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteUtils {

  static {
    new Byte((byte)0);
  }

  private ByteUtils() {

  }

  public static final String decodeBytes(byte[] bytes) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {
      ByteCodec.decode(bytes, stream);
    }
    catch (IOException err) {
      Log.error(err);
    }

    // ByteArrayOutputStream.toString() turns the bytes into text with the platform's default
    // charset.
    return stream.toString();
  }
}
