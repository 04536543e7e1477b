/*
 * Reads strings by numeric ID: IDs with no text, such as 1000 and -1, give "" rather than null.
 * getAppName gives "Messenger" for app ID 42 and string 5 for 10001.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocalStringsTest {

    @Test
    public void readsTheShippedTableAboveOneThousandAndCommonStringsBelow() {
        assertEquals("Sign Out", LocalStrings.getString(1016));
        assertEquals("Add Buddy", LocalStrings.getString(1021));
        assertEquals("Sign In", LocalStrings.getString(1225));
        assertEquals("", LocalStrings.getString(1000));
        assertEquals("Messenger", LocalStrings.getString(4));
        assertEquals("", LocalStrings.getString(-1));
        assertEquals(LocalStrings.getString(5), LocalStrings.getAppName(10001));
        assertEquals("Messenger", LocalStrings.getAppName(42));
    }
}
