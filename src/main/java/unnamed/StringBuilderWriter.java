/*
 * A Writer that gathers everything written into an in-memory StringBuffer, returned by toString.
 * flush and close do nothing, so writing and reading still work after close.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

public final class StringBuilderWriter extends Writer {
    private final StringBuffer buffer = new StringBuffer();

    public void write(char[] cbuf, int off, int len) throws IOException {
        buffer.append(cbuf, off, len);
    }

    public void write(String str) throws IOException {
        buffer.append(str);
    }

    public void write(String str, int off, int len) throws IOException {
        // A range beyond str makes substring throw StringIndexOutOfBoundsException.
        buffer.append(str.substring(off, off + len));
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }

    public String toString() {
        return buffer.toString();
    }
}
