/*
 * Keeps up to eight bitmaps keyed by long id in a static LRU cache shared process-wide, plus a set
 * of ids recorded as having no image.
 */
package com.valsaro.vvm.application.activity;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashSet;

public final class ImageCache {
    /**
     * With default sizing LruCache counts each bitmap as one entry, so eight bitmaps at most.
     */
    private static final int IMAGE_CACHE_SIZE = 8;

    private static final LruCache<Long, Bitmap> mBitmapCache = new LruCache<Long, Bitmap>(IMAGE_CACHE_SIZE);
    private static final HashSet<Long> mNoBitmap = new HashSet<Long>(); 

    public static void removeImage(long id)
    {
         mBitmapCache.remove(id);
    }

    public static void putImage(long id, Bitmap bm)
    {
        // A null bitmap marks the id as imageless instead of being cached.
        if(bm != null)
            mBitmapCache.put(id, bm);
        else
            mNoBitmap.add(id);
    }

    public static Bitmap getImage(long id)
    {
        return mBitmapCache.get(id); 
    }

    public static boolean hasNoImage(long id)
    {
        return mNoBitmap.contains(id);
    }

    public static void invalidate()
    {
        // Empties both the bitmap cache and the imageless set.
        mBitmapCache.evictAll();
        mNoBitmap.clear();
    }
}
