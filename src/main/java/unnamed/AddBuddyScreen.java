package unnamed;

import java.util.Enumeration;

public abstract class AddBuddyScreen extends BaseWidget2 implements DialogListener, 
    ActionHandler, KeyHandler, TextEditorListener, CheckBoxListener {

  public TextField nameField = null;
  public TextField emailField = null;
  public PrefixedTextCell  typeField = null;   // drop down list of loaded groups
  public TextField groupField = null;
  public PopupMenu viewState = null;
  public String groupName = "";
  public String groupDescription = "";
  public boolean enabled = true;
  
  /** value is stored until the field is created */
  public String contactName = "";
  
  /** value is stored until the field is created */
  public String contactNote = "";

  public String pendingMessage = null;

  /** The submitted field controls clearing of this screen */
  public boolean submitted = false;

  public AlertDialog dialog = null;
  
  public AddBuddyScreen() {
    setTitle(LocalStrings.getString(1021));
  }

  public final Account createRootFrame() {
    Account account = new Account(this, this);
    account.setStyle(1);
    BasePage invRoot = null;
    invRoot = new BasePage();
    invRoot.padding = 0;
    account.page = invRoot;
    return account;
  }

  public final void disable() {
    enabled = false;
  }

  public final void setContact(String name, String note) {
    if (name == null) {
      name = "";
    }
    if (note == null) {
      note = "";
    }
    contactName = name;
    contactNote = note;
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
  
  public final void layoutFrame(Account currentFrame) {
    final Account account = (Account)currentFrame;
    
    final BasePage invRoot = account.page;
    if (invRoot != null) {
      invRoot.layout(account.getContentWidth(), bounds);      
    }
    account.setBounds(bounds);
  }
 
  public void onCreate() {
    super.onCreate();
    Account account = (Account)getRootFrame();
    account.reset();
    EventBus.subscribe(this, 9, null);
    EventBus.subscribe(this, 11, null);
  }
  
  public final void onDestroy() {
    super.onDestroy();

    // clear the following fields after a successful submission
    if (submitted) {
      contactName = "";
      contactNote = "";
      groupName = "";
      groupDescription = "";
      typeField = null;
      nameField = null;
      emailField = null;
      groupField = null;      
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
      nameField.editor.inputMode = 1;
    }
    return nameField;
  }

  /**
   * Get the contact email field.
   * @param label
   * @return
   */
  public final TextField getEmailField(String label) {
    if (emailField == null) {
      emailField = new TextField(null, this);
      emailField.setLabel(label);
      emailField.setText(contactNote);
    }    
    return emailField;
  }

  /**
   * Get the group name field.
   * @param label
   * @return
   */
  public final TextField getGroupField(String label) {
    if (groupField == null) {
      groupField = new TextField(null, this);
      groupField.setLabel(label);
      groupField.setText(groupDescription);
    }    
    return groupField;
  }

  /**
   * Update local variables from field contents 
   */
  public final void syncFieldsFromWidgets() {
    if (nameField != null) {
      contactName = nameField.getText();
    }
    if (typeField != null) {
      groupName = typeField.getText();  
    }
    if (emailField != null) {
      contactNote = emailField.getText();
    }
    if (groupField != null) {
      groupDescription = groupField.getText();
    }
  }
  
  public final int getCellHeight(Account ownerFrame, int frameId) {
    return 20;
  }

  public int getRowHeight(Account ownerFrame, int frameId, int level) {
    return 52;
  }

  public String getSectionTitle(Account ownerFrame, int frameId) {
    return null;
  }

  public int getSectionCount(Account ownerFrame) {
    return 0;
  }

  public int getRowCount(Account ownerFrame, int frameId) {
    return 0;
  }

  public TableCell createCell(Account ownerFrame, int frameId, int level) {
    TableCell cell = null;
    return cell;
  }

  public void renderCell(TableCell renderer, Account ownerFrame, int frameId, int level) {
  }

  public int getCellWidth(Account ownerFrame, int frameId, int level) {
    return 0;
  }

  /** marks the screen as submitted and leaves it */
  public final void submit() {
    submitted = true;
    finish();   
  }
  
  public final void onEvent(CheckBox e) {
  }

  public final boolean handleKey(int keyCode, int type) {
    boolean handled = false;
    
    switch (type) {
      case 0:
      case 1:
      case 4:
        {
          KeyHandler pv = getRootFrame();
          if (pv != null) {
            handled = pv.handleKey(keyCode, type);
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
      handled = super.handleKey(keyCode, type);
    }
    return handled;
  }
  
  public boolean onCellClick(Account ownerFrame, int frameId, int itemId) {
    return true;
  }
  
  private ContactGroup findGroupEntry(String groupName) {
    Enumeration e = ((MessengerBaseApp)store).groupDatabase.elements();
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
    syncFieldsFromWidgets();
    
    // the contact name field is required
    if (contactName.length() == 0) { 
      showAlert(1134);
      return;
    }
    
    if (!((MessengerBaseApp)store).isValidId(contactName)) {
      showAlert(getErrorCode());
      return;
    }
    
    ContactEntry contact = null;
    if (mode == 10007) {
      int indexOfSuffix;
      String lookupName;
      if ((indexOfSuffix = contactName.indexOf(LocalStrings.getString(70))) != -1) {
        lookupName = contactName.substring(0, indexOfSuffix); 
      } else {
        lookupName = contactName;
      }
      contact = ((MessengerBaseApp)store).getContactList().find(lookupName);
    } else {
      contact = ((MessengerBaseApp)store).getContactList().find(contactName);
    }
    
    if (contact == null && mode == 10001) {
      int indexOfDomain = contactName.indexOf("@");
      String identityToCheck;
      if (indexOfDomain == -1) {
        identityToCheck = contactName;
      } else {
        identityToCheck = contactName.substring(0, indexOfDomain);
      }
      contact = ((MessengerBaseApp)store).getContactList().find(identityToCheck);
    }
    
    // cannot add self
    if (contactName.toLowerCase().equals(store.getUserId().toLowerCase())) {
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
    if (mode == 10007) {
      dialog = new AlertDialog(null, LocalStrings.getString(msgId), this, 1010);
      dialog.show();
      return;
    }
    AlertDialog alert = new AlertDialog(null, LocalStrings.getString(msgId), this, 1010);
    alert.show();
  }
  
  /** Send invite to group/contact */
  public final void sendInvite() {
    final ContactGroup group = findGroupEntry(groupName);
    final String id = store.checkTrimDomain(contactName);

    if (group == null) {
      ((AppContext)controller).getBuddyService().addBuddy(groupName, id, contactNote, groupDescription);
      return;
    }
    ((AppContext)controller).getBuddyService().addBuddyToGroup(group, id, contactNote, groupDescription);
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
    if (TextEditor.current() != null) {  
      selectItem(TextEditor.current());
    }
  }

  private void selectItem(TextEditor e) {
    Account itemModel;
    if (active && (itemModel = getRootFrame()) != null && itemModel.contains(e)) {
      Account account = (Account)itemModel;
      account.focus(e);
    }
  }

  public final void onChanged(TextEditor e, int value) {
    setBusy(false);
    refresh();
  }

  /** Not used in this implementation */
  public final void onToggled(TextEditor e, boolean on) {
  }

  /** Implementation differs based on the context. */
  public abstract void onCellChanged(Account ownerFrame, int frameId, int itemId);
}
