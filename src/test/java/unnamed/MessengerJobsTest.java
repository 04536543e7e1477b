/*
 * Runs the program's main flows in name order against one MessengerServer and one YahooService,
 * each test starting from the state the previous one left. The flows are: a refused sign-in, a
 * sign-in, chat both ways, presence, adding and deleting a buddy, error replies, a buddy request,
 * sign-out, and a sign-in the server has forgotten. A recorder subscribed in startProgram adds the
 * type of each event 21 and 45 to the shared events vector. Most steps act through a controller or
 * the server, then poll with Emulator.waitFor until the result shows on the other side.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.MessengerServer;

/**
 * The program's jobs, in the order a person does them, against the stand-in server: the program
 * and the server are the ones Emulator starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerJobsTest {
    static final int APP = MessengerMIDlet.APP_ID;
    static MessengerServer server;
    static YahooService app;
    static SignInScreen signIn;
    /**
     * Holds event types as Integer objects; tests clear it before waiting on a type that may
     * already be in it.
     */
    static final Vector events = new Vector();

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start();
        server = Emulator.server;
        app = YahooService.getInstance();
        signIn = (SignInScreen) ManagerRegistry.getSignInScreen(APP);
        AppEventHandler recorder = new AppEventHandler() {
            public void handle(AppEvent event) {
                // contains compares with equals, so a new Integer of the same type matches a
                // stored one.
                events.addElement(new Integer(event.type));
            }
        };
        // Only types 21 and 45 are recorded: a1 and g wait for 21 after a sign-in, and e2 waits
        // for 45 after a failed send.
        EventBus.subscribe(recorder, 21, null);
        EventBus.subscribe(recorder, 45, null);
    }

    private static ContactEntry contact(String id) {
        return app.getContactList().find(id);
    }

    @Test
    public void a1_startShowsTheSignInScreenAndAWrongPasswordIsRefused() throws Exception {
        assertSame(signIn.getScreen(), Emulator.firstScreen);
        // As on a first start, the server knows no sign-in that the program may have kept.
        server.forgetSignIn("alice");
        // With the wrong password the sign-in ends in event 21, and alice stays offline both in
        // the program and on the server.
        signIn.signIn("alice", "wrong", true);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return events.contains(new Integer(21));
            }
        });
        assertFalse(app.isOnline());
        assertFalse(server.isSignedIn("alice"));
    }

    @Test
    public void a2_signingInReachesTheBuddyListWithItsContacts() throws Exception {
        signIn.signIn("alice", "alice-pw", true);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                // Being online is not enough; bob must also be found, which shows the contact list
                // has loaded.
                return app.isOnline() && contact("bob") != null;
            }
        });
        assertTrue(server.isSignedIn("alice"));
        assertSame(ManagerRegistry.getBuddyList(APP).getScreen(), DisplayManager.getInstance().screen);
        assertEquals("friends", contact("bob").getGroups()[0]);

        // The buddy list heads each group with its online and total counts.
        BuddyViewController list = (BuddyViewController) ManagerRegistry.getBuddyList(APP);
        // Item 302 of the root view holds the buddy rows; the bounds are set so that its rows are
        // laid out.
        TableView rows = (TableView) list.getRootView().getItem(302);
        rows.setBounds(0, 0, 240, 300);
        // bob is still offline, so the header counts 0 online out of 1.
        assertEquals("Friends (0/1)", list.getSectionTitle(rows, 0));

        // Offline buddies show as rows once the setting is on.
        boolean before = app.isShowOffline();
        // With the setting off, bob's offline row is hidden; with it on, the row shows. The
        // original value is then restored for later tests.
        app.setShowOffline(false);
        assertEquals(0, list.getRowCount(rows, 0));
        app.setShowOffline(true);
        assertEquals(1, list.getRowCount(rows, 0));
        app.setShowOffline(before);
    }

    @Test
    public void b1_aMessageSentInAChatReachesTheOtherAccount() throws Exception {
        ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
        // Opened from the buddy list, the chat is with the buddy the list selected.
        chat.resetChat();
        // Selecting bob in the context and calling onAppear opens the chat as the buddy list
        // would, so the send goes to bob.
        ManagerRegistry.getContext(APP).setSelected(contact("bob"));
        chat.onAppear();
        chat.send("hi bob");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.messagesTo("bob").contains("hi bob");
            }
        });
    }

    @Test
    public void b2_aMessageFromTheOtherAccountIsStoredInItsThread() throws Exception {
        // The wait searches boxes 0 and 1 of bob's thread, so it holds whichever box the message
        // is stored in.
        server.sendMessage("bob", "alice", "hello alice");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                ChatThread thread = app.getChatDatabase().findByAlias("bob");
                if (thread == null) {
                    return false;
                }
                for (int box = 0; box < 2; box++) {
                    Vector ids = app.getMessageStore().listChildIdsIn(thread.id, box);
                    // A box with no messages may give null, hence the null check in the loop
                    // condition.
                    for (int i = 0; ids != null && i < ids.size(); i++) {
                        MessageDetails m = app.getMessageStore().findById(((Long) ids.elementAt(i)).longValue(), box);
                        if (m != null && "hello alice".equals(m.text)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void c_aPresenceChangeOfABuddyArrives() throws Exception {
        final BuddyViewController list = (BuddyViewController) ManagerRegistry.getBuddyList(APP);
        final TableView rows = (TableView) list.getRootView().getItem(302);
        // bob signs in with status 2 and a custom message. His row count of 1 then holds whatever
        // the show-offline setting is, because he is online.
        server.signInAs("bob", 2, "busy now");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                PresenceStatus p = contact("bob").presence;
                // The buddy list shows him, online, as a row.
                return p != null && p.presenceStatus == 2 && "busy now".equals(p.customMessage)
                        && list.getRowCount(rows, 0) == 1;
            }
        });
    }

    @Test
    public void d_aBuddyIsAddedAndDeleted() throws Exception {
        server.addUser("carol", "carol-pw");
        final ImSession session = ManagerRegistry.getContext(APP).getSession();
        // The wait needs carol both in the server's contacts for alice and in the local contact
        // list.
        session.addBuddy("Friends", "carol", "hi", null);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.contactsOf("alice").contains("carol") && contact("carol") != null;
            }
        });
        session.deleteBuddy(contact("carol"), false);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return !server.contactsOf("alice").contains("carol");
            }
        });
    }

    @Test
    public void e1_staleCredentialsAreRefreshedAndTheRequestRetried() throws Exception {
        // After the server expires alice's crumbs, the message can only arrive if the client
        // refreshes them and resends.
        server.expireCrumbs("alice");
        ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
        chat.send("after refresh");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.messagesTo("bob").contains("after refresh");
            }
        });
    }

    @Test
    public void e2_aReplyOf999IsReportedAndTheMessageNotSent() throws Exception {
        // Cleared so that a 45 left from earlier cannot satisfy the wait.
        events.removeAllElements();
        // The next request on the message path gets 999, so the client must raise event 45 and the
        // server must not hold the message.
        server.replyNext("/v1/message/", 999);
        ChatController chat = (ChatController) ManagerRegistry.getChat(APP);
        chat.send("never sent");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return events.contains(new Integer(45));
            }
        });
        assertFalse(server.messagesTo("bob").contains("never sent"));
    }

    @Test
    public void e3_aBuddyRequestIsPromptedAndAcceptingMakesThemBuddies() throws Exception {
        // Remembers the current key handler so that the wait can tell a new dialog from one
        // already shown.
        final Object shown = DisplayManager.getInstance().getKeyHandler();
        server.addUser("erin", "erin-pw");
        // erin adding alice creates a request that the client shows as an AlertDialog.
        server.addContact("erin", "alice", "Friends");
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                Object prompt = DisplayManager.getInstance().getKeyHandler();
                return prompt instanceof AlertDialog && prompt != shown;
            }
        });
        // Action 4 on the prompt accepts the request, after which the server lists erin among
        // alice's contacts.
        DisplayManager.getInstance().getKeyHandler().handleKey(0, 4);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return server.contactsOf("alice").contains("erin");
            }
        });
    }

    @Test
    public void f_signingOutEndsTheSessionAndShowsTheSignInScreen() throws Exception {
        ManagerRegistry.getBuddyList(APP);
        ((BuddyViewController) ManagerRegistry.getBuddyList(APP)).onActionClick(null, 1016);
        // 1016 is the ID whose string is "Sign Out"; the wait holds once the server ends alice's
        // session.
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return !server.isSignedIn("alice");
            }
        });
        // After sign-out the sign-in screen is current again, and the service reports that it is
        // not signed in.
        assertSame(signIn.getScreen(), DisplayManager.getInstance().screen);
        assertFalse(app.isSignedIn());
    }

    @Test
    public void g_aSignInTheServerNoLongerKnowsIsClearedAndTheNextSignInWorks() throws Exception {
        // Waits for the previous session to finish signing out before the server forgets alice's
        // sign-in.
        Emulator.waitForSignOut(ManagerRegistry.getContext(APP).getSession());
        server.forgetSignIn("alice");
        events.removeAllElements();
        // This attempt may end in event 21 because the server no longer knows the kept sign-in;
        // the retry below must then succeed.
        signIn.signIn("alice", "alice-pw", true);
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return events.contains(new Integer(21)) || app.isOnline();
            }
        });
        if (!app.isOnline()) {
            signIn.signIn("alice", "alice-pw", true);
        }
        Emulator.waitFor(new Emulator.Check() {
            public boolean holds() {
                return app.isOnline() && server.isSignedIn("alice");
            }
        });
        // Leaves alice signed out for the next test class.
        Emulator.signOutAlice();
    }
}
