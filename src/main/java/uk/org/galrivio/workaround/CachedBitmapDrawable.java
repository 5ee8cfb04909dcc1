package uk.org.galrivio.workaround;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A decoded image shared between the image cache and the views showing it. Each user takes a
 * reference (reuse) and gives it back (release); the bitmap is recycled once recycle() was asked
 * for, no user holds it and the cache has let it go. The key is the one the image cache holds it
 * under.
 */
public class CachedBitmapDrawable extends BitmapDrawable {
    private int width;
    private int height;
    private int references = 0;
    private boolean cached = false;
    private boolean recycleRequested = false;

    public CachedBitmapDrawable(String key, Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
        // A stream that could not be decoded gives a null bitmap, refused here with a NullPointerException
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    /**
     * The size of the image as it was read, which keeps its aspect ratio.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public synchronized void reuse() {
        references++;
    }

    public synchronized void release() {
        references--;
        recycleIfUnused();
    }

    public synchronized void recycle() {
        recycleRequested = true;
        recycleIfUnused();
    }

    public synchronized void setCached(boolean cached) {
        this.cached = cached;
        recycleIfUnused();
    }

    public synchronized boolean isValid() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    private void recycleIfUnused() {
        if (recycleRequested && references <= 0 && !cached && isValid()) {
            getBitmap().recycle();
        }
    }
}
