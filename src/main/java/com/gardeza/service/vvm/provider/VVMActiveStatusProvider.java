/*
 * Read-only content provider that reports whether visual voicemail is active. Every write (insert,
 * update or delete) throws UnsupportedOperationException, whatever the URI. A query ignores its
 * URI, selection and sort order and returns a cursor built from a single boolean and the caller's
 * projection. The flag is read from preferences only when a default account exists.
 */
package com.gardeza.service.vvm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Preferences;

public class VVMActiveStatusProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.gardeza.service.vvm.vvmstatusprovider");

    public int delete(Uri uri, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Deletion is not supported on " + uri);
    }

    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/com.gardeza.service.vvm.vvmstatusprovider";
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insertion is not supported on " + uri);
    }

    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        Cursor vvmActive;
        Account account = Util.getDefaultAccount(getContext());
        if (account != null) {
            vvmActive = new VVMActiveStatusCursor(Preferences.getPreferences(getContext()).isVVMActive(), projection);
        } else {
            // With no default account the answer is always false, whatever the stored active flag
            // says.
            vvmActive = new VVMActiveStatusCursor(false, projection);
        }
        return vvmActive;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Update is not supported on " + uri);
    }
}
