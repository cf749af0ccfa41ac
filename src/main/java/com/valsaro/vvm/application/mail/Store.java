package com.valsaro.vvm.application.mail;

import android.content.Context;

import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.store.ImapStore;
import com.valsaro.vvm.application.mail.store.LocalStore;

import java.util.HashMap;
import java.util.Locale;

/**
 * Store is the access point for an email message store. It's location can be
 * local or remote and no specific protocol is defined. Store is intended to
 * loosely model in combination the JavaMail classes javax.mail.Store and
 * javax.mail.Folder along with some additional functionality to improve
 * performance on mobile devices. Implementations of this class should focus on
 * making as few network connections as possible.
 * <p>
 * One instance is kept per store URI: local:// gives the {@link LocalStore} on the device
 * database, imap://, imap+ssl+:// and imap+tls+:// the IMAP voicemail store.
 */
public abstract class Store {

    private static final String TAG = "Store";

    /**
     * Store instances by URI, shared by the whole process.
     */
    private static final HashMap<String, Store> sStores = new HashMap<String, Store>();

    /**
     * Small key/value data that a remote store keeps on the device between sessions. The local
     * store keeps it for the remote store that is opened with its callbacks.
     */
    public interface PersistentDataCallbacks {

        public void setPersistentString(String key, String value);

        public String getPersistentString(String key, String defaultValue);
    }

    /**
     * What is known about a kind of store, chosen by the scheme of its URI.
     */
    public static class StoreInfo {
        public String mScheme;
        public String mClassName;
        public int mVisibleLimitDefault;
        public int mVisibleLimitIncrement;
        public int mAccountInstanceLimit;

        /**
         * @return the info of the store serving this URI, or null when no store serves its scheme
         */
        public static StoreInfo getStoreInfo(String uri, Context context) {
            String scheme = getScheme(uri);
            if (scheme == null) {
                return null;
            }
            StoreInfo info = new StoreInfo();
            info.mScheme = scheme;
            info.mVisibleLimitDefault = VVM.VISIBLE_LIMIT_DEFAULT;
            info.mVisibleLimitIncrement = VVM.VISIBLE_LIMIT_INCREMENT;
            // -1: any number of accounts may use this kind of store
            info.mAccountInstanceLimit = -1;
            if (scheme.equals("local")) {
                info.mClassName = LocalStore.class.getName();
            } else if (scheme.equals("imap") || scheme.startsWith("imap+")) {
                info.mClassName = ImapStore.class.getName();
            } else {
                return null;
            }
            return info;
        }
    }

    /**
     * The scheme of a store URI in lower case ("imap+ssl+" for "imap+ssl+://..."), or null when
     * the URI has none.
     */
    private static String getScheme(String uri) {
        if (uri == null) {
            return null;
        }
        int colon = uri.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        return uri.substring(0, colon).toLowerCase(Locale.US);
    }

    /**
     * Get an instance of a mail store. The URI is parsed as a standard URI and
     * the scheme is used to determine which protocol will be used.
     * The store is cached by URI, so later calls with the same URI return the same instance and
     * ignore the callbacks they pass.
     *
     * @param uri the store URI, e.g. local://localhost/path/to/db or imap+ssl+://user:pass@host
     * @param context a context, only its application context is kept
     * @param callbacks persistent data of a remote store, may be null
     * @return the store for this URI
     * @throws MessagingException when no store serves the URI or the store cannot be created
     */
    public synchronized static Store getInstance(String uri, Context context, PersistentDataCallbacks callbacks)
            throws MessagingException {
        Store store = sStores.get(uri);
        if (store == null) {
            StoreInfo info = StoreInfo.getStoreInfo(uri, context);
            if (info == null) {
                throw new MessagingException("Unable to locate an applicable Store for " + uri);
            }
            Context appContext = context != null && context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            if (LocalStore.class.getName().equals(info.mClassName)) {
                store = new LocalStore(uri, appContext);
            } else {
                store = new ImapStore(uri);
            }
            sStores.put(uri, store);
            VVMLog.d(TAG, "Created " + store.getClass().getSimpleName() + " for scheme " + info.mScheme);
        }
        return store;
    }

    /**
     * Drops the cached store of this URI, so the next getInstance builds a new one.
     */
    public synchronized static void removeInstance(String storeUri) {
        sStores.remove(storeUri);
    }

    /**
     * @return the folder of this name; it may not exist yet
     */
    public abstract Folder getFolder(String name) throws MessagingException;

    /**
     * A store with its own synchronization algorithm returns it here. Null (the default) makes
     * the messaging controller use its generic algorithm.
     */
    public StoreSynchronizer getMessageSynchronizer() {
        return null;
    }
}
