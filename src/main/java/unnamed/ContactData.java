package unnamed;

/**
 * Typed view over PrefStore keys. Every setter commits right away if the store has unsaved
 * changes.
 */
public final class ContactData {
    private final PrefStore store;

    public final String getUsername() {
        return store.getString(1);
    }

    /**
     * Changing to a different username wipes the profile fields first. Email, note, nickname,
     * favorite and muted are kept. The first set, when no username is stored, wipes nothing.
     */
    public final void setUsername(String username) {
        String current = getUsername();
        if (current != null && !current.equals(username)) {
            clearAll();
        }
        setField(1, username);
    }

    public final String getDisplayName() {
        return store.getString(16);
    }

    public final void setDisplayName(String displayName) {
        setField(16, displayName);
    }

    public final String getPhone() {
        return store.getString(17);
    }

    public final void setPhone(String phone) {
        setField(17, phone);
    }

    public final String getEmail() {
        return store.getString(19);
    }

    public final void setEmail(String email) {
        setField(19, email);
    }

    public final String getWebsite() {
        return store.getString(18);
    }

    public final void setWebsite(String website) {
        setField(18, website);
    }

    public final String getFirstName() {
        return store.getString(3);
    }

    public final void setFirstName(String firstName) {
        setField(3, firstName);
    }

    public final String getLastName() {
        return store.getString(15);
    }

    public final void setLastName(String lastName) {
        setField(15, lastName);
    }

    public final String getCompany() {
        return store.getString(4);
    }

    public final void setCompany(String company) {
        setField(4, company);
    }

    public final String getJobTitle() {
        return store.getString(5);
    }

    public final void setJobTitle(String jobTitle) {
        setField(5, jobTitle);
    }

    public final String getAddress() {
        return store.getString(6);
    }

    public final void setAddress(String address) {
        setField(6, address);
    }

    public final boolean isFavorite() {
        return store.getBoolean(14);
    }

    public final void setFavorite(boolean favorite) {
        putBoolean(14, favorite);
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

    public final String getNickname() {
        return store.getString(21);
    }

    public final void setNickname(String nickname) {
        putField(21, nickname);
    }

    /**
     * A null status clears all four presence keys.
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

    /**
     * Returns null when no presence code is stored or any stored value fails to read or parse.
     */
    public final PresenceStatus getStatus() {
        String presenceStatus = null;
        boolean doNotDisturb = false;
        String customMessage = null;
        boolean isInvisibleTo = false;
        try {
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

    public ContactData(PrefStore store) {
        this.store = store;
    }

    private void clearAll() {
        setFirstName(null);
        setAddress(null);
        setCompany(null);
        setJobTitle(null);
        setField(1, null);
        setWebsite(null);
        setDisplayName(null);
        setPhone(null);
        setLastName(null);
        setStatus((PresenceStatus) null);
    }

    private void setField(int key, String value) {
        store.put(key, value);
        commitIfDirty();
    }

    /**
     * Same write-and-commit as setField, but public.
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
        // Commits only when the store reports unsaved changes.
        if (store.dirty) {
            store.commit();
        }
    }
}
