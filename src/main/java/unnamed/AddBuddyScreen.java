/*
 * Form screen for adding a contact: it lays out a table view, lazily creates text fields seeded
 * from stored values, validates the entered name and sends an invite through the buddy service.
 * The stored strings (contactName, inviteMessage, groupName, nickname) are shared state.
 * setContact fills them, the field getters copy them into new widgets, and syncFieldsFromWidgets
 * copies widget text back before validateAndSubmit and sendInvite read them. Subclasses supply the
 * table rows, the error message id and cell-change handling. The submitted flag decides whether
 * onDestroy wipes the form or keeps it for the next visit.
 */
package unnamed;

import java.util.Enumeration;

public abstract class AddBuddyScreen extends ListFormScreen implements DialogListener, 
    TableSource, KeyHandler, TextEditorListener, CheckBoxListener {

  /**
   * Created on first getNameField call; from then on its text, not contactName, is what validation
   * uses, after syncFieldsFromWidgets copies it back.
   */
  public TextField nameField = null;
  public TextField messageField = null;
  /**
   * Only read here, during syncFieldsFromWidgets, and only when a subclass has set it.
   */
  public PrefixedTextCell  groupChooser = null;   // drop down list of loaded groups
  public TextField nicknameField = null;
  public PopupMenu groupMenu = null;
  /**
   * Matched by exact, case-sensitive name in findGroupEntry; with no match sendInvite passes this
   * string as the group name.
   */
  public String groupName = "";
  public String nickname = "";
  public boolean enabled = true;
  
  /** value is stored until the field is created */
  public String contactName = "";
  
  /** value is stored until the field is created */
  public String inviteMessage = "";

  public String pendingGroupName = null;

  /** The submitted field controls clearing of this screen */
  public boolean submitted = false;

  /**
   * Assigned only by showAlert on the serviceId 10007 path; other services show the alert without
   * keeping a reference.
   */
  public AlertDialog dialog = null;
  
  public AddBuddyScreen() {
    setTitle(LocalStrings.getString(1021));
  }

  public final TableView createRootFrame() {
    // The same screen object is passed for both constructor arguments; the item page has zero
    // padding.
    TableView list = new TableView(this, this);
    list.setStyle(1);
    BasePage itemPage = new BasePage();
    itemPage.padding = 0;
    list.page = itemPage;
    return list;
  }

  public final void disable() {
    enabled = false;
  }

  /**
   * Null becomes empty so the length and indexOf calls in validateAndSubmit cannot fail; the
   * values reach the widgets only if the fields have not been created yet, because the getters
   * seed text only at creation.
   */
  public final void setContact(String name, String message) {
    if (name == null) {
      name = "";
    }
    if (message == null) {
      message = "";
    }
    contactName = name;
    inviteMessage = message;
  }

  public void onTextEntered(String text) {
  }
  
  public final boolean onStart() {
    super.onStart();
    return true;
  }

  public final void setupSoftKeys() {
    if (AppConfig.useIconSoftKeys) {
      setLeftKeyIcon(1);
      setRightKeyIcon(3);
      return;
    }
    setLeftKeyLabel(1077);
    setRightKeyLabel(1056);
  }
  
  public final void layoutFrame(TableView list) {
    final BasePage itemPage = list.page;
    if (itemPage != null) {
      // The page is laid out against the list's content width before the list takes its bounds.
      itemPage.layout(list.getContentWidth(), bounds);      
    }
    list.setBounds(bounds);
  }
 
  public void onCreate() {
    super.onCreate();
    getRootFrame().reset();
    // Subscribes to events 9 and 11; onDestroy unsubscribes the same pair.
    EventBus.subscribe(this, 9, null);
    EventBus.subscribe(this, 11, null);
  }
  
  public final void onDestroy() {
    super.onDestroy();

    // clear the following fields after a successful submission
    if (submitted) {
      contactName = "";
      inviteMessage = "";
      groupName = "";
      nickname = "";
      groupChooser = null;
      nameField = null;
      messageField = null;
      nicknameField = null;      
      submitted = false;
      enabled = true;
    }
    
    EventBus.unsubscribe(this, 9, null);
    EventBus.unsubscribe(this, 11, null);
  }

  /**
   * Get the contact name field.
   * @param label
   * @return
   */
  public final TextField getNameField(String label) {
    if (nameField == null) {
      nameField = new TextField(null, this);
      nameField.setLabel(label);
      nameField.setText(contactName);
      // Only the name field gets input mode 1.
      nameField.editor.inputMode = 1;
    }
    return nameField;
  }

  /**
   * Get the invite message field.
   * @param label
   * @return
   */
  public final TextField getMessageField(String label) {
    if (messageField == null) {
      messageField = new TextField(null, this);
      messageField.setLabel(label);
      messageField.setText(inviteMessage);
    }    
    return messageField;
  }

  /**
   * Get the nickname field.
   * @param label
   * @return
   */
  public final TextField getNicknameField(String label) {
    if (nicknameField == null) {
      nicknameField = new TextField(null, this);
      nicknameField.setLabel(label);
      nicknameField.setText(nickname);
    }    
    return nicknameField;
  }

  /**
   * Update local variables from field contents 
   */
  public final void syncFieldsFromWidgets() {
    // Each value is copied only from a widget that exists; a value whose widget was never created
    // keeps its earlier content.
    if (nameField != null) {
      contactName = nameField.getText();
    }
    if (groupChooser != null) {
      groupName = groupChooser.getText();  
    }
    if (messageField != null) {
      inviteMessage = messageField.getText();
    }
    if (nicknameField != null) {
      nickname = nicknameField.getText();
    }
  }
  
  public final int getHeaderHeight(TableView list, int section) {
    return 20;
  }

  public int getRowHeight(TableView list, int section, int row) {
    return 52;
  }

  public String getSectionTitle(TableView list, int section) {
    return null;
  }

  /**
   * Zero sections means an empty table unless a subclass overrides the table source methods.
   */
  public int getSectionCount(TableView list) {
    return 0;
  }

  public int getRowCount(TableView list, int section) {
    return 0;
  }

  public TableCell createCell(TableView list, int section, int row) {
    return null;
  }

  public void onCellChosen(TableCell cell, TableView list, int section, int row) {
  }

  public int getCellWidth(TableView list, int section, int row) {
    return 0;
  }

  /** marks the screen as submitted and leaves it */
  public final void submit() {
    // The flag is set before finish so that a later onDestroy clears the form.
    submitted = true;
    finish();   
  }
  
  public final void onEvent(CheckBox e) {
  }

  public final boolean handleKey(int keyCode, int action) {
    boolean handled = false;
    
    // Actions 0, 1 and 4 go to the root frame; 7, 8 and 9 submit without validation and leave
    // handled false, so the superclass still sees the key.
    switch (action) {
      case 0:
      case 1:
      case 4:
        {
          KeyHandler rootFrame = getRootFrame();
          if (rootFrame != null) {
            handled = rootFrame.handleKey(keyCode, action);
          }
          break;
        }
      case 7:
      case 8:
      case 9:
        submit();
        break;
      default:
        break;
    }
    if (!handled) {
      handled = super.handleKey(keyCode, action);
    }
    return handled;
  }
  
  public boolean onCellClick(TableView list, int section, int row) {
    return true;
  }
  
  /**
   * Linear scan that skips null entries and returns the first group whose name equals the argument
   * exactly, or null when none does.
   */
  private ContactGroup findGroupEntry(String groupName) {
    Enumeration e = app.groupDatabase.elements();
    while (e.hasMoreElements()) {
      ContactGroup group = (ContactGroup) e.nextElement();
      
      if (group == null) {
        continue;
      }
      if (group.name.equals(groupName)) {
        return group;
      }
    }
    return null;
  }
  
  /** message id shown when the contact id is not valid */
  public abstract int getErrorCode();

  /** Validates the contact fields and sends the invite when they pass */
  public final void validateAndSubmit() {
    // Widget text must be copied first, otherwise the checks below would test stale stored values.
    syncFieldsFromWidgets();
    
    // the contact name field is required
    if (contactName.length() == 0) { 
      showAlert(1134);
      return;
    }
    
    if (!app.isValidId(contactName)) {
      showAlert(getErrorCode());
      return;
    }
    
    ContactEntry contact = null;
    // For service 10007 the name is cut at the first occurrence of local string 70, so "abc" +
    // that string + "xyz" is looked up as "abc"; without it the whole name is used.
    if (serviceId == 10007) {
      int indexOfSuffix;
      String lookupName;
      if ((indexOfSuffix = contactName.indexOf(LocalStrings.getString(70))) != -1) {
        lookupName = contactName.substring(0, indexOfSuffix); 
      } else {
        lookupName = contactName;
      }
      contact = app.getContactList().find(lookupName);
    } else {
      contact = app.getContactList().find(contactName);
    }
    
    // For service 10001 an unmatched name is retried without its domain: "bob@host" is looked up
    // as "bob".
    if (contact == null && serviceId == 10001) {
      int indexOfDomain = contactName.indexOf("@");
      String identityToCheck;
      if (indexOfDomain == -1) {
        identityToCheck = contactName;
      } else {
        identityToCheck = contactName.substring(0, indexOfDomain);
      }
      contact = app.getContactList().find(identityToCheck);
    }
    
    // cannot add self
    if (contactName.toLowerCase().equals(app.getUserId().toLowerCase())) {
      showAlert(1081);
      return;
    }
    // contact already in the list
    if (contact != null && contact.friend) {
      showAlert(1080);
      return;
    }
    
    sendInvite();
    submitted = true;
    finish();        
  }  
  
  /** Display the alert. */      
  public final void showAlert(int msgId) {
    if (serviceId == 10007) {
      dialog = new AlertDialog(null, LocalStrings.getString(msgId), this, 1010);
      dialog.show();
      return;
    }
    AlertDialog alert = new AlertDialog(null, LocalStrings.getString(msgId), this, 1010);
    alert.show();
  }
  
  /** Send invite to group/contact */
  public final void sendInvite() {
    // The id passes through checkTrimDomain before sending; a known group goes to addBuddyToGroup
    // as an object, otherwise groupName goes to addBuddy as a plain string.
    final ContactGroup group = findGroupEntry(groupName);
    final String id = app.checkTrimDomain(contactName);

    if (group == null) {
      context.getBuddyService().addBuddy(groupName, id, inviteMessage, nickname);
      return;
    }
    context.getBuddyService().addBuddyToGroup(group, id, inviteMessage, nickname);
  }

  /** Not used in this implementation */
  public final void onAdded(TextEditor e) {
  }

  /** Not used in this implementation */
  public final boolean onCommand(TextEditor e, int cid, int value, String text) {
    return false;
  }

  /** Not used in this implementation */
  public final boolean onOpen(TextEditor e) {
    return false;
  }
  
  /** Not used in this implementation */
  public final boolean canSelect(TextEditor e) {
    return false;
  }

  /** Not used in this implementation */
  public final void onEdited(TextEditor e) {
  }
 
  public final void onRestore(int type) {
    super.onRestore(type);
    // After a restore the current text editor is refocused, but only if it belongs to this
    // screen's list and the screen is active.
    if (TextEditor.current() != null) {  
      selectItem(TextEditor.current());
    }
  }

  private void selectItem(TextEditor e) {
    TableView list;
    if (active && (list = getRootFrame()) != null && list.contains(e)) {
      list.focus(e);
    }
  }

  public final void onChanged(TextEditor e, int value) {
    // Clears the busy indicator and redraws whenever an editor reports a change.
    setBusy(false);
    refresh();
  }

  /** Not used in this implementation */
  public final void onToggled(TextEditor e, boolean on) {
  }

  /** Implementation differs based on the context. */
  public abstract void onCellChanged(TableView list, int section, int row);
}
