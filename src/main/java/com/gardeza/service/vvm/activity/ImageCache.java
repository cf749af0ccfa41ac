/*
 * Static contact-photo cache shared across the process and keyed by person id: an LRU cache of up
 * to eight bitmaps, plus a set of ids that were stored with a null photo so hasNoImage reports
 * them. invalidate empties both.
 */
package com.gardeza.service.vvm.activity;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashSet;

public final class ImageCache {

	private static final LruCache<Long, Bitmap> mBitmapCache;
	private static final HashSet<Long> mNoBitmap;
	static {
		mBitmapCache = new LruCache<Long, Bitmap>(8);
		mNoBitmap = new HashSet<Long>();
	}
	
	public static void putImage(long personId, Bitmap photo){
		if(photo != null){
			mBitmapCache.put(personId, photo);
		}else{
			mNoBitmap.add(personId);
		}
	}
	
	public static Bitmap getImage(long personId){
		return mBitmapCache.get(personId);
	}
	
	public static boolean hasNoImage(long personId){
		return mNoBitmap.contains(personId);
	}
	
	public static void invalidate(){
		mBitmapCache.evictAll();
		mNoBitmap.clear();
	}
}
