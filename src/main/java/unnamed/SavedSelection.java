package unnamed;

/**
 * The context's saved selection: the key of the contact whose chat the buddy list reopens when
 * it appears while pending is set.
 */
public final class SavedSelection extends MessageData {
    public String key = null;
    public boolean pending = false;
}
