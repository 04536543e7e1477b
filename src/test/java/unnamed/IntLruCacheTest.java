/*
 * Checks that IntLruCache evicts the least recently used key once it holds more than its maximum
 * size, and that put, get, remove, containsValue and clear behave like a map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntLruCacheTest {

    @Test
    public void putPastMaxSizeEvictsTheLeastRecentlyUsed() {
        IntLruCache cache = new IntLruCache(2);
        cache.put(5, "five");
        cache.put(3, "three");
        // Reading 5 makes it the most recently used entry, so when 7 pushes the cache past 2
        // entries, 3 is evicted instead of 5.
        assertEquals("five", cache.get(5));
        cache.put(7, "seven");
        assertEquals(2, cache.size());
        assertFalse(cache.containsKey(3));
        assertEquals("five", cache.get(5));
        assertEquals("seven", cache.get(7));
    }

    @Test
    public void putOfAKnownKeyReplacesItsValueAndRemoveDropsIt() {
        IntLruCache cache = new IntLruCache(3);
        cache.put(1, "a");
        cache.put(2, "b");
        // Putting key 1 again replaces its value in place, so the size stays 2.
        cache.put(1, "c");
        assertEquals(2, cache.size());
        assertEquals("c", cache.get(1));
        cache.remove(2);
        assertNull(cache.get(2));
        assertTrue(cache.containsValue("c"));
        cache.clear();
        assertEquals(0, cache.size());
    }
}
