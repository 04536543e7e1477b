/*
 * Drives the conversation list inside the emulated program, with chat threads written straight
 * into the app's chat and message stores. The thread helper stores one unread message per thread,
 * and openList brings the list up and moves focus to that thread's row. The two screen tests put
 * back the display's page and release its lock in finally blocks, so later tests start from the
 * page they found. Two more tests use chat stores of their own, to check the order threads are
 * read back in and what a store that cannot open yields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The conversation list, opened from the buddy list, with threads put in the app's stores
 * directly (so no sign-in is needed). The list is used under the display's lock, which its
 * painting takes too.
 */
public class ConversationListTest {
    static final int APP = MessengerMIDlet.APP_ID;
    static YahooService app;
    static DisplayManager display;

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start();
        app = YahooService.getInstance();
        display = DisplayManager.getInstance();
    }

    /** A thread with the peer and one message from them, unread (flag 1, read, not set). */
    private static ChatThread thread(String peer, String text) throws Exception {
        // The message store is opened before a message is made or saved in it.
        app.getMessageStore().open();
        ChatThread thread = new ChatThread(new String[] {peer});
        // The thread is stored first; the message below is tied to it through thread.id.
        app.getChatDatabase().saveOrUpdate(thread);
        MessageDetails message = app.getMessageStore().newMessage();
        message.text = text;
        message.threadId = thread.id;
        message.setFrom(peer);
        message.setLevel((byte) 1);
        app.getMessageStore().save(message);
        return thread;
    }

    /** Opens the list from the buddy list's menu and focuses the thread's row. */
    private static ConversationListScreen openList(ChatThread thread) {
        ((BuddyViewController) ManagerRegistry.getBuddyList(APP)).onActionClick(null, 1229);
        ConversationListScreen list = (ConversationListScreen) ManagerRegistry.getConversationList(APP);
        assertSame(list.getScreen(), display.screen);
        // One handleKey(0, 0) per row above the thread's index moves focus down to it, which the
        // assertion on the focused cell then confirms.
        for (int i = app.getChatDatabase().indexOfId(thread.id); i > 0; i--) {
            list.handleKey(0, 0);
        }
        // The second child of the list's root view is the table whose focused cell is checked.
        TableView rows = (TableView) list.getRootView().children.elementAt(1);
        assertSame(thread, ((ThreadCell) rows.getCell()).thread);
        return list;
    }

    @Test
    public void theListShowsTheThreadsAndSelectOpensTheChat() throws Exception {
        // The page is kept so the finally block can restore it even when an assertion fails.
        BasePage before = display.screen;
        ChatThread thread = thread("dave", "see you");
        display.lock();
        try {
            ConversationListScreen list = openList(thread);
            // handleKey(0, 4) on the focused row is expected to put that peer's chat on screen.
            list.handleKey(0, 4);
            ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
            assertSame(chat.getScreen(), display.screen);
            chat.dismiss();
            list.dismiss();
        } finally {
            display.screen = before;
            display.unlock();
        }
    }

    @Test
    public void deletingAConversationRemovesItAndItsUnreadMessages() throws Exception {
        BasePage before = display.screen;
        // Counts are compared with this starting value, since other tests may leave unread
        // messages.
        int unread = app.countUnreadMessages();
        ChatThread thread = thread("gail", "bye");
        assertEquals(unread + 1, app.countUnreadMessages());
        display.lock();
        try {
            ConversationListScreen list = openList(thread);
            // Action 1230 acts on the focused row. The checks after the finally block expect the
            // thread, its messages and their unread count all to be gone.
            list.onActionClick(null, 1230);
            list.dismiss();
        } finally {
            display.screen = before;
            display.unlock();
        }
        assertNull(app.getChatDatabase().findByAlias("gail"));
        Vector ids = app.getMessageStore().listChildIdsIn(thread.id, 0);
        // An empty result may come back as null or as an empty vector; both pass.
        assertTrue(ids == null || ids.isEmpty());
        assertEquals(unread, app.countUnreadMessages());
    }

    @Test
    public void chatsReadAgainFromTheStoreStayNewestFirst() {
        // A store of the test's own keeps these threads out of the app's list.
        ChatDatabase chats = new ChatDatabase("test_chats", app);
        ChatThread older = new ChatThread(new String[] {"ann"});
        ChatThread newer = new ChatThread(new String[] {"ben"});
        chats.saveOrUpdate(older);
        chats.saveOrUpdate(newer);
        // After reset the threads are read back from the store, and the newer one, saved second,
        // is expected first.
        chats.reset();
        assertEquals(newer.id, chats.getAt(0).id);
        assertEquals(older.id, chats.getAt(1).id);
        chats.delete();
    }

    /** The stores as the program's exit leaves them (closeAll): none opens. */
    @Test
    public void chatsWhoseStoreCannotOpenAreNone() throws Exception {
        ChatDatabase chats = new ChatDatabase("test_chats_shut", app);
        // The flag is private and static, so it is reached by reflection and set with a null
        // target.
        Field shutdown = RecordStoreController.class.getDeclaredField("shutdown");
        shutdown.setAccessible(true);
        shutdown.setBoolean(null, true);
        try {
            // With stores unable to open, the database is expected to report no chats rather than
            // throw.
            assertEquals(0, chats.size());
            assertNull(chats.findByName("ann"));
        } finally {
            // Cleared in finally, since while it is set no later test could open a store.
            shutdown.setBoolean(null, false);
        }
    }
}
