/*
 * Process-wide singleton cache that maps phone-number strings to contact info. get serves hits
 * from memory and loads misses through ContactUtility, storing them. invalidate drops every entry,
 * and refresh reloads every number already cached.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.valsaro.vvm.application.activity.ContactUtility;
import com.valsaro.vvm.application.activity.ContactUtility.ContactInfo;

import java.util.Set;

/**
 * ContactCache shared instance for the activity & application
 *
 */
public final class ContactCache {
    private static ContactCache mInstance;
    private Context mAppContext = null;

    protected LruCache<String, ContactInfo> mContactInfoCache;
    private ContactUtility mContactUtility;

    /**
     * LruCache counts each entry as size one unless sizeOf is overridden, so this limit is 512
     * numbers; the least recently used number is dropped first.
     */
    private static final int CONTACT_CACHE_SIZE = 512;

    private ContactCache(Context appContext) {
        mAppContext = appContext.getApplicationContext();
        mContactInfoCache = new LruCache<String, ContactInfo>(CONTACT_CACHE_SIZE);
        mContactUtility = ContactUtility.getInstance();
    }

    /**
     * Only the first caller's context is used; on later calls the argument is ignored.
     */
    public static synchronized ContactCache  getInstance(Context appContext) {
        if (mInstance == null) {
            mInstance = new ContactCache(appContext);
        }
        return mInstance;
    }

    /**
     * The key must be non-null because LruCache rejects null keys. Each miss costs one load, after
     * which the result stays cached until it is evicted, invalidated or refreshed.
     */
    public ContactInfo get(String number){
        ContactInfo contactInfo = mContactInfoCache.get(number);
        if (contactInfo == null) {
            contactInfo = mContactUtility.loadContactInfo(mAppContext, number);
            mContactInfoCache.put(number, contactInfo);
        }
        return contactInfo;
    }

    public void invalidate(){
        mContactInfoCache.evictAll();
    }

    public void refresh() {
        // The snapshot is a copy, so the loop can put new values without changing the set it is
        // walking.
        Set<String> numbers = mContactInfoCache.snapshot().keySet();
        for (String number :numbers) {
            ContactInfo contactInfo = mContactUtility.loadContactInfo(mAppContext, number);
            mContactInfoCache.put(number, contactInfo);
        }
    }
}
