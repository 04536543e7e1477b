package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Base for messenger services. It keeps the logged-in user's presence in statusInfo and turns chat
 * and service callbacks into store updates and AppEvent posts. getChatDatabase, getContactList and
 * getMessageStore return null here, so subclasses must override them before any handler runs.
 */
public abstract class MessengerBaseApp extends BaseApp implements ChatEventListener, ServiceCallback {

	/** Group Database. */
	public GroupDatabase groupDatabase = null;

	/** Status. */
	public PresenceStatus statusInfo = new PresenceStatus(-2, "", false, 0);

	/** Chat Database. */
	public ChatDatabase chatDatabase;

	/** Message Container. */
	public MessageStore messageStore;

	/** Contact Information. */
	public ContactList contactList;

	/** Auxiliary data. */
	public AuxiliaryData auxiliary = null;

	/** Buddy icon. */
	public BuddyIconStore buddyIcon = null;

	/** TextFormatter. */
	public TextFormatter textFormatter = new StatusFormatter();

	private boolean visible = true;
	private boolean ignoreAlerts = false;

	/**
	 * Constructor
	 */
	public MessengerBaseApp(String protocolName, int serviceType) {
		super(protocolName, serviceType);
		this.contactList = null;
	}

	/**
	 * Marks the service for login if it has not started yet and the account is set up.
	 */
	public void autoConnect() {
		// Only -2 becomes -1, so repeated calls do nothing once the service is marked for login.
		if (getStatus() == -2 && isReady()) {
			setStatus(-1);
		}
	}

	public boolean hasContent(String s) {
		if (Strings.isEmpty(s)) {
			return false;
		}
		return true;
	}

	/**
	 * On service activate.
	 */
	public final void onSignInSuccess() {
        // The resend below runs only while ServiceStates reports this app pending or locked.
        if (!ServiceStates.isPendingOrLocked(appId)) {
            return;
        }
		super.onSignInSuccess();

		// If there are messages that are pending, retransmit them
		AppContext context = ManagerRegistry.getContext(appId);
        ImSession session = context.getTypedResponse();

		MessageStore messageStore = getMessageStore();
		ChatThread entry;
		ChatDatabase threads = getChatDatabase();

		// Each id in mailbox 1 is resent if its thread still exists. Ids whose message or thread
		// is gone are deleted, so they are not tried again on the next activation.
		Vector indices = messageStore.listAllIds(1);
		if (indices != null) {
			for (int j = 0; j < indices.size(); j++) {
                // Unboxing requires the vector to hold Long values; any other element type makes
                // this cast throw.
                long messageId = (Long) indices.elementAt(j);
				MessageDetails details = messageStore.findById(messageId, 1);
				boolean remove = false;

				if (details != null) {
					if ((entry = threads.getById(details.threadId)) != null) {
                        session.sendChatMessage(entry, details);
						// Resent messages stay in the store; only orphaned ids reach the delete
						// below.
						continue;
					}
					remove = true;
				} else {
					remove = true;
				}
				if (remove) {
					messageStore.deleteById(messageId, 1);
				}
			}
		}

		if ((appId == 10007) || (appId == 10009)) {
			session.reloadContactList(false);
		}

		context.changed = true;
	}

	/**
	 * On lists refreshed.
	 */
	public final void onListsRefreshed() {
		Log.debug("IMBaseApp.onListsRefreshed"); //$NON-NLS-1$
		if (isActive()) {
			sortMembers(null, false, true);
		}
	}

	/**
	 * On lists loaded.
	 */
	public final void onListsLoaded() {
		// Sorts without checking isActive. It then sets pending and clears changed and scheduled
		// before event 22 is posted.
		sortMembers(null, false, true);

		AppContext context = ManagerRegistry.getContext(appId);
		context.pending = true;
		context.changed = false;
		context.scheduled = false;
		EventBus.post(new AppEvent(22, this, null));
	}

	/** Contact changed */
	public final void onContactChanged(ContactEntry c) {
		// c is declared Contact, so this test is false only for null.
		if (c instanceof ContactEntry) {
			applyContactGroups(c);

			if (isActive()) {
				EventBus.post(new AppEvent(18, c, null));
			}
		}

		// Sorting and event 26 are skipped while the contact list reports busy.
		if (isActive() && !getContactList().busy) {
			sortMembers(c.getUsername(), true, false);
			EventBus.post(new AppEvent(26, this, null));
		}
	}

    public final void onGroupChanged(ContactGroup group) {
        if (group instanceof ContactGroup) {
            group.clear();
            if (isActive() && !getContactList().busy) {
                sortMembers(null, false, false);
                EventBus.post(new AppEvent(26, this, null));
            }
        }
    }

