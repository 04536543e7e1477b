package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A buddy-list row: presence icon, the buddy's stored picture, name, presence text below it, and
 * an options button (item 8127644) that hands itself to the list's controller, which opens the
 * buddy's pop-up menu. Presence icons are the theme's presence choices: 70 available, 72 busy,
 * 73 idle (9), none when offline.
 */
public final class BuddyCell extends TableCell {
    public ContactEntry contact = null;
    public AppContext context = null;
    public MessengerBaseApp app = null;

    private final ImageWidget presenceIcon = new ImageWidget();
    final ImageWidget picture = new ImageWidget();
    private final Label nameField = new Label();
    private final Label statusField = new Label();
    private final ButtonBar optionsButton;

    public BuddyCell(String name, BuddyViewController controller) {
        super(name);
        nameField.setTextStyle(1);
        statusField.setTextStyle(0);
        statusField.setColor(0xaaaaaa);
        optionsButton = new ButtonBar(controller);
        optionsButton.id = 8127644;
        optionsButton.setText("...");
        textView.addChild(presenceIcon);
        textView.addChild(picture);
        textView.addChild(nameField);
        textView.addChild(statusField);
        textView.addChild(optionsButton);
        setBorderStyle(3);
    }

    /** Shows the contact: its name, its presence as text and icon, its picture at avatar size. */
    public void setContact(ContactEntry contact) {
        this.contact = contact;
        nameField.setText(contact.getDisplayName());
        statusField.setText(app != null && contact.getUsername() != null
                ? app.formatPresence(contact, true, false) : null);
        PresenceStatus presence = contact.presence;
        int state = presence != null ? presence.presenceStatus : -1;
        presenceIcon.image = BaseTheme.getInstance().getImage(
                state == 0 ? 70 : state == 2 ? 72 : state == 9 ? 73 : -1);
        Image image = app == null || app.buddyIcon == null ? null
                : app.buddyIcon.getIcon(contact.getUsername(), app.getAvatarWidth(), app.getAvatarHeight());
        picture.image = image == null ? null : new Icon(image, null, 0, 0, 0, 0);
        invalidateLayout();
    }

    /** Icon and picture at the left, the name over the presence text, the button at the right. */
    public void layout() {
        super.layout();
        int width = textView.getWidth();
        int height = textView.getHeight();
        optionsButton.build();
        int buttonWidth = optionsButton.getWidth();
        optionsButton.setBounds(width - buttonWidth, (height - optionsButton.getHeight()) / 2,
                buttonWidth, optionsButton.getHeight());
        presenceIcon.updateBounds();
        presenceIcon.setPosition(4, (height - presenceIcon.getHeight()) / 2);
        int x = 8 + presenceIcon.getWidth();
        picture.updateBounds();
        picture.setPosition(x, (height - picture.getHeight()) / 2);
        x += picture.image == null ? 0 : picture.getWidth() + 4;
        int textWidth = width - x - buttonWidth - 4;
        int top = (height - TextMetrics.rowHeight - TextMetrics.subRowHeight) / 2;
        nameField.setBounds(x, top, textWidth, TextMetrics.rowHeight);
        statusField.setBounds(x, top + TextMetrics.rowHeight, textWidth, TextMetrics.subRowHeight);
    }
}
