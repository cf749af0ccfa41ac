/*
 * Read-only content provider that answers every query with a single SettingCursor row built from
 * the default account. The URI, selection, arguments and sort order are ignored, and the
 * projection is handed to the cursor. Delete and insert throw UnsupportedOperationException.
 * Update changes nothing and returns 0.
 */
package com.gardeza.service.vvm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Preferences;

public class SettingProvider extends ContentProvider
{

    public SettingProvider()
    {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.gardeza.service.vvm.settingprovider");

    public int delete(Uri uri, String selection, String selectionArgs[])
    {
        throw new UnsupportedOperationException("Deletion is not supported on " + uri);
    }

    /**
     * Every URI gets the same MIME type, since the provider serves a single data set.
     */
    public String getType(Uri uri)
    {
        return "vnd.android.cursor.dir/com.gardeza.service.vvm.settingprovider";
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
     * ENABLED always reads 0, because false is passed in both branches. With no default account,
     * ROAMING is 0 and PIN is null. Otherwise roaming comes from Preferences and the PIN from the
     * account's getTuiPass.
     */
    public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder)
    {
        Cursor returnCusor;
        Account defaultAccount = Util.getDefaultAccount(getContext());
        if(defaultAccount != null)
        {
            String pin = defaultAccount.getTuiPass();
            SettingCursor csSettingCursor = new SettingCursor(Preferences.getPreferences(getContext()).getRoaming(), false, pin, projection);
            returnCusor = csSettingCursor;
        } else
        {
            SettingCursor csSettingCursor = new SettingCursor(false, false, null, projection);
            returnCusor = csSettingCursor;
        }
        return returnCusor;
    }

    public int update(Uri uri, ContentValues values, String selection, String selectionArgs[])
    {
        return 0;
    }

}
