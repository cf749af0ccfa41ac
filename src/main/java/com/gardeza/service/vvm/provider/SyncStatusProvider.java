/*
 * Read-only content provider reporting a mail folder's last sync time and its stored sync flag.
 * The URI path picks the folder through the shared static UriMatcher. query then opens the default
 * account's LocalStore and wraps the folder's stored status and time in a SyncStatusCursor with
 * one row. Delete, insert and update all throw UnsupportedOperationException. A URI that matches
 * nothing makes getType and query throw IllegalArgumentException.
 */
package com.gardeza.service.vvm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.mail.MessagingException;
import com.gardeza.service.vvm.mail.Store;
import com.gardeza.service.vvm.mail.store.LocalStore;

public class SyncStatusProvider extends ContentProvider
{

    public static final Uri CONTENT_URI = Uri.parse("content://com.gardeza.service.vvm.syncstatusprovider");
    /**
     * Shared by all instances and filled once in the static block below. Match codes are 1 for the
     * Inbox path and 2 for Greetings.
     */
    private static UriMatcher uriMatcher;

    public SyncStatusProvider()
    {
    }

    public int delete(Uri uri, String selection, String selectionArgs[])
    {
        throw new UnsupportedOperationException("Deletion is not supported on " + uri);
    }

    public String getType(Uri uri)
    {
        String returnValue;
        switch(uriMatcher.match(uri))
        {
        case 1:
        	returnValue = "vnd.android.cursor.dir/com.gardeza.service.vvm.syncstatusprovider.inbox";
            break;

        case 2:
        	returnValue = "vnd.android.cursor.dir/com.gardeza.service.vvm.syncstatusprovider.greetings";
            break;

        default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return returnValue;
    }

    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Insertion is not supported on " + uri);
    }

    public boolean onCreate()
    {
        return true;
    }

    /**
     * The URI path Inbox maps to the local folder name INBOX, while Greetings keeps its spelling.
     * Returns null when there is no default account, when the folder lookup gives null, or when
     * opening the store throws MessagingException, which is logged. Callers must therefore handle
     * a null cursor. Selection, arguments and sort order are ignored.
     */
    public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder)
    {
        String folderName;
        switch(uriMatcher.match(uri))
        {
        case 1:
        	folderName = "INBOX";
            break;

        case 2:
            folderName = "Greetings";
            break;

        default:
        throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Account account = Util.getDefaultAccount(getContext());
        if(account != null)
        {
            try
            {
                LocalStore localStore = (LocalStore)Store.getInstance(account.getLocalStoreUri(), getContext(), null);
                LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder)localStore.getFolder(folderName);
                if(localFolder != null)
                    return new SyncStatusCursor(localFolder.getLastSyncStatus(), localFolder.getLastSyncTime(), projection);
            }
            catch(MessagingException e)
            {
                Log.e("SyncStatusProvider", e.getMessage());
                return null;
            }
        }
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String selectionArgs[])
    {
        throw new UnsupportedOperationException("Update is not supported on " + uri);
    }

    static 
    {
        // -1 is the code that match returns for any URI not added below, which sends it to the
        // default branches.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.gardeza.service.vvm.syncstatusprovider", "Inbox", 1);
        uriMatcher.addURI("com.gardeza.service.vvm.syncstatusprovider", "Greetings", 2);
    }
}
