package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A zlib stream over caller-owned buffers: each call takes input from inBuffer at inOffset
 * (inAvail bytes) and writes to outBuffer at outOffset (outAvail bytes free), moving the four
 * counters by what it used. As in zlib, inflateInit/inflate/inflateEnd undo compression and
 * deflateInit/deflate/deflateEnd compress. The work is done by java.util.zip. Results: 0
 * progress, 1 end of stream, -5 no progress possible, -3 bad data (with message set).
 */
public final class ZlibStream {
    static final int OK = 0;
    static final int STREAM_END = 1;
    private static final int DATA_ERROR = -3;
    private static final int BUF_ERROR = -5;
    static final int FINISH = 4;

    public byte[] inBuffer;
    public int inOffset;
    public int inAvail;
    public byte[] outBuffer;
    public int outOffset;
    public int outAvail;
    public String message;

    private Inflater decompressor;
    private Deflater compressor;

    public final int inflateInit() {
        decompressor = new Inflater();
        return OK;
    }

    /** The flush mode is not needed to decompress. */
    public final int inflate(int flush) {
        decompressor.setInput(inBuffer, inOffset, Math.max(inAvail, 0));
        int written;
        try {
            written = decompressor.inflate(outBuffer, outOffset, outAvail);
        } catch (DataFormatException e) {
            message = e.getMessage();
            return DATA_ERROR;
        }
        int used = Math.max(inAvail, 0) - decompressor.getRemaining();
        return advance(used, written, decompressor.finished());
    }

    public final int inflateEnd() {
        decompressor.end();
        return OK;
    }

    /** A level of -1 is the default compression. */
    public final int deflateInit(int level) {
        compressor = new Deflater(level);
        return OK;
    }

    /** Flush 4 marks all input as handed over, so that the stream can end. */
    public final int deflate(int flush) {
        long before = compressor.getBytesRead();
        compressor.setInput(inBuffer, inOffset, inAvail);
        if (flush == FINISH) {
            compressor.finish();
        }
        int written = compressor.deflate(outBuffer, outOffset, outAvail);
        return advance((int) (compressor.getBytesRead() - before), written, compressor.finished());
    }

    public final int deflateEnd() {
        compressor.end();
        return OK;
    }

    private int advance(int used, int written, boolean finished) {
        inOffset += used;
        inAvail -= used;
        outOffset += written;
        outAvail -= written;
        if (finished) {
            return STREAM_END;
        }
        return used == 0 && written == 0 ? BUF_ERROR : OK;
    }
}
