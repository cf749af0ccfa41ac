/*
 * Read-only content provider whose query always returns a one-row VVMActiveStatusCursor. When Util
 * finds exactly one account, the row carries the isVVMActive flag from Preferences; otherwise it
 * carries false. Insert, update and delete throw UnsupportedOperationException. getType returns
 * one directory MIME type for every URI, since query ignores the URI, selection and sort order.
 */
package com.valsaro.vvm.application.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;

public class VVMActiveStatusProvider extends ContentProvider
{
    public static final String PROVIDER_NAME = "com.gardeza.service.vvm.vvmstatusprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2)
    {
        throw new UnsupportedOperationException(
                "Deletion is not supported on " + arg0);
    }

    @Override
    public String getType(Uri uri)
    {
        return "vnd.android.cursor.dir/" + PROVIDER_NAME;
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

    /**
     * This will always return a VVMActiveStatusCursor instance. 
     * This provider is intended to always give you just ONE row. The row value holds
     * whether VVM is active for this line or not.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] as1, String sortOrder)
	{
	    // With zero or several accounts the provider reports VVM as inactive instead of returning
	    // null, unlike SyncStatusProvider.
	    Account account = Util.getDefaultAccount(getContext());
	    if ( account != null) {
	    	return new VVMActiveStatusCursor(Preferences.getPreferences(getContext()).isVVMActive(), projection);
	    }
	    else {
	    	return new VVMActiveStatusCursor(false, projection);
	    }
	}

    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] whereArgs)
    {
        throw new UnsupportedOperationException("Update is not supported on " + uri);
    }
    
}
