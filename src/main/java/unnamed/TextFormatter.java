package unnamed;

public interface TextFormatter {
    public abstract String formatText(PresenceStatus textElement, boolean forcePartial, boolean q, boolean longdatetime);
    public abstract int getIconId(PresenceStatus textElement, boolean longdatetime, boolean q);
}
