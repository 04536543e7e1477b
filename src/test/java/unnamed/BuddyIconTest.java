/*
 * Tests BuddyIconStore: buddy pictures and the user's own picture are saved with their hashes.
 * Buddy ids match regardless of case, so a later save for amy replaces Amy's. clear drops the own
 * picture but keeps the buddies' pictures.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuddyIconTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    private static DataInputStream png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void picturesAreStoredWithTheirHashes() throws Exception {
        BuddyIconStore icons = new BuddyIconStore(null, "test_icons", 32, 32);
        icons.saveIcon("Amy", png(64, 48), "1:abc");
        icons.save(png(20, 20), "2:own");
        // Same buddy as Amy above: the hash 1:def replaces 1:abc, as the AMY lookup shows.
        icons.saveIcon("amy", png(10, 10), "1:def");
        // The reads below come after release, so they show what the store kept.
        icons.release();

        assertEquals("1:def", icons.getIconHash("AMY"));
        assertEquals("2:own", icons.getHash());
        assertNull(icons.getIconHash("bob"));
        icons.clear();
        icons.release();
        assertNull(icons.getHash());
        assertEquals("1:def", icons.getIconHash("amy"));
    }
}
