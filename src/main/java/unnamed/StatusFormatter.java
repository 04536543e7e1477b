package unnamed;

/**
 * The app's status formatter: the status text of StatusStringMapper, and the presence icon, the
 * theme's presence images (70 available, 72 busy, 73 idle, 71 invisible; none otherwise).
 */
public final class StatusFormatter extends StatusStringMapper {
    public int getIconId(PresenceStatus status, boolean caseInsensitive, boolean showOffline) {
        if (status.isInvisibleTo) {
            return 71;
        }
        switch (status.presenceStatus) {
            case 0:
                return 70;
            case 2:
                return 72;
            case 9:
                return 73;
        }
        return -1;
    }
}
