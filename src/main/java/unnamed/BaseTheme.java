package unnamed;

/**
 * The theme: maps image ids to resource images and their frame counts, and serves each id as an
 * Icon through the image cache. An image with more than one frame is a sprite sheet of 16 px
 * square cells in a row; the icon of its id shows the first cell and setFrame picks others. Icon ids
 * are image ids. Creating a theme installs it.
 */
public abstract class BaseTheme extends ImageCache {
    private static final int IMAGE_COUNT = 80;
    private static final int CHECKED_ICON = 76;
    private static final int UNCHECKED_ICON = 77;
    /** Side of a sprite sheet frame. */
    private static final int FRAME_SIZE = 16;

    private static BaseTheme instance;

    protected BaseTheme() {
        super(8);
        instance = this;
    }

    public static BaseTheme getInstance() {
        return instance;
    }

    /** The icon for an image id, or null when the id has no image. */
    public final Icon getImage(int id) {
        return getFrame(id);
    }

    public static BaseTheme getTheme() {
        return instance;
    }

    /**
     * The image id a service shows for a theme key. Keys are image ids, and the installed theme
     * holds the images of the service it runs for, so the key is the id.
     */
    public final int getStyle(int key, int serviceId) {
        return key;
    }

    /**
     * The sizes a service reads by key: 64 x 65 the buddy pictures are stored at, 69 x 68 they
     * are drawn at (within the 43 px buddy-list row), 75 the longest message (the chat editor's).
     */
    public final int getValue(int key, int serviceId) {
        switch (key) {
            case 64:
            case 65:
            case 68:
            case 69:
                return 32;
            case 75:
                return 500;
            default:
                return 0;
        }
    }

    /**
     * The emoticons the picker shows: as many as the emoticon index holds, with the ids after
     * the theme's images (their art is not shipped, so their cells show none). There is one set.
     */
    public final int getIconCount() {
        return PrefixIndexHolder.get().count;
    }

    public final int getIconStart() {
        return IMAGE_COUNT;
    }

    public final int getIconSetCount(int set) {
        return getIconCount();
    }

    public final int getIconSetStart(int set) {
        return getIconStart();
    }

    public final int getCheckedIcon() {
        return CHECKED_ICON;
    }

    public final int getUncheckedIcon() {
        return UNCHECKED_ICON;
    }

    public String getImagePath(int id) {
        switch (id) {
            case CHECKED_ICON:
                return "/checked.png";
            case UNCHECKED_ICON:
                return "/unchecked.png";
            default:
                return null;
        }
    }

    public int getImageFrames(int id) {
        return 1;
    }

    public final int getImageCount() {
        return IMAGE_COUNT;
    }

    public final int getFrameCount() {
        return IMAGE_COUNT;
    }

    public final int getSourceIndex(int frameIdx) {
        return frameIdx;
    }

    public final boolean isSpriteSheet(int sourceIdx) {
        return getImageFrames(sourceIdx) > 1;
    }

    public final int getCellWidth(int sourceIdx) {
        return FRAME_SIZE;
    }

    public final int getCellHeight(int sourceIdx) {
        return FRAME_SIZE;
    }

    public final int getCellColumn(int frameIdx) {
        return 0;
    }

    public final int getCellRow(int frameIdx) {
        return 0;
    }

    public final boolean hasSourceRect(int frameIdx) {
        return false;
    }

    public final boolean hasInsets(int frameIdx) {
        return false;
    }

    public final boolean hasTransparency(int sourceIdx) {
        return true;
    }

    public final int getWidth(int frameIdx) {
        return 0;
    }

    public final int getHeight(int frameIdx) {
        return 0;
    }

    public final int getOffsetX(int frameIdx) {
        return 0;
    }

    public final int getOffsetY(int frameIdx) {
        return 0;
    }

    public final int getInsetTop(int frameIdx) {
        return 0;
    }

    public final int getInsetRight(int frameIdx) {
        return 0;
    }

    public final int getInsetBottom(int frameIdx) {
        return 0;
    }

    public final int getInsetLeft(int frameIdx) {
        return 0;
    }
}
