package uk.org.galrivio.player;

import android.util.LruCache;

import uk.org.galrivio.workaround.CachedBitmapDrawable;

/**
 * Decoded images kept for reuse, up to an eighth of the memory the app may use; the least recently
 * used go first. A drawable the cache has let go is recycled once no view uses it any more.
 */
public class ImageCache {
    private static final LruCache<String, CachedBitmapDrawable> cache = new LruCache<String, CachedBitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, CachedBitmapDrawable drawable) {
            return drawable.getBitmap().getAllocationByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, CachedBitmapDrawable oldValue, CachedBitmapDrawable newValue) {
            oldValue.setCached(false);
        }
    };

    public static CachedBitmapDrawable get(String key) {
        return cache.get(key);
    }

    public static void put(String key, CachedBitmapDrawable drawable) {
        drawable.setCached(true);
        cache.put(key, drawable);
    }
}
