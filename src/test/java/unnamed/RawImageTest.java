/*
 * Checks that a RawImage built from an RGB image writes bytes whose leading int is 2. It also
 * checks that those bytes read back to the same size and pixels, including through a stream that
 * returns at most 64 bytes per read call. The emulator is started first so that Image can be
 * created.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RawImageTest {

    @Test
    public void compressedFormSurvivesWriteAndRead() throws Exception {
        assertNotNull(Emulator.start());
        int[] pixels = new int[40 * 30];
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel is a multiple of 7919 over an opaque alpha, e.g. i = 1 gives 0xff001eef,
            // so neighbouring pixels differ. The largest, 1199 × 7919 = 9494881, stays under 2^24,
            // so the product never reaches the alpha byte.
            pixels[i] = 0xff000000 | (i * 7919);
        }
        RawImage image = RawImage.fromImage(Image.createRGBImage(pixels, 40, 30, true));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.write(new DataOutputStream(bytes));
        byte[] written = bytes.toByteArray();
        // The header is read from a separate stream over the same bytes, so the RawImage.read
        // below starts from the first byte.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(written)).readInt());

        RawImage back = RawImage.read(new DataInputStream(new ByteArrayInputStream(written)));
        assertEquals(40, back.width);
        assertEquals(30, back.height);
        int[] read = new int[pixels.length];
        back.toImage().getRGB(read, 0, 40, 0, 0, 40, 30);
        assertArrayEquals(pixels, read);

        // a stream that gives fewer bytes than asked at each read, as a network or file one may
        back = RawImage.read(new DataInputStream(new ByteArrayInputStream(written) {
            // Caps every bulk read at 64 bytes, so the image reads back whole only if the reader
            // keeps reading until it has every byte it needs.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 64));
            }
        }));
        back.toImage().getRGB(read, 0, 40, 0, 0, 40, 30);
        assertArrayEquals(pixels, read);
    }
}
