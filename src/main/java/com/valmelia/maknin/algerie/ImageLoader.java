package com.valmelia.maknin.algerie;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps the decoded gallery images in memory, keyed by asset path, and starts the decode of
 * those it does not have yet.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(int maxBytes) {
        cache = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Entries are sized in bytes, so the limit set in getInstance caps bitmap memory,
                // not the number of entries.
                return value.getBitmap().getByteCount();
            }
        };
    }

    /**
     * The one loader of the app. Its cache holds up to an eighth of the memory class the system
     * gives the app.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass is in megabytes: a class of 64 gives 64 * 1024 * 1024 / 8 = 8388608
            // bytes of cache.
            instance = new ImageLoader(activityManager.getMemoryClass() * 1024 * 1024 / 8);
        }
        return instance;
    }

    /**
     * Returns the cached drawable of the asset. Otherwise it returns null and runs the task,
     * which caches the drawable and sets it on the task's view if the view still waits for it.
     */
    public BitmapDrawable loadDrawable(String assetPath, ImageTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // An AsyncTask runs only once, so each miss needs a fresh task; every call that misses
            // starts another decode.
            task.execute(this);
        }
        return drawable;
    }
}
