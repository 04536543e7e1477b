/*
 * Contract for turning a presence status into display text and an icon id.
 */
package unnamed;

public interface TextFormatter {
    public abstract String formatText(PresenceStatus status, boolean showOnline, boolean showOffline, boolean showHidden);
    public abstract int getIconId(PresenceStatus status, boolean longdatetime, boolean q);
}
