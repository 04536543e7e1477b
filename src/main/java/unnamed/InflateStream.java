/*
 * Decompresses a zlib stream from another InputStream through ZlibStream, using 1024-byte input
 * and output buffers. The first read sets up the buffers and the inflater. Each read then tops up
 * output through fill when fewer than 256 undelivered bytes remain, and copies from outBuffer
 * between readPos and outOffset. fill compacts unread output to the front, refills input when it
 * runs low, and inflates until new output appears or the stream ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflateStream extends InputStream {

    private byte[] oneByte = new byte[1];

    private InputStream source = null;
    private ZlibStream inflater = null;
    private boolean started = false;
    private boolean inputDone = false;
    private boolean streamDone = false;
    private int readPos = 0;
    private static final int BUFFER_SIZE = 1024;

    public InflateStream(InputStream source) {
        this.source = source;
        this.inflater = new ZlibStream();
    }

    public final int read() throws IOException {
        // The one-byte call returns 1 or -1, so a positive count means the byte is returned as
        // 0..255, and -1 passes through as end of stream.
        int value = read(this.oneByte, 0, 1);
        if (value > 0)
            value = this.oneByte[0] & 0xFF;
        return value;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] buffer, int offset, int length)
            throws IOException {
        if (!started) {
            initStream();
        }

        if (inflater.outOffset - this.readPos < 256) {
            fill();
        }

        // -1 is returned only when no decompressed bytes are buffered; otherwise the count can be
        // smaller than length.
        int bytesRead = -1;
        if (this.inflater.outOffset > readPos) {
            bytesRead = Math.min(length, inflater.outOffset - this.readPos);
            System.arraycopy(this.inflater.outBuffer, this.readPos, buffer,
                    offset, bytesRead);
            readPos = (this.readPos + bytesRead);
        }

        return bytesRead;
    }

    private void initStream()
            throws IOException {
        this.inflater.inBuffer = new byte[BUFFER_SIZE];
        this.inflater.inOffset = 0;
        this.inflater.inAvail = this.source.read(this.inflater.inBuffer);

        this.inflater.outBuffer = new byte[BUFFER_SIZE];
        this.inflater.outOffset = 0;
        // outAvail tracks the free room after outOffset, which at the start is the whole buffer.
        this.inflater.outAvail = BUFFER_SIZE;

        int error = this.inflater.inflateInit();
        if (error != ZlibStream.OK) {
            throw new IOException("Error initializing zip stream: "
                    + this.inflater.message);
        }

        this.started = true;
    }

    private void fill()
            throws IOException {
        // Once the end of the compressed stream is reached, nothing is inflated again, so read
        // just drains what is left and then returns -1.
        if (!this.streamDone) {
            int bytesRead = 0;

            if (this.readPos > 0) {
                if (this.inflater.outOffset > this.readPos) {
                    System.arraycopy(this.inflater.outBuffer, this.readPos,
                            this.inflater.outBuffer, 0,
                            this.inflater.outOffset - this.readPos);
                }

                // Example: outOffset 900 and readPos 700 move 200 unread bytes to the start,
                // leaving outOffset 200 and outAvail 824.
                this.inflater.outOffset -= this.readPos;
                this.inflater.outAvail = ((BUFFER_SIZE - this.inflater.outOffset));
                this.readPos = 0;
            }

            int originalOffset = this.inflater.outOffset;
            // The loop repeats until inflate moves outOffset, so a call that only consumes input
            // without producing output does not end fill.
            do {
                // Input is topped up only when fewer than 256 bytes wait. The leftover is first
                // moved to the front so that the read can fill the rest of the buffer.
                if ((!this.inputDone) && (this.inflater.inAvail < 256)) {
                    int leftover = this.inflater.inAvail;
                    if (leftover > 0) {
                        System.arraycopy(this.inflater.inBuffer,
                                this.inflater.inOffset,
                                this.inflater.inBuffer, 0, leftover);
                    }
                    // The leftover now starts at 0, also when the source has ended.
                    this.inflater.inOffset = 0;
                    bytesRead = this.source.read(this.inflater.inBuffer, leftover,
                            BUFFER_SIZE - leftover);
                    if (bytesRead >= 0) {
                        this.inflater.inOffset = 0;
                        this.inflater.inAvail += bytesRead;
                    } else {
                        this.inputDone = true;
                    }
                }
                int result = this.inflater.inflate(0);
                if (result != ZlibStream.OK) {
                    this.streamDone = true;

                    if (result != ZlibStream.STREAM_END) {
                        throw new IOException("Error decompressing: "
                                + this.inflater.message);
                    }

                    result = this.inflater.inflateEnd();
                    if (result != ZlibStream.OK) {
                        throw new IOException("Error decompressing image (end)");
                    }

                    break;
                }
            } while (this.inflater.outOffset == originalOffset);
        }
    }

    public final void close() throws IOException {
        this.source.close();
        this.inflater = null;
    }

}
