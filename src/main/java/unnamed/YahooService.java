/*
 * Yahoo flavour of the messenger app, kept as a singleton that createInstance builds and sets up
 * once. Its contact list, chat database and message store are created lazily on first request
 * under fixed record-store names. A failed load posts app event 47, but the object is still
 * returned. It also normalizes and checks user ids, takes avatar size and the message-length limit
 * from the theme, and serves the shared settings from SettingsHolder.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public final class YahooService extends MessengerBaseApp {
	private boolean initialized = false;
	private static volatile YahooService instance = null;

	public YahooService() {
		super(LocalStrings.getString(5), MessengerMIDlet.APP_ID);
	}

	/**
	 * The flag makes repeated calls no-ops. Setup runs the base autoConnect first, then opens the
	 * group, icon and history stores.
	 */
	public final void autoConnect() {
		if(!this.initialized) {
			super.autoConnect();
			this.groupDatabase = new GroupDatabase("yahoogroups", true, this.getTitle());
			this.groupDatabase.autoFlush = true;
			this.buddyIcon = new BuddyIconStore(this, "yahooContactIcons", BaseTheme.getTheme().getValue(64, MessengerMIDlet.APP_ID), BaseTheme.getTheme().getValue(65, MessengerMIDlet.APP_ID));
			this.ensureDatabase();
			this.messageHistory = new MessageHistory();
			this.initialized = true;
		}
	}

	/**
	 * Synchronized so only one instance is built. autoConnect finishes before the volatile field
	 * publishes it, so getInstance sees either a set-up object or null.
	 */
	public static final synchronized void createInstance() {
		if(instance == null) {
			YahooService y = new YahooService();
			y.autoConnect();
			instance = y;
		}
	}

	public static final YahooService getInstance() {
		return instance;
	}

	public static final boolean isInstanceCreated() {
		return instance != null;
	}

	public final ContactList getContactList() {
		if(this.contactList == null) {
			this.contactList = new ContactList("yahoocon", this);

			try {
				this.contactList.load();
			} catch (RecordStoreException e) {
				this.postLoadFailed();
				Log.log(e);
			} catch (Exception e) {
				this.postLoadFailed();
				Log.log(e);
			}
		}

		return this.contactList;
	}

	private void postLoadFailed() {
		EventBus.post(new AppEvent(47, this, null));
	}

	public final boolean isSignedIn() {
		return ((YahooSettings)this.settings()).isSignedIn();
	}

	public final void setSignedIn(boolean signedIn) {
		((YahooSettings)this.settings()).setSignedIn(signedIn);
	}

	public final ChatDatabase getChatDatabase() {
		if(this.chatDatabase == null) {
			this.chatDatabase = new ChatDatabase("yahoochatdb", this);
		}

		return this.chatDatabase;
	}

	public final MessageStore getMessageStore() {
		if(this.messageStore == null) {
			this.messageStore = new MessageStore("yahoo_msg", this);

			try {
				this.messageStore.open();
			} catch (RecordStoreException e) {
				this.postLoadFailed();
				Log.log(e);
			} catch (IOException e) {
				this.postLoadFailed();
				Log.log(e);
			}
			catch (Exception e)
			{
				this.postLoadFailed();
				Log.log(e);
			}
		}

		return this.messageStore;
	}

	public final String normalizeId(String username) {
		if(username == null) {
			return username;
		} else {
			username = username.toLowerCase().trim();
			if(username.endsWith("@yahoo.com") && username.length() > 10) {
				username = username.substring(0, username.length() - "@yahoo.com".length());
			}

			return username;
		}
	}

	public final String checkTrimDomain(String id) {
		return this.normalizeId(id);
	}

	/**
	 * Only the part before the first '@' is scanned. It must start with a letter, may then hold
	 * letters, digits, '_' and at most one '.', and may not end in '.' or '_'. For example
	 * "jo.e_1" passes, while "1joe" and "a.b.c" fail. With an '@', the whole id must also be a
	 * valid e-mail address.
	 */
	public final boolean isValidId(String id) {
		if(!super.isValidId(id)) {
			return false;
		} else {
			int at = id.indexOf(64);
			String base = id;
			if(at >= 0) {
				base = id.substring(0, at);
			}

			int length = base.length();
			boolean malformed = false;
			boolean invalidCharacter = false;
			char dots = 0;
			if(length == 0) {
				malformed = true;
			}

			for(int i = 0; i < length && !malformed && !invalidCharacter; ++i) {
				char c = base.charAt(i);
				boolean alpha = c >= 97 && c <= 122 || c >= 65 && c <= 90;
				if(!alpha) {
					if(c == 46) {
						++dots;
					}

					if(i == 0) {
						malformed = true;
					} else if(dots > 1) {
						malformed = true;
					} else if(c < 48 || c > 57) {
						if(c != 46 && c != 95) {
							invalidCharacter = true;
						} else if(i == length - 1 && (c == 46 || c == 95)) {
							malformed = true;
						}
					}
				}
			}

			if(at >= 0 && !malformed && !invalidCharacter && !EmailAddress.isValid(id)) {
				malformed = true;
			}

			return !(malformed | invalidCharacter);
		}
	}

	public final int getAvatarWidth() {
		return BaseTheme.getTheme().getValue(69, MessengerMIDlet.APP_ID);
	}

	public final int getAvatarHeight() {
		return BaseTheme.getTheme().getValue(68, MessengerMIDlet.APP_ID);
	}

	public final Settings settings() {
		return SettingsHolder.get();
	}

	public final PrefixIndex getPrefixIndex() {
		return PrefixIndexHolder.get();
	}

	public final int getMaxMessageLength() {
		return BaseTheme.getTheme().getValue(75, MessengerMIDlet.APP_ID);
	}
}
