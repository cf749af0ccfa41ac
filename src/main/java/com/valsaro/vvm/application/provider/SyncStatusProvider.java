/*
 * Read-only content provider that reports the last sync status and last sync time of one mail
 * folder of the single configured account. The static UriMatcher maps a query URI to a folder
 * name. Util then supplies the default account, whose LocalStore is opened, and the folder's last
 * sync status and time are wrapped in a SyncStatusCursor shaped by the caller's projection.
 * Insert, update and delete throw UnsupportedOperationException, and getType maps the same two
 * paths to directory MIME types. query returns null when there is no single account, when the
 * folder is missing, or when the store raises MessagingException.
 */
package com.valsaro.vvm.application.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;

public class SyncStatusProvider extends ContentProvider
{
    private static final String TAG = "SyncStatusProvider";

    public static final String PROVIDER_NAME = "com.gardeza.service.vvm.syncstatusprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);

    private static final String INBOX_PATH =            "Inbox";
    private static final int INBOX =                    1;

    private static final String GREETINGS_PATH =        "Greetings";
    private static final int GREETINGS =                2;

    /**
     * Filled once by the static block. Any other path matches NO_MATCH, which falls to the default
     * branches of getType and query, and those throw IllegalArgumentException.
     */
    protected static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(PROVIDER_NAME, INBOX_PATH, INBOX);
        uriMatcher.addURI(PROVIDER_NAME, GREETINGS_PATH, GREETINGS);
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2)
    {
        throw new UnsupportedOperationException(
                "Deletion is not supported on " + arg0);
    }

    @Override
    public String getType(Uri uri)
    {
        String mime;
        switch (uriMatcher.match(uri))
        {
            case INBOX:
                mime = "vnd.android.cursor.dir/" + PROVIDER_NAME + ".inbox";
                break;
            case GREETINGS:
                mime = "vnd.android.cursor.dir/" + PROVIDER_NAME + ".greetings";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return mime;
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1)
    {
        throw new UnsupportedOperationException(
                "Insertion is not supported on " + arg0);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String folderName = null;

        // The URI path picks the folder name: the "Inbox" path maps to the upper-case folder
        // "INBOX", while "Greetings" keeps its casing.
        switch (uriMatcher.match(uri))
        {
            case INBOX:
            	folderName = "INBOX";
                break;
            case GREETINGS:
                folderName = "Greetings";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Util returns null unless exactly one account is configured, so with zero or several
        // accounts the store is never opened and the query returns null.
        Account account = this.getDefaultAccount();
        if (account != null) {
            try {
    			LocalStore localStore = this.getLocalStore(account);
    			// The cast requires the store built from the local store URI to hand back
    			// LocalStore.LocalFolder instances.
    			LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder)localStore.getFolder(folderName);
    			if (localFolder != null) {
    				return new SyncStatusCursor(localFolder.getLastSyncStatus(), localFolder.getLastSyncTime(), projection);
    			}
            } catch (MessagingException me) {
            	// The exception is logged and swallowed, so the caller gets the same null as for a
            	// missing account.
            	VVMLog.e(TAG, me.getMessage(), me);
            }
        }
    	
        return null;
    }
    
    /**
     * Gets the LocalStore for the account
     */
    protected LocalStore getLocalStore(Account account) throws MessagingException
    {
        // The store is looked up from the account's local store URI with this provider's context.
        // getLocalStore and getDefaultAccount are protected, so a subclass can override where the
        // account and store come from.
        return (LocalStore) Store.getInstance(account.getLocalStoreUri(),
                getContext(), null);
    }

    protected Account getDefaultAccount()
    {
        return (Util.getDefaultAccount(getContext()));
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2,
            String[] arg3)
    {
        throw new UnsupportedOperationException(
                "Update is not supported on " + arg0);
    }
}
