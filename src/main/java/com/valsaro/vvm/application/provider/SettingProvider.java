/*
 * A read-only content provider that builds a one-row SettingCursor from the default account and
 * the stored preferences on every query. Insert and delete throw, and update changes nothing.
 */
package com.valsaro.vvm.application.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;

public class SettingProvider extends ContentProvider {
	 
    public static final String PROVIDER_NAME = "com.gardeza.service.vvm.settingprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME);
   
	@Override
	public boolean onCreate() {
		return true;
	}


	
	@Override
	public int delete(Uri uri, String s, String[] as) {
		throw new UnsupportedOperationException("Deletion is not supported on " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets the same directory MIME type, because the URI is never inspected.
		return "vnd.android.cursor.dir/" + PROVIDER_NAME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		 throw new UnsupportedOperationException("Insertion is not supported on "
	                + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String s, String[] as,
			String s1) {
		
		// The URI, selection, its arguments and the sort order are all ignored. Enabled is passed
		// as false in both branches, so that column always reads 0.
		Account defaultAccount = Util.getDefaultAccount(getContext());
		if(defaultAccount != null){
			return new SettingCursor(Preferences.getPreferences(getContext()).getRoaming(), false, 
					 defaultAccount.getTuiPass(), projection);
		}else {
			// When there is no default account, both flags read 0 and PIN reads null.
			return new SettingCursor(false, false, null,projection);
		}
	}		
	
	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
		// Reports zero rows changed and stores nothing.
		return 0;
	}

}
