package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat with one buddy: the messages of their thread, oldest first, each with its sender
 * and time, its emoticons, web addresses and phone numbers drawn as such (ChatView); the newest
 * is in view and up/down scroll. Shown, the thread is marked read. The left soft key (or select)
 * writes a message, which the phone's text box takes and, when the buddy can take it
 * (processRecipients), the session sends; the right soft key goes back. It redraws on events 17
 * (a message of its thread) and 18 (its buddy changed).
 */
public final class ChatController extends TextScreen implements CommandListener {
    private static final int WRITE = 1028;
    private static final int BACK = 1056;

    private String buddyId = null;
    private ChatThread thread = null;
    private TextBox editor = null;
    final Command send = new Command(LocalStrings.getString(1010), Command.OK, 1);
    private final Command cancel = new Command(LocalStrings.getString(1012), Command.BACK, 2);

    /** Forgets the buddy and thread shown, so the next buddy's are looked up. */
    public final void resetChat() {
        thread = null;
        buddyId = null;
    }

    /** The ID of the buddy to chat with. */
    public final void setBuddyId(String buddyId) {
        this.buddyId = buddyId;
    }

    public final void onAppear() {
        // Opened from the buddy list, the buddy is the one the list selected.
        if (buddyId == null && context.lookupEntry() != null) {
            buddyId = context.lookupEntry().getUsername();
        }
        setTitle(app.getName(buddyId), -1);
        setLeftCommand(WRITE);
        setRightCommand(BACK);
        setCenterSoftKey(WRITE);
        EventBus.subscribe(this, 17, null);
        EventBus.subscribe(this, 18, null);
        refresh();
        super.onAppear();
    }

    public final void onDisappear() {
        EventBus.unsubscribe(this, 17, null);
        EventBus.unsubscribe(this, 18, null);
    }

    public final void handle(AppEvent event) {
        refresh();
        DisplayManager.getInstance().repaint();
    }

    public final void onActionClick(PopupMenu sender, int id) {
        if (id == WRITE) {
            editor = new TextBox(app.getName(buddyId), "", 500, TextField.ANY);
            editor.addCommand(send);
            editor.addCommand(cancel);
            editor.setCommandListener(this);
            Display.getDisplay(Config.midlet).setCurrent(editor);
        } else if (id == BACK) {
            dismiss();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(Config.midlet).setCurrent(DisplayManager.getInstance());
        if (command == send && editor.getString().length() > 0 && app.processRecipients(buddyId)) {
            send(editor.getString());
        }
        editor = null;
    }

    /** Sends the text to the buddy in their thread, which is made if it does not exist. */
    public final void send(String text) {
        MessageDetails message = app.getMessageStore().newMessage();
        message.text = text;
        message.timestamp = System.currentTimeMillis();
        message.threadId = findThread(true).id;
        context.getSession().sendChatMessage(thread, message);
    }

    private ChatThread findThread(boolean make) {
        if (thread == null) {
            ChatDatabase threads = app.getChatDatabase();
            thread = threads.findByAlias(buddyId);
            if (thread == null && make) {
                thread = new ChatThread(new String[] {buddyId.toLowerCase()});
                threads.saveOrUpdate(thread);
            }
        }
        return thread;
    }

    Label newLabel() {
        return new ChatView();
    }

    /** Up and down scroll the messages by a line. */
    public final boolean onKeyEvent(int keyCode, int action) {
        if (action == 0 || action == 1) {
            ((ChatView) text).scroll(action == 0 ? 1 : -1);
            return true;
        }
        return super.onKeyEvent(keyCode, action);
    }

    /**
     * Shows the messages of both boxes in time order and marks them and the buddy read. A contact
     * change posted by the network thread refreshes too, one refresh at a time.
     */
    private synchronized void refresh() {
        ChatView view = (ChatView) text;
        view.clear();
        ContactEntry buddy = app.getContactList().find(buddyId);
        if (buddy != null) {
            buddy.unread = false;
        }
        if (findThread(false) == null) {
            return;
        }
        MessageStore store = app.getMessageStore();
        store.setFlags(thread.id, (short) 1);
        Vector shown = new Vector();
        for (int box = 0; box < 2; box++) {
            Vector ids = store.listChildIdsIn(thread.id, box);
            for (int i = 0; ids != null && i < ids.size(); i++) {
                MessageDetails message = store.findById(((Long) ids.elementAt(i)).longValue(), box);
                int at = shown.size();
                while (message != null && at > 0
                        && ((MessageDetails) shown.elementAt(at - 1)).timestamp > message.timestamp) {
                    at--;
                }
                if (message != null) {
                    shown.insertElementAt(message, at);
                }
            }
        }
        PrefixMatcher[] matchers = {app.getPrefixIndex().createCursor(), new UrlScanner(),
            new PhoneNumberDetector()};
        Calendar time = Calendar.getInstance();
        for (int i = 0; i < shown.size(); i++) {
            MessageDetails message = (MessageDetails) shown.elementAt(i);
            time.setTime(new Date(message.timestamp));
            // A stored own message reads its sender back as "".
            StringBuffer line = new StringBuffer(Strings.isEmpty(message.from) ? app.getUserId()
                    : app.getName(message.from))
                .append(" (").append(DateFormatter.format(LocalStrings.getString(1005), time, StringTable.getInstance()))
                .append("): ");
            int at = line.length();
            String shownText = line.append(message.text).toString();
            view.add(shownText, TextBlockParser.parseBlocks(shownText, matchers, at, shownText.length() - at));
        }
    }
}
