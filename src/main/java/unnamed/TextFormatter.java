package unnamed;

public interface TextFormatter {
    public abstract String formatText(TextValue textElement, boolean forcePartial, boolean q, boolean longdatetime);
    public abstract int measureText(TextValue textElement, boolean longdatetime, boolean q);
}
