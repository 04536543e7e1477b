/*
 * Checks that contacts and groups written to the emulator's record stores come back intact. Each
 * test writes through one object, then opens a fresh one on the same store name and asserts on
 * what it loads, so what is tested is the stored data and not the first object's memory. The group
 * tests also fix the order groups are kept in and how a name is matched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactStoreTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * Builds a friend entry in exactly one group, with the given status code and the custom
     * message "hi " plus the name, so that both can be checked after a reload.
     */
    private static ContactEntry contact(String id, String name, int presence, String group) {
        ContactEntry contact = new ContactEntry();
        contact.setUsername(id);
        contact.setDisplayName(name);
        contact.setFriend(true);
        contact.addGroup(group);
        contact.setPresence(new PresenceStatus(presence, "hi " + name, false, 0));
        return contact;
    }

    @Test
    public void contactListIsSavedAndLoadedWithGroupsAndPresence() throws Exception {
        // The first load reads whatever the store already holds. Only the second object, reading
        // the same store, shows that the four updates were saved.
        ContactList list = new ContactList("test_con", null);
        list.load();
        list.update(contact("Zed", "Zed", 0, "friends"));
        list.update(contact("amy", "Amy", 1, "friends"));
        list.update(contact("bob", "Bob", -1, "friends"));
        list.update(contact("cat", "Cat", 0, "work"));

        ContactList loaded = new ContactList("test_con", null);
        loaded.load();
        assertEquals(4, loaded.getCount());
        // The stored username is amy, so this lookup expects find to match usernames regardless of
        // case.
        ContactEntry amy = loaded.find("AMY");
        assertEquals("Amy", amy.getDisplayName());
        assertEquals("friends", amy.getGroups()[0]);
        assertEquals(1, amy.presence.presenceStatus);
        assertEquals("hi Amy", amy.presence.customMessage);

        // The group is built by hand from the reloaded entries whose first group is friends: Zed,
        // amy and bob. cat, in work, stays out.
        ContactGroup friends = new ContactGroup("friends", "Friends", (byte) 0, false);
        for (Enumeration e = loaded.elements(); e.hasMoreElements(); ) {
            ContactEntry c = (ContactEntry) e.nextElement();
            if (c.getGroups()[0].equals("friends")) {
                friends.addEntry(c.getUsername(), c.displayName);
            }
        }
        // Zed has presence 0, amy 1 and bob -1, so the expected counts treat 0 and 1 as online and
        // -1 as offline.
        assertEquals(2, loaded.getOnlineCount(friends));
        assertEquals(1, loaded.getOfflineCount(friends));

        // With the second argument false, only the online Amy and Zed come back, ordered by
        // display name. With true, the offline Bob follows them.
        loaded.sortGroup(friends, false, null, false);
        assertEquals("Amy,Zed", names(loaded, friends.getKeys()));
        loaded.sortGroup(friends, true, null, false);
        assertEquals("Amy,Zed,Bob", names(loaded, friends.getKeys()));

        // The removal must reach the store at once, since a third object reading test_con sees
        // three contacts and no bob.
        loaded.removeContact(loaded.find("bob"));
        ContactList again = new ContactList("test_con", null);
        again.load();
        assertEquals(3, again.getCount());
        assertNull(again.find("bob"));
    }

    /**
     * Keys are Integer indices for getEntry, and they come out as a comma-joined line of display
     * names, e.g. "Amy,Zed".
     */
    private static String names(ContactList list, Vector keys) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            out.append(i > 0 ? "," : "").append(list.getEntry(((Integer) keys.elementAt(i)).intValue()).getDisplayName());
        }
        return out.toString();
    }

    @Test
    public void groupsAreStoredInNameOrderAndRemoved() {
        GroupDatabase groups = new GroupDatabase("test_groups", true, null);
        groups.autoFlush = true;
        String[] names = {"work", "Family", "buddies"};
        for (int i = 0; i < names.length; i++) {
            ContactGroup group = groups.newGroup();
            group.setDisplayName(names[i].toLowerCase());
            group.setName(names[i]);
            groups.save(group);
        }
        groups.close();

        GroupDatabase reopened = new GroupDatabase("test_groups", true, null);
        // The expected order is by name ignoring case: buddies, Family, work. A case-sensitive
        // order would put Family first, since 'F' (70) sorts before 'b' (98).
        assertEquals(3, reopened.size());
        assertEquals("buddies", reopened.getByIndex(0).name);
        assertEquals("Family", reopened.getByIndex(1).name);
        reopened.autoFlush = true;
        // The name is given in lower case here and must still find the group named Family.
        reopened.remove(reopened.findByName("family"));
        reopened.close();

        GroupDatabase last = new GroupDatabase("test_groups", true, null);
        assertEquals(2, last.size());
        // With Family gone, work moves up from index 2 to index 1.
        assertEquals("work", last.getByIndex(1).name);
        assertEquals(LocalStrings.getString(1047), last.getOrCreate(last.getDefaultGroupId()).name);
    }

    @Test
    public void aGroupPutUnderAHeldNameReplacesTheOther() {
        // A store name of its own keeps this test clear of the groups the previous test wrote.
        GroupDatabase groups = new GroupDatabase("test_groups_again", true, null);
        groups.autoFlush = true;
        String[] names = {"Family", "FAMILY"};
        ContactGroup group = null;
        for (int i = 0; i < names.length; i++) {
            group = groups.newGroup();
            group.setDisplayName(names[i].toLowerCase());
            group.setName(names[i]);
            // The second name differs from the first only in case, and the test expects put to
            // replace the first group rather than add a second one.
            groups.put(group);
        }
        assertEquals(1, groups.size());
        // Both size and a count of the enumeration are checked, so the two views must agree on one
        // group.
        assertEquals(1, count(groups.elements()));
        assertSame(group, groups.getByIndex(0));
        groups.close();

        GroupDatabase reopened = new GroupDatabase("test_groups_again", true, null);
        assertEquals(1, count(reopened.elements()));
        assertEquals("FAMILY", reopened.getByIndex(0).name);
    }

    /**
     * Counts by draining the enumeration, which is left used up.
     */
    private static int count(Enumeration e) {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }
}
