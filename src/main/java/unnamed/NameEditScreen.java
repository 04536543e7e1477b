package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A new group: the phone's text box takes its name, and the group is stored in the app's groups,
 * where the add-buddy form's group chooser finds it; the form chooses it.
 */
public final class NameEditScreen extends ViewController implements CommandListener {
    final Command save = new Command(LocalStrings.getString(1055), Command.OK, 1);
    private final Command cancel = new Command(LocalStrings.getString(1012), Command.BACK, 2);
    private int appId = 0;

    public final void initialize(int id) {
        appId = id;
    }

    public final void onAppear() {
        TextBox editor = new TextBox(LocalStrings.getString(1138), "", 64, TextField.ANY);
        editor.addCommand(save);
        editor.addCommand(cancel);
        editor.setCommandListener(this);
        Display.getDisplay(Config.midlet).setCurrent(editor);
    }

    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(Config.midlet).setCurrent(DisplayManager.getInstance());
        String name = ((TextBox) displayable).getString().trim();
        if (command == save && name.length() > 0) {
            GroupDatabase groups = ManagerRegistry.getContext(appId).getData().groupDatabase;
            // A name the groups already hold chooses that group: the groups keep one of a name.
            ContactGroup group = groups.findByName(name.toLowerCase());
            if (group == null) {
                group = groups.newGroup();
                group.setDisplayName(name.toLowerCase());
                group.setName(name);
                groups.save(group);
            }
            ManagerRegistry.getAddBuddyForm(appId).onNameChanged(group.name);
        }
        dismiss();
    }
}
