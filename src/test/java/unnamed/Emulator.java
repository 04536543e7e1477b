package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;

import stubs.server.MessengerServer;

/**
 * Test helper: starts, once per test run, the messenger server stand-in on a free local port
 * (users alice and bob, each the other's buddy in "Friends") and the program in MicroEmulator,
 * headless, with in-memory record stores and its JAD pointed at that port, so that the tested
 * code runs inside the emulator's MIDP (lcdui, RMS) and the program's own wiring.
 */
public final class Emulator {
    public static MessengerServer server;
    /** The page the program showed when it started. */
    public static BasePage firstScreen;

    public static synchronized MIDlet start() throws Exception {
        if (Config.app == null) {
            System.setProperty("java.awt.headless", "true");
            server = MessengerServer.start(0);
            server.setHoldMillis(1000);
            server.addUser("alice", "alice-pw");
            server.addUser("bob", "bob-pw");
            server.addContact("alice", "bob", "Friends");
            server.addContact("bob", "alice", "Friends");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad(server.port()), MessengerMIDlet.class.getName()});
            waitFor(new Check() {
                public boolean holds() {
                    return DisplayManager.getInstance().screen != null;
                }
            });
            firstScreen = DisplayManager.getInstance().screen;
        }
        answerDialogs();
        return Config.app;
    }

    /**
     * Answers, as the back key does, the dialogs that earlier tests left holding the keys: they
     * keep them while the screens change.
     */
    private static void answerDialogs() {
        DisplayManager display = DisplayManager.getInstance();
        display.lock();
        try {
            for (int i = 0; i < 20 && display.getKeyHandler() instanceof AlertDialog; i++) {
                display.getKeyHandler().handleKey(-8, 9);
            }
        } finally {
            display.unlock();
        }
    }

    /** The program's JAD with the stand-in's port. */
    private static String jad(int port) throws IOException {
        File source = new File("src/main/jad/messenger.jad");
        byte[] data = new byte[(int) source.length()];
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(source));
        in.readFully(data);
        in.close();
        File jad = File.createTempFile("messenger", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(new String(data, "UTF-8").replaceAll("localhost:8480", "localhost:" + port).getBytes("UTF-8"));
        out.close();
        return jad.getPath();
    }

    public interface Check {
        boolean holds();
    }

    /** Waits up to 15 s for the condition; fails the test if it never holds. */
    public static void waitFor(Check condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; " + programThreads());
            }
            Thread.sleep(50);
        }
    }

    /** The program's own threads, each with its state and the program's frame it is in. */
    private static String programThreads() {
        StringBuffer text = new StringBuffer();
        java.util.Map traces = Thread.getAllStackTraces();
        for (java.util.Iterator i = traces.keySet().iterator(); i.hasNext();) {
            Thread t = (Thread) i.next();
            StackTraceElement[] frames = (StackTraceElement[]) traces.get(t);
            for (int k = 0; k < frames.length; k++) {
                if (frames[k].getClassName().startsWith("unnamed.")) {
                    text.append(t.getName()).append(' ').append(t.getState()).append(" at ").append(frames[k]);
                    text.append(k > 0 ? " < " + frames[0] : "").append("; ");
                    break;
                }
            }
        }
        return text.toString();
    }

    /**
     * Gives the session back its queue after a test held the requests in a queue of its own. A
     * request thread that began to wait on the test's queue meanwhile is woken by an empty task,
     * and goes back to the program's queue.
     */
    public static void giveBack(ImSession session, BoundedQueue requests) throws InterruptedException {
        BoundedQueue held = session.requestProcessor.queue;
        session.requestProcessor.queue = requests;
        held.clear();
        held.put(new Task() {
            public boolean isDeferred() {
                return false;
            }

            public void runTask() {
            }
        });
    }

    /**
     * A key pressed and released, under the display's lock, so that the emulator's painting of
     * the screen waits, as it does for the phone's own keys.
     */
    public static void press(int keyCode) {
        DisplayManager display = DisplayManager.getInstance();
        display.lock();
        try {
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
        } finally {
            display.unlock();
        }
    }

    /**
     * Signs alice in at the program's sign-in form, once another test's sign-out has ended, and
     * waits until she is online and polling with bob in her list.
     */
    public static void signInAlice() throws InterruptedException {
        final YahooService app = YahooService.getInstance();
        waitForSignOut(ManagerRegistry.getContext(MessengerMIDlet.APP_ID).getSession());
        ((SignInScreen) ManagerRegistry.getSignInScreen(MessengerMIDlet.APP_ID)).signIn("alice", "alice-pw", true);
        waitFor(new Check() {
            public boolean holds() {
                return app.isOnline() && app.getContactList().find("bob") != null && server.isPolling("alice");
            }
        });
    }

    /** Signs out from the buddy list and waits until the sign-out has ended. */
    public static void signOutAlice() throws InterruptedException {
        ((BuddyViewController) ManagerRegistry.getBuddyList(MessengerMIDlet.APP_ID)).onActionClick(null, 1016);
        waitFor(new Check() {
            public boolean holds() {
                return !server.isSignedIn("alice");
            }
        });
        waitForSignOut(ManagerRegistry.getContext(MessengerMIDlet.APP_ID).getSession());
    }

    /** Waits until a sign-out has stopped the comet thread, ended its task and dropped what was queued. */
    public static void waitForSignOut(final ImSession session) throws InterruptedException {
        waitFor(new Check() {
            public boolean holds() {
                Thread[] threads = new Thread[Thread.activeCount() + 10];
                for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
                    if ("AsyncNotificationProcessor".equals(threads[i].getName())
                            || ("RequestProcessor".equals(threads[i].getName())
                                && threads[i].getState() != Thread.State.WAITING)) {
                        return false; // still polling, or the sign-out task still runs
                    }
                }
                try {
                    return session.requestProcessor.queue.size() == 0;
                } catch (InterruptedException e) {
                    return false;
                }
            }
        });
        Thread.sleep(200);
    }

    /**
     * Writes the text in the chat's editor and sends it to its buddy: the dialog with the string
     * id's text must show instead, and, once a later message has reached the server, the refused
     * one must not have.
     */
    public static void sendIsRefused(ChatController chat, String buddy, String text, int dialogText) throws Exception {
        chat.onActionClick(null, 1028);
        waitFor(new Check() {
            public boolean holds() {
                return Display.getDisplay(Config.midlet).getCurrent() instanceof TextBox;
            }
        });
        TextBox editor = (TextBox) Display.getDisplay(Config.midlet).getCurrent();
        editor.setString(text);
        chat.commandAction(chat.send, editor);
        AlertDialog dialog = (AlertDialog) DisplayManager.getInstance().getKeyHandler();
        Assert.assertEquals(LocalStrings.getString(dialogText), ((Label) dialog.children.elementAt(0)).text);
        dialog.handleKey(0, 4);
        // messages go out in order: once a later one is there, the refused one would be too
        chat.send("sent after it");
        final String to = buddy;
        waitFor(new Check() {
            public boolean holds() {
                return server.messagesTo(to).contains("sent after it");
            }
        });
        Assert.assertFalse(server.messagesTo(buddy).contains(text));
    }
}
