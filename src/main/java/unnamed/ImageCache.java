/*
 * Turns numbered frames into Icon objects. Subclasses describe each source image and each frame's
 * place within it through the abstract getters. getFrame keeps each Icon only through a
 * WeakReference and rebuilds it with createFrame when it has been collected. createFrame gets its
 * source image from loadImageAt, which tries the image's weak reference first, then the strong
 * IntLruCache under cacheLock, then the file. useCounts and mruCount record source usage so the
 * LRU can be grown before a newly loaded image is stored.
 */
package unnamed;

import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;

public abstract class ImageCache {
    /**
     * Weak references to loaded source images, indexed by source index. imageStore holds the
     * strong copies.
     */
    private WeakReference[] imageRefs = null;
    /**
     * Number of loads of each source image since the last resetUsage.
     */
    private int[] useCounts = null;
    /**
     * -1 turns counting off. Otherwise it counts sources first touched since the counts were
     * cleared.
     */
    private int mruCount = -1;
    /**
     * Weak references to built Icons, indexed by frame index, so an unused Icon can be collected
     * and rebuilt later.
     */
    private WeakReference[] frameRefs = null;
    private IntLruCache imageStore = null;
    private Lock cacheLock = new Lock("Icons.m_imageMruLock");
    private int frameCount;
    private int imageCount;

    public abstract int getImageCount();

    public abstract int getFrameCount();

    public abstract int getSourceIndex(int frameIdx);

    public abstract String getImagePath(int sourceIdx);

    public abstract boolean isSpriteSheet(int sourceIdx);

    public abstract boolean hasSourceRect(int frameIdx);

    public abstract boolean hasInsets(int frameIdx);

    public abstract boolean hasTransparency(int sourceIdx);

    public abstract int getCellWidth(int sourceIdx);

    public abstract int getCellHeight(int sourceIdx);

    public abstract int getCellColumn(int frameIdx);

    public abstract int getCellRow(int frameIdx);

    public abstract int getWidth(int frameIdx);

    public abstract int getHeight(int frameIdx);

    public abstract int getOffsetX(int frameIdx);

    public abstract int getOffsetY(int frameIdx);

    public abstract int getInsetTop(int frameIdx);

    public abstract int getInsetRight(int frameIdx);

    public abstract int getInsetBottom(int frameIdx);

    public abstract int getInsetLeft(int frameIdx);

    /**
     * Called before subclass constructors finish, so getImageCount and getFrameCount must not rely
     * on subclass fields. The parameter sizes the LRU, while getFrameCount bounds frame indices.
     */
    public ImageCache(int lruSize) {
        imageCount = getImageCount();
        this.frameCount = getFrameCount();
        // Arrays are sized from the subclass counts. Frame or source indices outside those sizes
        // make getFrame or loadImageAt return null.
        imageRefs = new WeakReference[imageCount];
        frameRefs = new WeakReference[this.frameCount];
        useCounts = new int[imageCount];
        imageStore = new IntLruCache(lruSize);
    }

    /**
     * Sets every per-source count to zero and turns mru counting off.
     */
    public final void resetUsage() {
        mruCount = -1;
        int len = useCounts.length;
        for (int i = 0; i < len; i++) {
            useCounts[i] = 0;
        }
    }

    public final void resetMru() {
        mruCount = -1;
    }

    /**
     * Returns 0 when the frame index is out of range or its image cannot be loaded. getImageHeight
     * does the same for height.
     */
    public final int getImageWidth(int frameIdx) {
        Icon frame;
        return ((frame = getFrame(frameIdx)) != null) ? frame.getWidth() : 0;
    }

    public final int getImageHeight(int frameIdx) {
        Icon frame;
        return ((frame = getFrame(frameIdx)) != null) ? frame.getHeight() : 0;
    }

    private Image loadFromCache(int sourceIdx) {
        cacheLock.lock();
        try {
            return (Image) imageStore.get(sourceIdx);
        } finally {
            cacheLock.unlock();
        }
    }