	/**
	 * Conversation was opened by user.
	 * 
	 * @param r
	 *            Record of the opened conversation.
	 */
	public final void onConversationOpened(ChatThread r) {
		AppContext context = ManagerRegistry.getContext(appId);
		context.openedThread = r;

		MessageDetails details;
		// A message held in the context's config is bound to the opened thread and sent now.
		if ((details = ManagerRegistry.getContext(appId).pendingMessage) != null) {
			details.threadId = r.id;
			context.getTypedResponse().sendChatMessage(r, details);
		}

		Hashtable hashtable = new Hashtable();
		hashtable.put("NOTI_PROP_SUBAPP_ID", new Integer(appId));
		EventBus.post(new AppEvent(16, null, hashtable));
	}

	/**
	 * Message was sent.
	 * 
	 * @param record
	 *            Conversation record.
	 * @param details
	 *            Message.
	 */
	public final void onMessageSent(ChatThread record, MessageDetails details) {
		// The display lock is held for the whole update and released in finally, even if the store
		// or refresh throws.
		DisplayManager.getInstance().lock();
		try {
			details.threadId = record.id;
			details.lastUpdate = System.currentTimeMillis();

			if (details instanceof MessageDetails) {
				// Any stored copy with the same id in mailbox 1 is deleted and the message set to
				// level 1. For app 10005 with filterPartialMessages on, this happens only for
				// sent messages.
				if (appId == 10005) {
					if( Config.filterPartialMessages ) {
						if (details.sendState == MessageDetails.SENT) {
							getMessageStore().deleteById(details.messageId, 1);
							details.setLevel((byte) 1);
						}
					} else {
						getMessageStore().deleteById(details.messageId, 1);
						details.setLevel((byte) 1);
					}
				} else {
					getMessageStore().deleteById(details.messageId, 1);
					details.setLevel((byte) 1);
				}
			}

			// Saving comes after the delete above; the reverse order would remove the message just
			// written.
			getMessageStore().save(details);
			notifyThread(details.threadId);
			ManagerRegistry.getNotifier(appId).refresh();
		} finally {
			DisplayManager.getInstance().unlock();
		}
	}

	/**
	 * A message being sent (SendMessageTask, before and after its request): until the server has
	 * taken it, it is kept in the outbox, which onSignInSuccess sends again after the next sign-in;
	 * once sent it moves to the inbox.
	 */
	public final void messageUpdated(ChatThread record, MessageDetails details) {
		if (details.sendState == MessageDetails.SENT) {
			onMessageSent(record, details);
			return;
		}
		details.setLevel((byte) 0);
		getMessageStore().save(details);
		notifyThread(record.id);
	}

	/**
	 * Notify message was received
	 * 
	 * @param record
	 *            Conversation record.
	 * @param contact
	 *            Contact of the conversation.
	 * @param details
	 *            Message.
	 */
	public final void onMessageReceived(ChatThread record, ContactEntry contact, MessageDetails details) {

		DisplayManager.getInstance().lock();
		try {
			details.lastUpdate = System.currentTimeMillis();

			// if needed, make sure that the regular fields are set
			MessageDetails md = null;
			// details is declared MessageDetails, so md stays null only when details is null.
			if (details instanceof MessageDetails) {
				md = details;

				BufferHandle handle = ManagerRegistry.getBufferHandle(appId);
				// Fields 0 and 1 are filled from the buffer handle only where their cooked value
				// is still 0.
				ensureField(md, handle, 0);
				ensureField(md, handle, 1);
			}

			// store this message to database
			getMessageStore().save(details);
			if (contact != null) {
				contact.unread = true;
			}

			// check to see if a duplicate exists
			long dupeMessageId = -1;
			boolean dupeTruncated = false;
			MessageDetails dupe = null;
			// Temporary push messages skip the duplicate search. A duplicate that is found is
			// deleted from the inbox, and its truncated flag decides the refresh below.
			if (!md.tempPushMessage && (dupe = getMessageStore().findDuplicate(md)) != null) {
				dupeTruncated = dupe.truncated;
				dupeMessageId = dupe.messageId;
				getMessageStore().deleteFromInbox(dupeMessageId, true);
			}

			notifyThreadEvent(details.threadId, true);

			// Refresh and log run for a new message, for one that replaced a truncated duplicate,
			// or for a temporary push. Replacing a complete duplicate stays silent.
			if (dupe == null || dupeTruncated || md.tempPushMessage) {
				ManagerRegistry.getNotifier(appId).refresh(!Config.app.isInFront());
				if (!Config.app.isInFront()) {
					ManagerRegistry.getNotifier(appId).logMessage(
							appId, 
							contact.getDisplayName(), 
							details.text, 
							System.currentTimeMillis());
				}
			}
		} finally {
			DisplayManager.getInstance().unlock();
		}
	}

	/**
	 * A cooked value of 0 means unset; any non-zero value is never overwritten.
	 */
	private void ensureField(MessageDetails details, BufferHandle handle, int field) {
		// First check to see if we need the field
		int currentVal = details.getCookedValue(handle.getKey(), field);
		if (currentVal == 0) {

			int newValue = handle.extractValue(details, field);

			details.setCookedValue(handle.getKey(), field, newValue);
		}
	}

