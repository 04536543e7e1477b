/*
 * Typed wrapper over a PrefStore, with each setting kept under a fixed integer key. Every write
 * goes through store.put and then commits at once if the store reports it is dirty. setUsername
 * clears the sign-in fields when the user changes. setStatus and getStatus spread a PresenceStatus
 * over keys 22 to 25, with the presence code stored as a decimal string.
 */
package unnamed;

public final class SessionSettings {
    private final PrefStore store;

    public final String getUsername() {
        return store.getString(1);
    }

    /**
     * Changing to a different username wipes the sign-in fields first. The IM cookie, note,
     * command sequence, notifications and muted are kept. The first set, when no username is
     * stored, wipes nothing.
     */
    public final void setUsername(String username) {
        String current = getUsername();
        // The same username, or no stored one, keeps everything. clearAll also nulls key 1 before
        // the new name is written.
        if (current != null && !current.equals(username)) {
            clearAll();
        }
        setField(1, username);
    }

    public final String getServerHost() {
        return store.getString(16);
    }

    public final void setServerHost(String serverHost) {
        setField(16, serverHost);
    }

    public final String getNotifyServer() {
        return store.getString(17);
    }

    public final void setNotifyServer(String notifyServer) {
        setField(17, notifyServer);
    }

    public final String getImCookie() {
        return store.getString(19);
    }

    public final void setImCookie(String imCookie) {
        setField(19, imCookie);
    }

    public final String getPrimaryLoginId() {
        return store.getString(18);
    }

    public final void setPrimaryLoginId(String primaryLoginId) {
        setField(18, primaryLoginId);
    }

    public final String getToken() {
        return store.getString(3);
    }

    public final void setToken(String token) {
        setField(3, token);
    }

    public final String getSessionId() {
        return store.getString(15);
    }

    public final void setSessionId(String sessionId) {
        setField(15, sessionId);
    }

    public final String getYCookie() {
        return store.getString(4);
    }

    public final void setYCookie(String yCookie) {
        setField(4, yCookie);
    }

    public final String getTCookie() {
        return store.getString(5);
    }

    public final void setTCookie(String tCookie) {
        setField(5, tCookie);
    }

    public final String getCrumb() {
        return store.getString(6);
    }

    public final void setCrumb(String crumb) {
        setField(6, crumb);
    }

    public final boolean isNotificationsOn() {
        return store.getBoolean(14);
    }

    public final void setNotificationsOn(boolean on) {
        putBoolean(14, on);
    }

    public final String getNote() {
        return store.getString(20);
    }

    public final void setNote(String note) {
        putField(20, note);
    }

    public final boolean isMuted() {
        return store.getBoolean(26);
    }

    public final void setMuted(boolean muted) {
        putBoolean(26, muted);
    }

    /** Whether a rejoined session keeps its cached contact list instead of downloading it. */
    public final boolean isResumeSession() {
        return store.getBoolean(9);
    }

    /** Set while no contact list download is running. */
    public final void setBusy(boolean busy) {
        putBoolean(10, busy);
    }

    /** The push session key of the signed-in session. */
    public final String getSessionKey() {
        return store.getString(7);
    }

    public final String getSessionData() {
        return store.getString(8);
    }

    public final String getCommandSeq() {
        return store.getString(21);
    }

    public final void setCommandSeq(String commandSeq) {
        putField(21, commandSeq);
    }

    /**
     * A null status writes null and false to all four keys. For presence 2, key 22 holds "2".
     */
    public final void setStatus(PresenceStatus status) {
        if (status != null) {
            putField(22, Integer.toString(status.presenceStatus));
            putBoolean(23, status.doNotDisturb);
            putField(24, status.customMessage);
            putBoolean(25, status.isInvisibleTo);
        } else {
            putField(22, null);
            putBoolean(23, false);
            putField(24, null);
            putBoolean(25, false);
        }
    }

    public final PresenceStatus getStatus() {
        String presenceStatus = null;
        boolean doNotDisturb = false;
        String customMessage = null;
        boolean isInvisibleTo = false;
        try {
            // An empty key 22 means no saved status. A value that does not parse as an integer
            // ends in the catch and also returns null.
            if (Strings.isEmpty(presenceStatus = store.getString(22))) {
                return null;
            }
            doNotDisturb = store.getBoolean(23);
            customMessage = store.getString(24);
            isInvisibleTo = store.getBoolean(25);
            PresenceStatus status;
            (status = new PresenceStatus(Integer.parseInt(presenceStatus))).setDoNotDisturb(doNotDisturb);
            status.setCustomMessage(customMessage);
            status.setInvisibleTo(isInvisibleTo);
            return status;
        } catch (Exception ignored) {
            return null;
        }
    }

    public SessionSettings(PrefStore store) {
        this.store = store;
    }

    /**
     * Clears only the sign-in and server fields plus the saved status, and each write commits on
     * its own.
     */
    private void clearAll() {
        setToken(null);
        setCrumb(null);
        setYCookie(null);
        setTCookie(null);
        setField(1, null);
        setPrimaryLoginId(null);
        setServerHost(null);
        setNotifyServer(null);
        setSessionId(null);
        setStatus((PresenceStatus) null);
    }

    private void setField(int key, String value) {
        store.put(key, value);
        commitIfDirty();
    }

    /**
     * Same store-then-commit behaviour as setField, but callable from outside with any key.
     */
    public final void putField(int key, String value) {
        store.put(key, value);
        commitIfDirty();
    }

    public final void putBoolean(int key, boolean value) {
        store.put(key, value);
        commitIfDirty();
    }

    private void commitIfDirty() {
        if (store.dirty) {
            store.commit();
        }
    }
}
