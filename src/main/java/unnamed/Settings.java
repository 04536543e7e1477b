/*
 * Reads and writes login and notification preferences in a PrefStore opened under one key, with
 * each setting in its own numbered slot from 1 to 12. Some getters return a fixed default when the
 * slot is missing, while the rest pass through whatever the store gives. flush commits, and delete
 * closes an open store before destroying it.
 */
package unnamed;

public class Settings {

    public PrefStore store;
    private String key;
    private int flags;

    public Settings(String key, short flags) {
        this.key = key;

        this.flags = 0;
        // The upper 16 bits hold 5 and the caller's flags are ORed into the lower bits, so flags 3
        // give 0x50003. A negative short sign-extends and sets the upper bits too.
        this.flags = 5 << 16;
        this.flags = this.flags | flags;

        this.store = new PrefStore(this.key, this.flags, true);
    }

    public final void flush() {
        this.store.commit();
    }

    public final void delete() {
        clearIfSet();
        this.store.destroy();
    }

    public final boolean isSet() {
        return this.store.isOpen;
    }

    public final void clearIfSet() {
        if (this.store.isOpen) {
            this.store.close();
        }
    }

    public final String getUserId() {
        return this.store.getString(1);
    }

    /**
     * User IDs are stored lowercased, and null is stored unchanged.
     */
    public final void setUserId(String userId) {
        if (userId != null)
            userId = userId.toLowerCase();
        this.store.put(1, userId);
    }

    public final String getPassword() {
        return this.store.getString(2);
    }

    public final void setPassword(String password) {
        this.store.put(2, password);
    }

    public final boolean isEnabled() {
        return this.store.getBoolean(3);
    }

    public final void setEnabled(boolean newEnabled) {
        this.store.put(3, newEnabled);
    }

    public final boolean isLoggedIn() {
        // A missing slot defaults to false here and in hasToken and isLocked, to 16 in
        // getAlertFlags, and to true in isAlertsEnabled.
        if (!this.store.contains(7))
            return false;
        return this.store.getBoolean(7);
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.store.put(7, loggedIn);
    }

    public final boolean hasToken() {
        if (!this.store.contains(6))
            return false;
        return this.store.getBoolean(6);
    }

    public final void setHasToken(boolean hasToken) {
        this.store.put(6, hasToken);
    }

    public final int getAlertFlags() {
        int value = 16;
        if (this.store.contains(5)) {
            value = this.store.getInt(5);
        }
        return value;
    }

    public final void setAlertFlags(int flags) {
        this.store.put(5, flags);
    }

    public final boolean isAlertsEnabled() {
        if (!this.store.contains(9))
            return true;
        return this.store.getBoolean(9);
    }

    public final void setAlertsEnabled(boolean alertsOn) {
        this.store.put(9, alertsOn);
    }

    public final boolean isLocked() {
        if (!this.store.contains(8))
            return false;
        return this.store.getBoolean(8);
    }

    public final void setLocked(boolean newVal) {
        this.store.put(8, newVal);
    }

    /**
     * Unlike the guarded getters, this reads slot 10 without a contains check, as do isEnabled and
     * isSyncPending.
     */
    public final boolean isSavePassword() {
        return this.store.getBoolean(10);
    }

    public final void setRememberPassword(boolean remember) {
        this.store.put(10, remember);
    }

    public final boolean isSyncPending() {
        return this.store.getBoolean(11);
    }

    public final void setSyncPending(boolean pending) {
        this.store.put(11, pending);
    }

    /**
     * Slot 12 has no getter in this class.
     */
    public final void setConnecting(boolean connecting) {
        this.store.put(12, connecting);
    }

}