    public final Icon getFrame(int frameIdx) {
        // An index outside [0, frameCount) returns null without touching the cache.
        if ((frameIdx >= 0) && (frameIdx < frameCount)) {
            Icon frame = null;
            if (frameRefs[frameIdx] != null) {
                frame = (Icon) frameRefs[frameIdx].get();
            }
            if (frame == null) {
                frame = createFrame(frameIdx);
                if (frame != null) {
                    frameRefs[frameIdx] = new WeakReference(frame);
                }
            }
            return frame;
        }
        return null;
    }

    /**
     * Returns null if the source image fails to load. Offset and size stay 0 unless the frame has
     * a source rect.
     */
    private Icon createFrame(int frameIdx) {
        int sourceIdx = getSourceIndex(frameIdx);
        boolean sprite = isSpriteSheet(sourceIdx);
        boolean useRect = hasSourceRect(frameIdx);
        int ox = 0;
        int oy = 0;
        int w = 0;
        int h = 0;
        Icon frame = null;
        Rect rect = null;
        Image image = loadImageAt(sourceIdx);
        if (image != null) {
            // A sprite-sheet cell becomes a rect at column*cellW, row*cellH. With 32x32 cells,
            // column 2 and row 1 give (64, 32, 32, 32).
            if (sprite) {
                int cellW = getCellWidth(sourceIdx);
                int cellH = getCellHeight(sourceIdx);
                int column = getCellColumn(frameIdx);
                int row = getCellRow(frameIdx);
                rect = new Rect(column * cellW, row * cellH, cellW, cellH);
            }
            if (useRect) {
                ox = getOffsetX(frameIdx);
                oy = getOffsetY(frameIdx);
                w = getWidth(frameIdx);
                h = getHeight(frameIdx);
            }
            frame = new Icon(image, rect, ox, oy, w, h);
            if (hasInsets(frameIdx)) {
                frame.setInsets(getInsetTop(frameIdx), getInsetRight(frameIdx), getInsetBottom(frameIdx), getInsetLeft(frameIdx));
            }
            if (hasTransparency(sourceIdx)) {
                frame.setTransparent();
            }
        }
        return frame;
    }

    private Image loadImageAt(int sourceIdx) {
        Image img = null;
        if ((sourceIdx >= 0) && (sourceIdx < imageCount)) {
            // The counter grows only while counting is on and only on a source's first use, so it
            // counts distinct sources.
            if ((mruCount != -1) && (useCounts[sourceIdx] == 0)) {
                mruCount++;
            }
            useCounts[sourceIdx]++;
            if (imageRefs[sourceIdx] != null) {
                img = (Image) imageRefs[sourceIdx].get();
            }
            if (img == null) {
                cacheLock.lock();
                try {
                    img = loadFromCache(sourceIdx);
                    if (img == null) {
                        String imgName;
                        if ((imgName = getImagePath(sourceIdx)) != null) {
                            img = loadImageFile(imgName);
                            if (img != null) {
                                imageRefs[sourceIdx] = new WeakReference(img);
                            }
                            if (img != null) {
                                // When more distinct sources are in use than the LRU holds, it is
                                // grown by the difference before storing. For example, maxSize 8
                                // and mruCount 11 give grow(3).
                                int diff = ((mruCount - imageStore.maxSize));
                                if (diff > 0) {
                                    Log.debug(new StringBuffer().append("grow mru to size = ").append(imageStore.maxSize).append(diff).toString());
                                    imageStore.grow(diff);
                                }
                                imageStore.put(sourceIdx, img);
                            }
                        }
                    }
                } finally {
                    cacheLock.unlock();
                }
            }
        }
        return img;
    }

    /**
     * A null or empty name returns null without trying. A load failure is logged and also returns
     * null.
     */
    public static final Image loadImageFile(String imgName) {
        Image img = null;
        if ((imgName != null) && (imgName.length() != 0)) {
            try {
                img = Image.createImage(imgName);
            } catch (Exception e) {
                Log.debug(new StringBuffer().append("Failed to load image: ").append(imgName).toString());
                Log.error(e);
            }
        }
        return img;
    }
}
