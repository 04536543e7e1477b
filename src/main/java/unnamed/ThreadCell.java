/*
 * Renders one chat thread as a table row: a status icon (muted, unread or read), the contact's
 * presence icon, a title line, and a second line with the latest message's time and text. An inner
 * page lays out an optional button bar at the right and records the right edge that limits the
 * text. While exactly one thread alias resolves to a known contact, the cell subscribes to that
 * contact's change events and the app's message events, and repaints on them. app must be set
 * before setThread, and layout must run before painting so that the right edge is known.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ThreadCell extends TableCell implements AppEventHandler {
    private BasePage rootView = null;
    public ChatThread thread = null;
    /**
     * Holds the contact the subscriptions were made against. It must stay the same object until it
     * is unsubscribed.
     */
    private ContactEntry contact = null;
    public MessengerBaseApp app = null;

    /**
     * The old contact is unsubscribed before being replaced. Events 18 and 17, handled as 0x12 and
     * 0x11, are followed only when exactly one recipient resolves to a known contact. app must be
     * set before a thread is set.
     */
    public final void setThread(ChatThread t) {
        // Unsubscribing uses the previous contact, so this must run before the field is
        // reassigned.
        if (contact != null) {
            EventBus.unsubscribe(this, 18, contact);
            EventBus.unsubscribe(this, 17, app);
        }
        contact = null;
        thread = t;
        if (thread != null) {
            String users[] = thread.aliases();
            if (users != null && users.length == 1) {
                // Looks up the raw alias as given, with no case folding.
                contact = app.getContactList().find(users[0]);
            }
            // Layout is invalidated only for a non-null thread; clearing the thread skips it.
            invalidateLayout();
        }
        if (contact != null) {
            EventBus.subscribe(this, 18, contact);
            EventBus.subscribe(this, 17, app);
        }
    }

    /**
     * The root view fixes its height at 42 first, and then the text view and this cell take the
     * resulting bounds.
     */
    public final void refresh() {
        rootView.refresh();
        Rect dimensions = rootView.getBounds();
        textView.layoutChild(dimensions);
        layoutChild(dimensions);
    }
 
    /**
     * Formats l with string 1005 when it falls on today's date in the default time zone, and with
     * string 1006 otherwise.
     */
    private String formatTimestamp(long l) {
        Calendar baseCalendar = Calendar.getInstance();
        baseCalendar.setTime(new Date(System.currentTimeMillis()));
        int baseMonth = baseCalendar.get(Calendar.MONTH);
        int baseDay = baseCalendar.get(Calendar.DAY_OF_MONTH);
        int baseYear = baseCalendar.get(Calendar.YEAR);
        // The current date fields are read before the calendar is reused for l, which overwrites
        // them.
        baseCalendar.setTime(new Date(l));
        // The year is compared as well, so the same month and day a year earlier does not count as
        // today.
        if (baseYear != baseCalendar.get(Calendar.YEAR) || baseMonth != baseCalendar.get(Calendar.MONTH) ||
                baseDay != baseCalendar.get(Calendar.DAY_OF_MONTH)) {
            return DateFormatter.format(LocalStrings.getString(1006), baseCalendar, StringTable.getInstance());
        }
        return DateFormatter.format(LocalStrings.getString(1005), baseCalendar, StringTable.getInstance());
    }

    public ThreadCell(String s, ResultListener resultListener) {
        super(s);
        listener = resultListener;
        
        // Paints only through paintText, which reads rightEdge. That value is set only by layout,
        // so it stays 0 until the first layout.
        rootView = new BasePage() {
                private int rightEdge = 0;
            
                @Override
                public final void layout() {
                    // super.layout runs first, and then the bounds are re-based to the origin for
                    // this page's own layout.
                    super.layout();
                    Rect dimensions;
                    Rect rightButtonDimensions;
                    dimensions = parent.getBounds();
                    dimensions.position.x = 0;
                    dimensions.position.y = 0;
                    layoutChild(dimensions);
                    // The id matches the one given to the button bar in the constructor; a null
                    // result means the bar was not created.
                    BasePage rightButton = getItem(8127645);
                    if (rightButton != null) {
                        rightButtonDimensions = rightButton.getBounds();
                        // The button is pinned 4 pixels from the right and centered vertically.
                        // For example, width 240 with a 40-wide button gives x 196, and height 42
                        // with a 30-high button gives y 6.
                        rightButtonDimensions.position.x = dimensions.size.width - rightButtonDimensions.size.width - 4;
                        rightEdge = rightButtonDimensions.position.x;
                        rightButtonDimensions.position.y = (dimensions.size.height - rightButtonDimensions.size.height) / 2;
                        rightButton.layoutChild(rightButtonDimensions);
                    } else {
                        // Without a button the text may run to the width minus the right padding:
                        // 240 - 4 = 236.
                        rightEdge = getWidth() - paddingRight;
                    }
                }
            
                public final void refresh() {
                    Rect dimensions;
                    dimensions = getBounds();
                    // Math.max(42, 42) is always 42, so each row has a fixed height.
                    dimensions.size.height = Math.max(42, 42);
                    layoutChild(dimensions);
                }

                public final void paint(Graphics gfx, Rect bounds) {
                    if (ThreadCell.this.getThread() == null) {
                        return;
                    }
                    paintText(gfx);
                }

                public final void paintText(Graphics gfx) {
                    if (ThreadCell.this.getThread() == null) {
                        return;
                    }
                    String[] participants = ThreadCell.this.getThread().aliases();
                    // Aliases are joined with "," and no spaces, so ["a","b"] gives "a,b". That
                    // key is used for both the mute lookup and the contact lookup.
                    String keyValue = "";
                    int participantsLength = participants.length;
                    if (participantsLength > 0) {
                        keyValue = participants[0];
                    }
                    for (int i = 1; i < participantsLength; i++) {
                        keyValue += "," + participants[i];
                    }
                    int contentHeight = TextRenderer.titleHeight - 2 + TextRenderer.textHeight;
                    // Centers the two text lines in the 42-pixel row. With a title height of 18
                    // and a text height of 14, the content is 30 high and paintY is 6.
                    int paintY = (Math.max(42, 42) - contentHeight) / 2;
                    int paintX = ThreadCell.this.textView.getX() + ThreadCell.this.textView.paddingLeft + ThreadCell.this.getRootView().paddingLeft;
                    int indicatorId = ThreadCell.this.getApp().getMutedIconId();
                    // A mute icon id of -1 disables the muted state entirely.
                    boolean isMuted = (indicatorId != -1) && (ThreadCell.this.getApp().mutedThreads != null) &&
                            (ThreadCell.this.getApp().mutedThreads.contains(keyValue));
                    // Muted takes precedence over the unread count check, which takes precedence
                    // over the read count check. iconId stays -1 when none applies.
                    int iconId = -1;
                    if (isMuted) {
                        iconId = indicatorId;
                    } else if (ThreadCell.this.getApp().getMessageStore().countByFlags((short) 1, false,
                            ThreadCell.this.getThread().id, 0) > 0) {
                        iconId = ThreadCell.this.getApp().getUnreadIconId();
                    } else if (ThreadCell.this.getApp().getMessageStore().countByFlags((short) 1, true,
                            ThreadCell.this.getThread().id, 0) > 0) {
                        iconId = ThreadCell.this.getApp().getReadIconId();
                    }
                    Icon theIcon = BaseTheme.getInstance().getImage(iconId);
                    if (theIcon != null) {
                        // The icon is centered on the title line, and the text moves 6 pixels past
                        // it.
                        theIcon.draw(gfx, paintX, paintY + (TextRenderer.titleHeight - theIcon.getHeight()) / 2);
                        paintX += theIcon.getWidth() + 6;
                    }
                    ContactEntry buddy = ThreadCell.this.getApp().getContactList().find(keyValue);
                    if (buddy != null) {
                        boolean isBlocked = buddy.blocked;
                    
                        // Presence is looked up by the contact's username, and the blocked flag
                        // selects the icon variant.
                        PresenceStatus status = ThreadCell.this.getApp().getStatus(buddy.getUsername());
                        int statusIconId = ThreadCell.this.getApp().textFormatter.getIconId(status, isBlocked, false);
                        Icon statusIcon = BaseTheme.getInstance().getImage(statusIconId);
                        if (statusIcon != null) {
                            statusIcon.draw(gfx, paintX, paintY + (TextRenderer.titleHeight - statusIcon.getHeight()) / 2);
                        }
                    }
                    int textStyle = 1;
                    boolean isUnread = (buddy != null && buddy.hasUnread()) || ThreadCell.this.getApp().hasPendingMessages();
                    if (isUnread) {
                        // The top style bit is set when the contact has unread messages or the app
                        // reports any pending messages.
                        textStyle |= 0x80000000;
                    }
                    // paintX moves a fixed 20 pixels past the status-icon position, whether or not
                    // a status icon was drawn.
                    paintX += 20;
                    String title = null;
                    if (buddy != null) {
                        title = ThreadCell.this.getApp().getDisplayLabel(buddy, true, true);
                    } else if (!ThreadCell.this.getThread().isAnonymous() && participants.length != 0) {
                        // String 1110 is the title unless some prefix of the names fits.
                        title = LocalStrings.getString(1110);
                        StringBuffer names = new StringBuffer();
                        for (int i = 0; i < participants.length; i++) {
                            if (names.length() > 0) {
                                names.append(", ");
                            }
                            names.append(ThreadCell.this.getApp().getName(participants[i]));
                        
                            String display = names.toString();
                            // While names remain, the display is formatted with string 1111 and
                            // the remaining count. For three participants, i=0 passes "A" and "2",
                            // i=1 passes "A, B" and "1", and i=2 gives the plain "A, B, C".
                            if (participants.length - (i + 1) > 0) {
                                String[] arguments = {display, "" + (participants.length - (i + 1))};
                                display = Strings.format(LocalStrings.getString(1111), arguments);
                            }

                            if (TextRenderer.stringWidth(display, 1) <= rightEdge - paintX) {
                                title = display;
                            } else {
                                // Stops at the first version that does not fit and keeps the last
                                // one that did.
                                break;
                            }
                        }
                    } else {
                        // Used for anonymous threads and threads without participants.
                        title = LocalStrings.getString(1109);
                    }
                    int textColor = 0;
                    int timestampColor = 255;
                    int secondaryTextStyle = textStyle;
                    if (isUnread) {
                        secondaryTextStyle |= 0x80000000;
                    }
                    int availableWidth = rightEdge - paintX;
                    // A selected parent, or a parent in state 3, switches both colors to 0xffffff.
                    // The parent must be a FocusableWidget, or the cast throws.
                    if (parent.selected || ((FocusableWidget) parent).state == 3) {
                        textColor = 0xffffff;
                        timestampColor = 0xffffff;
                    }
                    title = TextRenderer.truncate(title, availableWidth, 1, secondaryTextStyle);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                    TextRenderer.drawString(gfx, title, paintX, paintY, 20, secondaryTextStyle, false, textColor);
                
                    MessageState latest = ThreadCell.this.getApp().getMessageStore().getLatest(ThreadCell.this.getThread().id);
                    // The second line starts 2 pixels above the bottom of the title line.
                    paintY += TextRenderer.titleHeight - 2;
                    // Centers the smaller timestamp font within the text line. For example, (14 -
                    // 10) / 2 = 2.
                    int timestampOffset = (TextRenderer.textHeight - TextRenderer.smallTextHeight) / 2;
                    if (latest != null) {
                        // The second line restarts at the left text edge and ignores the icons
                        // drawn on the first line.
                        paintX = ThreadCell.this.textView.getX() + ThreadCell.this.textView.paddingLeft + ThreadCell.this.getRootView().paddingLeft;
                        String timestamp = ThreadCell.this.formatTime(latest.timestamp);
                        int timestampWidth = TextRenderer.stringWidth(timestamp, 0);
                        TextRenderer.drawString(gfx, timestamp, paintX, paintY + timestampOffset, 20, 0, false, timestampColor);
                        paintX += timestampWidth + 2;
                        // The message may extend 2 pixels past rightEdge.
                        int textMaxWidth = rightEdge - paintX + 2;
                        String messageText = latest.getText();
                        // Only text wider than the limit is truncated; shorter text is drawn as
                        // is.
                        if (TextRenderer.stringWidth(messageText, 1) > textMaxWidth) {
                            TextRenderer.drawText(TextRenderer.truncate(messageText, textMaxWidth, 1, 1), 1, gfx, paintX, paintY, textColor);
                        } else {
                            TextRenderer.drawString(gfx, messageText, paintX, paintY, 20, 1, false, textColor);
                        }
                    }
                }
            };
        rootView.paddingLeft = 6;
        rootView.paddingRight = 4;
        if (AppConfig.showButtonBar) {
            ButtonBar bar = new ButtonBar();
            bar.setStateIcon(66, 0);
            bar.setStateIcon(83, 1);
            bar.setListener(listener);
            bar.id = 8127645;
            bar.alignment = 2;
            bar.refresh();
            rootView.addChild(bar);
        }
        addChild(this.rootView);
    }

    /**
     * Type 0x12 (subscribed as 18) fires for the followed contact and triggers a relayout. Type
     * 0x11 (subscribed as 17) fires for an incoming message in this thread and only repaints.
     */
    public final void handle(AppEvent event) {
        Hashtable eventParams = event.properties;
        Object objValue = null;
        switch (event.type) {
            case 0x12:
                objValue = event.source;
                if (objValue != null && event.source.equals(contact)) {
                    invalidateLayout();
                    invalidate();
                }
                break;
            case 0x11:
                long threadId = 0L;
                if (eventParams != null) {
                    objValue = eventParams.get("NOTI_PROP_LONG_THREAD_ID");
                    if (objValue instanceof Long) {
                        // Unboxes the thread id; both properties must have the expected types, or
                        // the event is ignored.
                        threadId = (Long) objValue;
                        objValue = eventParams.get("NOTI_PROP_BOOL_IS_INCOMING");
                        if (objValue instanceof Boolean) {
                            if (thread != null && thread.id == threadId && (Boolean) objValue) {
                                invalidate();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void dispose() {
        super.dispose();
        // Unsubscribes using the current contact, which may be null.
        EventBus.unsubscribe(this, 18, contact);
        EventBus.unsubscribe(this, 17, app);
        // Clears the contact, so a later setThread does not unsubscribe it again.
        setThread((ChatThread) null);
    }

    /**
     * These accessors give the anonymous root view access to the cell's state.
     */
    protected final ChatThread getThread() {
        return thread;
    }

    protected final BasePage getRootView() {
        return rootView;
    }

    protected final MessengerBaseApp getApp() {
        return app;
    }

    protected final String formatTime(long l) {
        return formatTimestamp(l);
    }
}
