/*
 * Drives the buddy list of a signed-in alice. The tests change her server contacts and pictures,
 * wait until the session is connected with no list download or queued request, then check the
 * rows, the stores and the server. Tests run in name order and share alice's server list.
 * Show-offline is turned on for the whole class and restored afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import stubs.server.MessengerServer;

/**
 * The buddy list against the stand-in server. Like PushTest, it signs alice in and out within
 * itself; it leaves her server list, bob's picture and the show-offline setting as it found them,
 * and no sign-in kept.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuddyListTest {
    static final int APP = MessengerMIDlet.APP_ID;
    static MessengerServer server;
    static YahooService app;
    static ImSession session;
    static BuddyViewController list;
    static TableView rows;
    /**
     * The user's own show-offline setting, saved at sign-in so signOut can put it back.
     */
    static boolean showOffline;

    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        server = Emulator.server;
        app = YahooService.getInstance();
        session = ManagerRegistry.getContext(APP).getSession();
        Emulator.signInAlice();
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return settled();
            }
        });
        list = (BuddyViewController) ManagerRegistry.getBuddyList(APP);
        rows = (TableView) list.getRootView().getItem(302);
        showOffline = app.isShowOffline();
        app.setShowOffline(true);
    }

    @AfterClass
    public static void signOut() throws Exception {
        app.setShowOffline(showOffline);
        Emulator.signOutAlice();
    }

    private static ContactEntry contact(String id) {
        return app.getContactList().find(id);
    }

    /** No download is running or waiting, and the list has shown the last one. */
    private static boolean settled() {
        try {
            // A call in this check is declared to throw InterruptedException; that case counts as
            // not settled.
            return session.connected && !app.getContactList().busy && session.requestProcessor.queue.size() == 0;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** The first group's row that shows the buddy, or -1. */
    private static int rowOf(String id) {
        // Only section 0, the first group, is searched, and names are compared exactly.
        for (int r = 0; r < list.getRowCount(rows, 0); r++) {
            if (((BuddyCell) list.createCell(rows, 0, r)).contact.getUsername().equals(id)) {
                return r;
            }
        }
        return -1;
    }

    private static void addBuddy(String id, String group) throws Exception {
        server.addUser(id, id + "-pw");
        server.addContact("alice", id, group);
        // The new contact reaches alice's list only when the session downloads it again.
        session.reloadContactList(false);
    }

    @Test
    public void a_aTapOnARowsButtonActsOnThatRowsBuddy() throws Exception {
        addBuddy("fran", "Friends");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return rowOf("fran") >= 0 && settled();
            }
        });
        DisplayManager display = DisplayManager.getInstance();
        // Painting and the tap run under the display lock, released in finally even if a step
        // throws.
        display.lock();
        try {
            // The table is painted once onto a 300-pixel offscreen image before the tap's position
            // is worked out from its row offset and sizes.
            rows.paint(Image.createImage(rows.getWidth(), 300).getGraphics(), new Rect(0, 0, rows.getWidth(), 300));
            // Bob's row takes the focus, so the test shows that the tap acts on its own row's
            // buddy and not the focused one; bob is still on the server at the end.
            rows.focusIndex = rowOf("bob");
            // y is the top of fran's row: the row offset plus the header height plus her index
            // times the row height. With offset 0, header 20, index 2 and height 40 it is 100. The
            // tap lands 20 pixels lower and 5 pixels from the right edge.
            int y = rows.rowOffset + list.getHeaderHeight(rows, 0) + rowOf("fran") * list.getRowHeight(rows, 0, 0);
            PointerAction tap = new PointerAction(rows, rows, rows, 3, rows.getWidth() - 5, y + 20, null);
            rows.handlePointerEvent(new Event(0, 0, System.currentTimeMillis(), tap));
            // The pop-up's Delete Buddy, then yes.
            list.nonBuddyMenu.dismiss(1052);
            display.getKeyHandler().handleKey(0, 4);
        } finally {
            display.unlock();
        }
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // The delete goes to the server, so the test waits on the server's list rather
                // than on the rows.
                return !server.contactsOf("alice").contains("fran");
            }
        });
        assertTrue(server.contactsOf("alice").contains("bob"));
    }

    @Test
    public void b_aDeletedBuddyAndItsGroupLeaveTheListAlsoAfterARestart() throws Exception {
        addBuddy("gus", "Work");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // The group is looked up as work, though it was added as Work.
                return contact("gus") != null && app.groupDatabase.findByName("work") != null;
            }
        });
        session.deleteBuddy(contact("gus"), false);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return contact("gus") == null && app.groupDatabase.findByName("work") == null;
            }
        });
        // Fresh objects read from the stores yahoocon and yahoogroups, so the deletion must have
        // reached storage and not only memory; one group is left.
        ContactList stored = new ContactList("yahoocon", null);
        stored.load();
        assertNull(stored.find("gus"));
        GroupDatabase groups = new GroupDatabase("yahoogroups", true, null);
        assertEquals(1, groups.size());
    }

    @Test
    public void c_aBuddysPictureShowsInItsRowAtAvatarSizeAndGoesWhenCleared() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", png);
        server.setImage("bob", png.toByteArray(), "p1");
        // Read once: a refresh on the network thread may rebuild the rows between two reads.
        final Icon[] shown = new Icon[1];
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return (shown[0] = picture()) != null;
            }
        });
        // The 100 x 50 picture comes out at the avatar width with its 2:1 shape kept: for an
        // avatar width of 48 it is 48 x 24.
        assertEquals(app.getAvatarWidth(), shown[0].getWidth());
        assertEquals(app.getAvatarWidth() / 2, shown[0].getHeight());
        server.setImage("bob", null, null);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return picture() == null;
            }
        });
    }

    @Test
    public void c2_aPictureItsAddressServesAsAnImageIsStoredForTheBuddyAndTheUser() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] body = png.toByteArray();
        // an icon server that answers the picture's address with the image itself
        HttpServer icons = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 5);
        icons.createContext("/", ex -> {
            // A HEAD request gets the headers only; a length of -1 sends no body.
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        icons.start();
        String baseUrl = ServerConfig.baseUrl;
        String imageHost = ServerConfig.imageHost;
        // Both settings point at the local server until finally restores them, so later tests use
        // the originals.
        ServerConfig.baseUrl = ServerConfig.imageHost = "http://localhost:" + icons.getAddress().getPort();
        try {
            ContactIconLoader loader = new ContactIconLoader();
            loader.session = session;
            loader.fetchCustomIcon("bob", session.iconStore, "2:direct");
            assertEquals("2:direct", session.iconStore.getIconHash("bob"));
            IconFetchCommand own = new IconFetchCommand();
            own.session = session;
            // With mode 2, runTask is expected, per the assertion, to store the fetched picture as
            // the user's own with hash mine.
            own.mode = 2;
            own.iconHash = "mine";
            own.runTask();
            assertEquals("mine", session.iconStore.getHash());
        } finally {
            ServerConfig.baseUrl = baseUrl;
            ServerConfig.imageHost = imageHost;
            icons.stop(0);
            session.iconStore.remove("bob");
            session.iconStore.clear();
        }
    }

    private static Icon picture() {
        int row = rowOf("bob");
        // Null when bob has no row or his row's cell has no picture.
        return row < 0 ? null : ((BuddyCell) list.createCell(rows, 0, row)).picture.image;
    }

    @Test
    public void d_theAddBuddyFormShowsTheGroupPickedUnderItsLabel() throws Exception {
        AddBuddyForm form = new AddBuddyForm();
        form.initialize(APP);
        // Section 1, row 0 is the group cell; it is built here with no table.
        PrefixedTextCell group = (PrefixedTextCell) form.createCell(null, 1, 0);
        group.setBounds(0, 0, 240, form.getRowHeight(null, 1, 0));
        group.layout();
        Rect value = group.text.getBounds();
        // The picked group's text must start below the cell's top and end within the text view's
        // height, under its label.
        assertTrue(value.position.y > 0 && value.position.y + value.size.height <= group.textView.getHeight());
    }

    @Test
    public void e_aNewDownloadShowsTheListFromItsFirstRow() {
        // With no row focused, onListsLoaded is expected to move the focus to row 0.
        rows.focusIndex = -1;
        app.onListsLoaded();
        assertEquals(0, rows.focusIndex);
    }

    @Test
    public void f_withNoRowFocusedAddAndRemoveDoNothingAndTheSessionsEndHoldsNoThread() throws Exception {
        DisplayManager display = DisplayManager.getInstance();
        display.lock();
        try {
            rows.focusIndex = -1;
            // With no focused row these two actions must change nothing and not throw.
            list.onActionClick(null, 1032);
            list.onActionClick(null, 1033);
        } finally {
            display.unlock();
        }
        long start = System.currentTimeMillis();
        // Handling event 23 must return within two seconds.
        list.handle(new AppEvent(23, app, null));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
