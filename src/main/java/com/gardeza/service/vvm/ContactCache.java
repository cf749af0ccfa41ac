/*
 * Caches contact lookups for the whole process, keyed by number. get returns the cached
 * ContactInfo, or loads it through ContactUtility and stores it. invalidate empties the cache, so
 * later calls load again. LruCache counts each entry as one, so once 512 numbers are held the
 * least recently used one is dropped.
 */
package com.gardeza.service.vvm;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.gardeza.service.vvm.activity.ContactUtility;

public final class ContactCache {
    private Context mAppContext = null;
    private static ContactCache mInstance = null;
    private ContactUtility mContactUtility = null;
    protected LruCache<String, ContactUtility.ContactInfo> mContactInfoCache = null;
    private static final int DEFAULT_CONTACT_CACHE_CAPACITY = 512;

    /**
     * Synchronized, so concurrent first calls create only one instance. The context is used only
     * on the first call and ignored afterwards.
     */
    public static synchronized ContactCache getInstance(Context appContext) {
        if (mInstance == null) {
            mInstance = new ContactCache(appContext);
        }
        return mInstance;
    }

        /**
         * The number is used as given, so differently formatted forms of the same number get
         * separate entries.
         */
        public ContactUtility.ContactInfo get(String number) {
        ContactUtility.ContactInfo contactInfo =  mContactInfoCache.get(number);
        if (contactInfo == null) {
            contactInfo = mContactUtility.loadContactInfo(mAppContext, number);
            mContactInfoCache.put(number, contactInfo);
        }
        return contactInfo;
    }
        
     public void invalidate() {
         mContactInfoCache.evictAll();
     }
    
    private ContactCache(Context appContext) {
        mAppContext = appContext.getApplicationContext();
        mContactInfoCache = new LruCache<String, ContactUtility.ContactInfo>(DEFAULT_CONTACT_CACHE_CAPACITY);
        mContactUtility = ContactUtility.getInstance();
    }

}
