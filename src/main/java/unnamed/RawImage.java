/*
 * Holds an image as a width-by-height array of ARGB ints stored row by row. It converts to and
 * from lcdui Images, builds scaled copies and reads and writes a binary stream form. write always
 * emits version 2: an int tag, a length, then the zlib-compressed width, height and pixels. read
 * accepts version 2 and also version 1, which stores the same fields uncompressed. Both read paths
 * finish in readUncompressed. ZlibStream is driven by hand with a 512-byte output window that is
 * copied into a growing buffer after each step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class RawImage {

  public int width, height;
  private int[] pixels;

  /**
   * Allocates width*height ints, so a large size can throw OutOfMemoryError.
   */
  private RawImage(int width, int height)
      throws OutOfMemoryError {

    this.width = width;
    this.height = height;
    this.pixels = new int[width * height];
  }

  public static final RawImage read(DataInputStream in)
      throws IOException, OutOfMemoryError {

    // The leading int selects the format, and any value other than 1 or 2 throws an IOException.
    int version = in.readInt();

    RawImage image = null;

    switch (version) {
      case 1:
        image = readUncompressed(in);
        break;

      case 2: {
        // Version 2 stores the compressed length, and exactly that many bytes follow.
        int inLength = in.readInt();
        byte[] inBuffer = new byte[inLength];

        in.readFully(inBuffer);

        ZlibStream stream = new ZlibStream();
        stream.inBuffer = inBuffer;
        stream.inOffset = 0;
        stream.inAvail = inLength;
        byte[] buffer = new byte[512];
        stream.outBuffer = buffer;
        stream.outAvail = buffer.length;

        int error = stream.inflateInit();
        if (error != ZlibStream.OK) {
          throw new IOException("Error decompressing image (init)");
        }

        ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream(2048);

        // Each inflate call fills at most the 512-byte window. While the status is OK, the window
        // is copied out and reset. The loop stops on STREAM_END or on any other code.
        while (error == ZlibStream.OK) {
          error = stream.inflate(0);
          if (error == ZlibStream.STREAM_END || error == ZlibStream.OK) {
            if (stream.outOffset > 0)
              out.write(stream.outBuffer, 0, stream.outOffset);
            stream.outAvail = buffer.length;
            stream.outOffset = 0;
          }
        }
        if (error != ZlibStream.STREAM_END)
          throw new IOException(
              "Error decompressing image (buffer)");

        error = stream.inflateEnd();

        if (error != ZlibStream.OK)
          throw new IOException("Error decompressing image (end)");

        if (stream.outOffset > 0)
          out.write(stream.outBuffer, 0, stream.outOffset);
        out.close();

        // readUncompressed stops after the width, height and width*height pixels, so any bytes
        // after them in data are never read.
        byte[] data = out.getBuffer();
        BytesInputStream bytesIn = new BytesInputStream(data);
        DataInputStream inFifo = new DataInputStream(bytesIn);

        image = readUncompressed(inFifo);

        inFifo.close();
        break;
      }

      default:
        throw new IOException();
    }

    return image;
  }

  private static RawImage readUncompressed(DataInputStream in)
      throws IOException, OutOfMemoryError {

    // For a 2x3 image, 6 pixel ints are read after the two size ints.
    int w = in.readInt();
    int h = in.readInt();
    int len = w * h;

    RawImage image = new RawImage(w, h);
    for (int i = 0; i < len; i++) {

      image.pixels[i] = in.readInt();
    }

    return image;
  }

  public final void write(DataOutputStream out)
      throws IOException {

    // This tag matches case 2 of read.
    out.writeInt(2); // compression version

    // The pixels are first written to memory in the uncompressed layout, so the whole block can be
    // compressed at once.
    ExposedByteArrayOutputStream temp = new ExposedByteArrayOutputStream(2048);
    DataOutputStream dataOut = new DataOutputStream(temp);

    dataOut.writeInt(this.width);
    dataOut.writeInt(this.height);
    int len = this.width * this.height;

    for (int i = 0; i < len; i++) {
      dataOut.writeInt(this.pixels[i]);
    }
    dataOut.close();

    ZlibStream deflater = new ZlibStream();
    deflater.inBuffer = temp.getBuffer();
    deflater.inOffset = 0;
    deflater.inAvail = temp.getCount();
    deflater.outBuffer = new byte[512];
    deflater.outAvail = 512;
    deflater.outOffset = 0;

    ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream(512);

    // -1 asks zlib for its default compression level.
    int error = deflater.deflateInit(-1);
    int flush = 0;

    if (error != ZlibStream.OK) {
      throw new IOException("Error compressing image (init)");
    }

    while (error == ZlibStream.OK) {
      // flush stays 0 while input remains. Once all input is consumed it switches to FINISH, so
      // the deflater writes the tail and returns STREAM_END.
      if (deflater.inAvail == 0) {
        flush = ZlibStream.FINISH;
      }
      error = deflater.deflate(flush);
      if (error == ZlibStream.STREAM_END || error == ZlibStream.OK) {
        if (deflater.outOffset > 0) {
          buffer.write(deflater.outBuffer, 0, deflater.outOffset);
        }
        deflater.outOffset = 0;
        deflater.outAvail = deflater.outBuffer.length;
      }
    }

    if (error != ZlibStream.STREAM_END) {
      throw new IOException("Error compressing image (data)");
    }

    error = deflater.deflateEnd();

    if (error != ZlibStream.OK) {
      throw new IOException("Error compressing image (end)");
    }

    if (deflater.outOffset > 0) {
      buffer.write(deflater.outBuffer, 0, deflater.outOffset);
    }

    buffer.close();
    // The length prefix lets read allocate and readFully exactly the compressed bytes.
    out.writeInt(buffer.getCount());

    out.write(buffer.getBuffer(), 0, buffer.getCount());
  }

  public static final RawImage create(int w, int h)
      throws OutOfMemoryError, IllegalArgumentException {

    // Both sides must be positive, so create(0, 5) throws.
    if ((w <= 0) || (h <= 0))
      throw new IllegalArgumentException("Bad RawImage size.");
    return new RawImage(w, h);
  }

  public static final RawImage fromImage(Image source)
      throws OutOfMemoryError {

    int h;
    int w;
    if (source != null) {
      h = source.getHeight();
      w = source.getWidth();

      try {
        RawImage image = new RawImage(w, h);
        // The scan length is w, so row y starts at index y*w, the same layout the other methods
        // use.
        source.getRGB(image.pixels, 0, w, 0, 0, w, h);
        return image;
      } catch (Error e) {
        // on errors null is returned
      }

    }
    return null;
  }

  public static final RawImage scale(RawImage original, int nw, int nh, boolean keepAspectRatio)
      throws OutOfMemoryError, IllegalArgumentException {

    int h = original.height;
    int w = original.width;
    if (keepAspectRatio) {
      // Keeps the side with the larger shrink ratio and scales the other by integer percent math.
      // Fitting 200x100 into 50x50: 200 > 400 is false, so nh = 100*100/200*50/100 = 25, giving
      // 50x25.
      if (h * 100 / nh > w * 100 / nw) {
        nw = w * 100 / h * nh / 100;
      } else {
        nh = h * 100 / w * nw / 100;
      }
    }

    RawImage scaled = create(nw, nh);
    int[] source = original.pixels;

    int[] sink = scaled.pixels;
    for (int y = 0; y < nh; y++) {
      // Nearest-neighbour sampling at pixel centres, h*(2y+1)/(2nh). With h=100 and nh=25, row 0
      // reads source row 2.
      int sourceY = h * (y + y + 1) / (nh + nh);
      int sourceIdx = sourceY * w;
      int sinkIdx = y * nw;
      for (int x = 0; x < nw; x++) {
        sink[sinkIdx + x] = source[sourceIdx + w * (x + x + 1) / (nw + nw)];
      }
    }

    return scaled;
  }

  public final Image toImage() {
    // Passing true keeps each pixel's alpha byte.
    return Image.createRGBImage(this.pixels, this.width, this.height, true);
  }
}