    private void notifyThread(long threadId) {
        notifyThreadEvent(threadId, false);
    }

    /**
     * Event 17 carries the thread id, app id and direction flag. notifyThread always passes false.
     */
    private void notifyThreadEvent(long threadId, boolean isIncoming) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("NOTI_PROP_LONG_THREAD_ID", new Long(threadId));
        hashtable.put("NOTI_PROP_SUBAPP_ID", new Integer(appId));
        hashtable.put("NOTI_PROP_BOOL_IS_INCOMING", new Boolean(isIncoming));
        EventBus.post(new AppEvent(17, this, hashtable));
    }

    public final void onMessageEdited(ChatThread record, MessageDetails details) {
        details.threadId = record.id;
        details.lastUpdate = System.currentTimeMillis();
        if (details instanceof MessageDetails) {
            // The edited message replaces any stored copy with the same id in mailbox 1 before it
            // is saved again.
            getMessageStore().deleteById(details.messageId, 1);
            details.setLevel((byte) 1);
        }

        getMessageStore().save(details);
        notifyThread(details.threadId);
        ManagerRegistry.getNotifier(appId).refresh();
    }

	/**
	 * User deleted message.
	 * 
	 * @param record
	 *            Conversation record.
	 * @param him
	 *            Contact who wrote a message.
	 * @param details
	 *            Message.
	 */
    public final void onMessageDeleted(ChatThread record, ContactEntry him, MessageDetails details) {
        // The text comes from a fixed local string; getDeletedText does not read its argument.
        details.text = getDeletedText(him);
        details.threadId = record.id;
        details.lastUpdate = System.currentTimeMillis();

        getMessageStore().save(details);
        notifyThreadEvent(details.threadId, true);
        ManagerRegistry.getNotifier(appId).refresh(!Config.app.isInFront());
    }

    public final String getDeletedText(ContactEntry c) {
        return LocalStrings.getString(1097);
    }

	/**
	 * Update contact's presence status.
	 * 
	 * @param status
	 *            {@link PresenceStatus}
	 */
	public final void onPresenceChanged(PresenceStatus status) {
		// An equal status, as judged by PresenceStatus.equals, causes neither an update nor event
		// 24.
		if (!statusInfo.equals(status)) {
			// Fields are copied into the existing statusInfo object, which is never replaced.
			updateStatus(status.presenceStatus, status.customMessage, status.doNotDisturb, status.deviceType, status.isInvisibleTo);
			EventBus.post(new AppEvent(24, this, null));
		}
	}

	public PrefixIndex getPrefixIndex() {
		return null;
	}

	public final MessengerSettings getTypedSettings() {
		return (MessengerSettings)settings();
	}

	public final boolean isSettingEnabled() {
		return getTypedSettings().isShowOffline();
	}

	/** The settings screen's "show offline buddies"; the buddy list sorts by it. */
	public final boolean isShowOffline() {
		return isSettingEnabled();
	}

	/** The groups are sorted again for the new setting, and the lists are told (event 26). */
	public final void setShowOffline(boolean show) {
		getTypedSettings().setShowOffline(show);
		settings().flush();
		sortMembers(null, false, false);
		EventBus.post(new AppEvent(26, this, null));
	}

	/**
	 * @return The last presence status received for the logged in user.
	 */
	public final int getStatus() {
		return statusInfo.presenceStatus;
	}

	public final PresenceStatus getStatusSnapshot() {
		// A new object is returned; only its presence value differs from statusInfo.
		PresenceStatus snapshot = new PresenceStatus(statusInfo);
		int status = computeStatus();
		snapshot.setPresenceStatus(status);
		return snapshot;
	}

	public final int computeStatus() {
		int status = getStatus();
		boolean away = isAwayState();

		// Are we online?
		boolean online = isOnline();
		// Offline and not away gives -1, but -2 stays -2. Example: a stored 0 while offline and
		// not away is reported as -1.
		if (!online && !away) {
			if (status != -2) {
				status = -1;
			}
		}
		return status;
	}

	/**
	 * @return The status message for the logged in user.
	 */
	public final String getStatusText() {
		return statusInfo.customMessage;
	}

	/**
	 * Sets the presence status of the logged in user.
	 */
	public final void setStatus(int newStatus) {
		statusInfo.setPresenceStatus(newStatus);
	}

	public final void updateStatus(int newStatus, String customMessage, boolean doNotDisturb, int deviceType, boolean isInvisibleTo) {
		statusInfo.setPresenceStatus(newStatus);
		statusInfo.setCustomMessage(customMessage);
		statusInfo.setDoNotDisturb(doNotDisturb);
		statusInfo.setDeviceType(deviceType);

		this.statusInfo.setInvisibleTo(isInvisibleTo);
	}

	/**
	 * @return Whether or not we support typing.
	 */
	public final boolean isTypingEnabled() {
		return getTypedSettings().isTypingEnabled();
	}

	/**
	 * @param enabled
	 *            Whether or not we support typing.
	 */
	public final void setTypingEnabled(boolean enabled) {
		getTypedSettings().setTypingEnabled(enabled);
	}

	/**
	 * 
	 * @return the sign-in form's invisible check box
	 */
	public final boolean isSignInInvisible() {
		return getTypedSettings().isSignInInvisible();
	}

	/**
	 * Set the invisible checkbox option
	 * 
	 * @param invisible
	 *            Checkbox value.
	 */
	public final void setSignInInvisible(boolean invisible) {
		getTypedSettings().setSignInInvisible(invisible);
	}

	public boolean isSupported() {
		return false;
	}

	public final boolean isInvisibleTo() {
		return this.statusInfo.isInvisibleTo;
	}

	public final ChatDatabase getDatabase() {
		return getChatDatabase();
	}

	public final void applyAccount(String username, String password, boolean remember) {
		// Compare old param
		String oldUsername = getUserId();
		String oldPassword = getPassword();

		String newUsername = username;
		String newPassword = password;

		// Check all the parameters and if there is a change, force logout.
		boolean changed = false;

		// Nulls on either side become empty, so the comparisons below cannot throw.
		if (oldUsername == null) {
			oldUsername = "";
		}
		if (oldPassword == null) {
			oldPassword = "";
		}
		if (newUsername == null) {
			newUsername = "";
		}
		if (newPassword == null) {
			newPassword = "";
		}

		// The comparison is case-sensitive. A new username reloads the stores and sets the id
		// before the settings are saved.
		if (newUsername.compareTo(oldUsername) != 0) {
			changed = true;

			reloadStores();
			setUserId(newUsername);
			settings().setRememberPassword(remember);
			settings().setSyncPending(true);
		}

		// Any non-empty password counts as a change, even an identical one. Only empty-to-empty
		// leaves changed false.
		if (newPassword.length() > 0 || newPassword.compareTo(oldPassword) != 0) {
			changed = true;
		}

		if (settings().isSavePassword()) {
			setPassword(newPassword);
		}

		// Something changed, force re-connection.
		if (changed) {
			setHasToken(false);
		}
		// Same rule as autoConnect. It runs after setHasToken(false), so a changed account is
		// marked for login again.
		if (getStatus() == -2 && isReady()) {
			setStatus(-1);
		}

		// Settings are saved even when nothing changed.
		settings().flush();
	}

	public final void reloadStores() {
		// Read before super.reloadStores() runs. The message store is reopened only if the stores
		// were open before the call.
		boolean opened = this.dbOpened;
		super.reloadStores();

		try {
			if (!opened) {
				return;
			}
			getMessageStore().open();
		} catch (Exception e) {
			Log.debug("Message DB is not exists. Deleting failed."); //$NON-NLS-1$
		}
	}

	public final void syncContactList() {
		ContactList list = getContactList();
		// A load failure is logged, and the loop below still walks whatever the list holds.
		if (list.isLoaded() == false) {
			try {
				list.load();
			} catch (Exception ex) {
				Log.debug(ex);
			}
		}

		// Add the contacts to the index
		for (ContactEntry c = list.first(); c != null; c = list.next()) {
			list.updatePresence(c.getUsername(), c.presence);
			applyContactGroups(c);
		}

		sortMembers(null, false, false);
	}

	/**
	 * Apply contact entry to contact groups.
	 */
	public final void applyContactGroups(ContactEntry contact) {
		// Contacts without a username are left out of every group.
		if( contact.getUsername() == null ) {
			return;
		}
		
		ContactGroup group;

		String[] groups = contact.getGroups();
		// A friend with no groups is put in the default group, which is created if needed.
		if (contact.friend) {
			if (groups == null || groups.length < 1) {
				groups = new String[1];
				groups[0] = groupDatabase.getDefaultGroupId();

				group = groupDatabase.getOrCreate(groups[0]);
				groupDatabase.add(group);
			}
		}

		String targetId;
		int len;
		boolean fnd;
		Enumeration groupEnum = groupDatabase.elements();

		// Search for groups for this user in this service
		while (groupEnum.hasMoreElements()) {
			fnd = false;
			if ((group = (ContactGroup) groupEnum.nextElement()) != null) {
				// See if he is supposed to be in this group
				if (contact.friend) {
					// groups is non-null here, because friends without groups were given the
					// default group above.
					len = groups.length;
					for (int i = 0; i < len; i++) {
						targetId = groups[i];
						if (group.displayName.equalsIgnoreCase(targetId)) {
							fnd = true;
							group.addEntry(contact.getUsername(), contact.displayName);
						}
					}
				}
				if (!fnd) {
					group.removeEntry(contact.getUsername());
				}
			}
		}
	}
    
	public ChatDatabase getChatDatabase() {
        return null;
    }
	
    public ContactList getContactList() {
        return null;
    }

	public MessageStore getMessageStore() {
        return null;
	}

	public final boolean isReady() {
		String username = getUserId();
		String password = getPassword();
		boolean hasToken = hasToken();
		// Requires a non-empty username, and either a non-empty getPassword() value or
		// hasToken().
		if (username == null || username.length() <= 0 || ((password == null || password.equals("")) && !hasToken)) {
			return false;
		}
		return true;
	}
	
    public final String resolveSender(MessageDetails msg) {
		return resolveName(msg.from);
	}
	
    public final String resolveName(String senderId) {
		ContactEntry contact = getContactList().find(senderId);
		if (contact == null) {
			return senderId;
		}

		return contact.getDisplayName();
	}
    
	public final int getConnectionMode() {
		int result = 0;
		// Returns 6 when offline and suspended, closing, or logged in but paused or inactive.
		// Returns 3 when online and 0 otherwise. && binds tighter than ||.
		if (!isOnline() && (isSuspended() || isClosing() || isLoggedIn() && (isPaused() || !isActive()))) {
			result = 6;
		} else if (isOnline()) {
			result = 3;
		}
		return result;
	}

	/**
	 * @return Get the number of unread messages.
	 */
	public final int countUnreadMessages() {
		// If we have threads in the current view, use it for the calculation.
		int total = 0;
		// Uses the view's own counter when it holds threads. Otherwise it opens the stores and
		// counts flag-1 messages per thread.
		if (getDatabase().size() > 0) {
			total = getDatabase().countUnread();
		}

		// Secondly, check the messages
		else {
			ChatDatabase database = getChatDatabase();
			MessageStore store = getMessageStore();

			try {
				database.open();
				store.open();
			} catch (Exception ex) {
				Log.debug(ex);
				// If either store fails to open, the count is 0 rather than an error.
				return 0;
			}

			database.rewind();

			ChatThread ref;
			for (int i = 0; i < database.recordCount(); i++) {
				ref = database.readRecord();
				if (ref == null) {
					continue;
				}

				long threadId = ref.id;
				// Records with thread id 0 are not counted.
				if (threadId != 0) {
					total += store.countByFlags((short) 1, false, threadId, 0);
				}
			}
		}
		return total;
	}

	public int getUnreadCount() {
		return -1;
	}

	public int getPendingCount() {
		return -1;
	}

	public int getSyncState() {
		return -1;
	}
	
	public final ChatDatabase getDb() {
		return getDatabase();
	}

	/**
	 * Close stores.
	 */
	public final void closeStores() {
		// Release order: stores first, then settings, then the buddy icon, which may be null.
		getContactList().close();
		getMessageStore().close();
		groupDatabase.close();
		getChatDatabase().close();
		getDatabase().reset();

		settings().clearIfSet();
		
		if( buddyIcon != null ) {
			buddyIcon.release();
		}
		
	}
	
	/**
	 * Open databases.
	 */
	public final void openStores() throws IOException, RecordStoreException {
		getMessageStore().open();
		getContactList().open();
		groupDatabase.load();

		// Syncing runs only when there are contacts or a sync is pending.
		if (getContactList().getCount() > 0 || getContactList().needsSync()) {
			syncContactList();
		}
	}

	public final void flushStores() {
		// Failures closing messages and contacts are logged so the later closes still run. The
		// chat, group and settings closes are not guarded.
		try {
			getMessageStore().close();
		} catch (Exception ex) {
			Log.debug("Message DB does not exists. Close failed."); //$NON-NLS-1$
		}

		try {
			getContactList().close();
		} catch (Exception ex) {
			Log.debug("Contacts DB does not exists. Close failed."); //$NON-NLS-1$
		}

		getChatDatabase().close();
		groupDatabase.close();

		settings().clearIfSet();
	}

	/**
	 * Index the message in our records.
	 * 
	 * @param details
	 *            {@link MessageDetails} to index.
	 * @param level
	 *            From which mailbox?
	 */
	public final void indexMessage(MessageDetails details, int level) {
		if (details == null) {
			return;
		}

		long threadId = details.threadId;
		// A thread entry is removed once its thread has no message left in this mailbox.
		MessageDetails last = getMessageStore().findNext(threadId, level);
		if (last == null) {
			getDatabase().removeById(threadId);
		}
	}

	/**
	 * Format the user presence.
	 */
	public final String formatPresence(ContactEntry c, boolean showOnline, boolean showOffline) {
		PresenceStatus presence = getContactList().getPresence(c.getUsername());
		String text = null;

		if (presence != null) {
			text = textFormatter.formatText(presence, showOnline, showOffline, false);
		}
		return text;
	}

	/**
	 * Format the username and presence together.
	 * 
	 * @param contact
	 *            Contact to format.
	 * @param showOnline
	 *            Does an online contact get a presence text?
	 * @param showOffline
	 *            Does an offline contact get a presence text?
	 * @return Formatted string.
	 */
	public final String getDisplayLabel(ContactEntry contact, boolean showOnline, boolean showOffline) {
		if (contact == null) {
			return "";
		}
		String presence = formatPresence(contact, showOnline, showOffline);
		String text;
		if (presence != null && presence.length() > 0) {
			// Example: "Ann" with presence "Away" gives "Ann - Away". An empty presence gives the
			// name alone.
			text = new StringBuffer(String.valueOf(contact.getDisplayName())).append(" - ").append(presence).toString(); //$NON-NLS-1$
		} else {
			text = contact.getDisplayName();
		}
		return text;
	}

    public final void sortMembers(String name, boolean s, boolean significant) {
        try {
            ContactGroup group;
            Enumeration enumeration = groupDatabase.elements();
            boolean showOffline = isSettingEnabled();
            while (enumeration.hasMoreElements()) {
                // Null groups are skipped. The thread yields after each group so other threads can
                // run during a long sort.
                if ((group = (ContactGroup) enumeration.nextElement()) != null) {
                    getContactList().sortGroup(group, showOffline, name, s);
                }
                Thread.yield();
            }
        } catch (Exception e) {
            Log.debug("IMBaseApp.sortMember thread exception", e);
        } finally {
            // dirty is set in finally, so it is set even if sorting throws.
            if (significant) {
                if (!super.dirty) {
                    super.dirty = true;
                }
            }
        }
    }

	/**
	 * Get the presence information for given contact.
	 * 
	 * @param userID
	 *            User ID
	 * @return {@link PresenceStatus}
	 */
	public final PresenceStatus getPresenceOf(String userID) {
		PresenceStatus presence = null;
		if (userID != null) {
			if (getContactList().contains(userID)) {
				presence = getContactList().getPresence(userID);
			}
		}
		if (presence == null) {
			// A null or unknown user gets a fresh -2 status; the result is never null.
			presence = new PresenceStatus(-2);
		}
		return presence;
	}

	public final void onAuthSucceeded(String userID, String service, String credential) {
		ContactList contactList = getContactList();
		ContactEntry c = contactList.find(userID);
		if (c != null) {
			updateContact(c, null);
		}
	}

	public final void onLoginResult(String username, String session, String token, boolean resume) {
		ManagerRegistry.getNotifier(appId).onLoginResult(username, session, token, resume);
	}

	/**
	 * Clears the friend flag of a contact and re-sorts the groups.
	 */
	public final void updateContact(ContactEntry c, ContactGroup group) {
		// The group argument is not used.
		c.setFriend(false);

		getContactList().update(c);
		if (isActive() && !getContactList().busy) {
			sortMembers(null, false, false);
			EventBus.post(new AppEvent(26, this, null));
		}
	}

	public final String getTitle() {
		return LocalStrings.getString(1047);
	}
	
	public final void sendSystemMessage(ChatThread record, ContactEntry contactee) {
		MessageDetails details = getMessageStore().newMessage();
		
		details.text = Strings.format(LocalStrings.getString(1100), new String[] { 
				contactee.getDisplayName() 
		});
		
		long now = System.currentTimeMillis();
		details.timestamp = now;
		details.lastUpdate = now; 
		details.threadId = record.id;
		details.flagged = true;
		
		getMessageStore().save(details);
		notifyThread(details.threadId);
	}

	public final void onTypingChanged(ChatThread record, ContactEntry contact) {
		if (record.aliasCount() > 1) {
			String[] users = record.aliases();
			// For multi-user chats, one system message is sent per participant found in the
			// contact list. One-to-one chats get none.
			for (int i = 0; i < users.length; i++) {
				ContactEntry c = getContactList().find(users[i]);
				if (c != null) {
					sendSystemMessage(record, c);
				}
			}
		}
	}

	/**
	 * Resets the service state and notifies the user.
	 * 
	 * @param reason
	 *            Reason code selecting the message shown.
	 */
	public final void onConnectionLost(int reason) {
		ServiceStates.clearState(this.appId);
		settings().setConnecting(false);
		ViewController manager = ManagerRegistry.getBuddyList(this.appId);
		if (manager.modal != null) {
			manager.dismissModal();
		}
		ManagerRegistry.getContext(this.appId).resetFlags();
		EventBus.post(new AppEvent(23, this, null));
		String message = null;
		// Reason 28 picks its own message; every other reason shares one.
		if (reason == 28) {
			message = LocalStrings.getString(1169);
		} else {
			message = LocalStrings.getString(1089);
		}
		AlertDialog alert = new AlertDialog(null, message, this, 1010);
		alert.show();
		if (!Config.app.isInFront()) {
			ManagerRegistry.getNotifier(this.appId).logMessage(this.appId, "", message, System.currentTimeMillis());
		}
	}

	public final void notifyUpdate() {
		EventBus.post(new AppEvent(19, this, null));
	}	

	public final void onListUpdated(Vector vector) {
		ManagerRegistry.getContext(this.appId).scheduled = false;
		Enumeration enumeration;
		// With no vector given, a list is built from the contact usernames, skipping null and
		// empty names.
		if (vector == null && (enumeration = getContactList().elements()) != null) {
			vector = new Vector(10, 5);
			while (enumeration.hasMoreElements()) {
				ContactEntry contact;
				String name;
				if ((contact = (ContactEntry) enumeration.nextElement()) != null
						&& (name = contact.getUsername()) != null
						&& name.length() > 0) {
					vector.addElement(name);
				}
			}
		}
		ManagerRegistry.getContext(this.appId).ignoredIds = vector;
		// The contacts on the list are blocked, the others not.
		for (enumeration = getContactList().elements(); enumeration.hasMoreElements();) {
			ContactEntry contact = (ContactEntry) enumeration.nextElement();
			contact.setBlocked(vector.contains(contact.getUsername()));
		}
		EventBus.post(new AppEvent(25, this, null));
	}

	public final void onRequestFailed(String userID, int code, String errorMsg) {
		ManagerRegistry.getContext(appId).scheduled = false;

		IgnoreListScreen ignoreList = ManagerRegistry.getIgnoreList(appId);
		if (ignoreList != null) {
			ignoreList.closeModal();
		}

		// Codes 10, 3, 4 and 15 reach the user with their own text. Code 3 is reported as 15 with
		// fixed text. Any other code gets a generic error.
		if (code == 10
				|| code == 3
				|| code == 4
				|| code == 15) {
			if (code == 3) {
				onError(15, "Already Ignored");
			} else {
				onError(code, errorMsg);
			}
		} else {
			reportError(1000, 1161);
		}
	}

	public final void onPresenceFailed(PresenceStatus status, int code, String errorMsg) {
		onError(code, errorMsg);
	}
	
	public final void onNotify(int code, String message) {
		ManagerRegistry.getContext(appId).scheduled = false;

		// Destroy the modal
		IgnoreListScreen ignoreList = ManagerRegistry.getIgnoreList(appId);
		if (ignoreList != null) {
			ignoreList.closeModal();
		}

		onError(code, message);
	}

	public final void onAuthFailed(String service, String username, int reason, String info) {
		onError( reason, info );
	}

	public final void onGroupFailed(ContactGroup group, String service, int code, String info) {
		reportError( 1000, 1160 );
	}

	public final void onContactStatus(ContactEntry contact, boolean added, int reason, String info) {
		reportError(1000, 1162);
	}
	
	public final void onAuthError(String service, String username, int code, String message) {
	    onError(code, message);
	}

	public final void onStatusError(int status, String errorMsg) {
        // Status 29 is reported as code 2000 with a composed local message. Event 45 is posted in
        // every case.
        if (status == 29) {
            onError(2000, String.valueOf(LocalStrings.getString(1022)) + ": " + LocalStrings.getString(1042));
        } else {
            onError(status, errorMsg);
        }

        EventBus.post(new AppEvent(45, this, null));
	}

	/** The message stays in the outbox, so the next sign-in sends it again (onSignInSuccess). */
	public final void onMessageFailed(ChatThread record, MessageDetails details, int code, String errorMsg) {
		onError(code, errorMsg);
	}

	public final void onRequestError(String userID, int code, String errorMsg) {
		onError(code, errorMsg);
	}

	public final boolean tryLogin() {
        boolean fatal = false;
		// When already online, this returns false at once. It returns true only when signIn
		// fails, and then the context is marked ready.
		if (!isOnlineState()) {
			ServiceStates.setStatePending(appId);
			AppContext context = ManagerRegistry.getContext(appId);
			PresenceStatus status = new PresenceStatus(0);

			// With the invisible flag set, the login request goes out invisible.
			if (isSignInInvisible()) {
				status.setInvisibleTo(true);
			}

			ImSession session = context.getSession();
			session.accountId = getUserId();
			session.password = getPassword();
			if (session.signIn(status)) {
				// login successful
				ServiceStates.clearState(appId);
				fatal = false;
			} else {
				fatal = true;
				context.ready = true;
				return fatal;
			}
		}
		return fatal;
	}
	
	public final void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		// The prompt appears once, because sync pending is cleared and saved right after.
		if (Config.syncPromptEnabled && enabled && settings().isSyncPending()) {
			AlertDialog dialog = new AlertDialog(null, LocalStrings.getString(1095), this, 1010);
			dialog.show();

			settings().setSyncPending(false);
			settings().flush();
		}
	}
	
	public final void onSignOutSuccess() {
		// When saving is off, the stored password is cleared before super.onSignOutSuccess() runs.
		if (!settings().isSavePassword()) {
			settings().setRememberPassword(false);
			settings().setPassword("");
		}
		
		super.onSignOutSuccess();

		settings().setConnecting(false);
		if (!Config.persistentModal) {
			ViewController manager = ManagerRegistry.getBuddyList(appId);
			if (manager.modal != null) {
				manager.dismissModal();
			}
		}
	}
	
    public final void onVisibilityChanged(boolean foreground) {
        visible = foreground;
    }

    /** Push notifications were turned on or off: the screens, which show it, are painted again. */
    public final void refreshNotifications() {
        ManagerRegistry.getNotifier(appId).refresh();
    }
	
    public final boolean processRecipients(String recipientString) {
        boolean valid = true;
        String current;
        // Null, unsplittable or empty input is invalid.
        if (recipientString == null) {
            return false;
        }
        String[] recipients = DataUtils.split(recipientString, ';');
        if (recipients == null) {
            return false;
        }
        int count = recipients.length;
        if (count == 0) {
            return false;
        }
        ContactEntry contact = null;
        for (int i = 0; i < count; i++) {
            current = recipients[i];
            // An empty entry, as in "a;;b", ends the check as invalid.
            if (Strings.isEmpty(current)) {
                valid = false;
                break;
            }
            contact = getContactList().find(recipients[i]);
            // only friends and blocked contacts are checked further
            if (contact != null && !contact.friend && !contact.blocked) {
                contact = null;
            }
            // A blocked recipient fails unless ignoreAlerts is set. While visible, a friend with
            // no presence, or with status -2 or -1, fails. The loop stops at the first failure, so
            // at most one dialog is shown.
            if (contact != null && !ignoreAlerts && contact.blocked) {
                valid = false;
                showLimitDialog(recipients[i]);
            } else {
                if (contact != null && this.visible) {
                    PresenceStatus temp;
                    if ((temp = contact.presence) == null
                            || temp.presenceStatus == -2
                            || temp.presenceStatus == -1) {
                        valid = false;
                        showNoticeDialog();
                    }
                }
            }
            if (!valid) {
                break;
            }
        }
        return valid;
    }

	public final void showLimitDialog(String recipient) {
		String header = null;
		String message = LocalStrings.getString(1133);
		new AlertDialog(header, message, this, 1010).show();
	}

	public final void showNoticeDialog() {
		String title = null;
		String text = LocalStrings.getString(1132);
		new AlertDialog(title, text, this, 1010).show();
	}

	// ---- members the screens call ------------------------------------------------------------

	/** A copy of the own presence, for a form to edit and compare with this one. */
	public final PresenceStatus getPresenceStatus() {
		return new PresenceStatus(statusInfo);
	}

	public final String getCustomStatus() {
		return statusInfo.customMessage;
	}

	public final boolean contains(String id) {
		return getContactList().find(id) != null;
	}

	/** The contact's display name, or the id when it is not a contact. */
	public final String getName(String id) {
		ContactEntry contact = getContactList().find(id);
		return contact != null ? contact.getDisplayName() : id;
	}

	public final int getCount() {
		return getContactList().getCount();
	}

	/** Groups list their offline members too. */
	public final boolean showsAllContacts() {
		return isShowOffline();
	}

	public final PresenceStatus getStatus(String id) {
		return getContactList().getPresence(id);
	}

	public final boolean hasPendingMessages() {
		return getPendingCount() > 0;
	}

	/** Keys of muted conversations (their IDs joined by commas); nothing mutes one, so none. */
	public Vector mutedThreads = null;

	/** The conversation list's row icons: this theme has no image for muted, unread or read. */
	public final int getMutedIconId() {
		return -1;
	}

	public final int getUnreadIconId() {
		return -1;
	}

	public final int getReadIconId() {
		return -1;
	}

	/** Whether the ID is one the service accepts: here any non-empty ID; services add rules. */
	public boolean isValidId(String id) {
		return !Strings.isEmpty(id);
	}

	/** The app's message history, made when the service connects. */
	public MessageHistory messageHistory = null;

	/** The service shut down: the stores are written and closed. */
	public final void onShutdown() {
		closeDatabase();
	}

	// ---- members the forms call --------------------------------------------------------------

	/** The size buddy pictures are shown at. */
	public abstract int getAvatarWidth();

	public abstract int getAvatarHeight();

	/** The own picture: the theme's default contact image (58). */
	public final Icon getAvatar() {
		return BaseTheme.getInstance().getImage(58);
	}

	/** The app's session with the server. */
	public final ImSession getConnection() {
		return ManagerRegistry.getContext(appId).getSession();
	}

	/** The message store dropped its oldest message: the screens of its thread are told. */
	public final void messageEvicted(MessageDetails message, int where) {
		notifyThread(message.threadId);
	}

	/** Whether the program is in the background. */
	public final boolean isPaused() {
		return !Config.app.isInFront();
	}
}
