/*
 * Looks up contacts through the legacy Contacts provider for older devices. loadContactInfo
 * matches a number against phone rows and copies the first hit; it reads neither a lookup key nor
 * name parts. Both photo methods return the provider's picture without resizing or rounding.
 */
package com.valsaro.vvm.application.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import com.valsaro.vvm.application.R;

public class ContactUtilityWithOldAPI extends ContactUtility {
	public static ContactUtilityWithOldAPI getInstance() {
		return Holder.sInstance;
	}

	/**
	 * loadContactInfo reads these by position, so the order must match indexes 0 to 5.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] {
		Contacts.Phones.PERSON_ID,// 0
		Contacts.Phones.DISPLAY_NAME, // 1
		Contacts.Phones.LABEL, // 2
		Contacts.Phones.NUMBER, // 3
		Contacts.Phones.STARRED, // 4
		Contacts.Phones.TYPE, // 5
		
	};

	@Override
	public ContactInfo loadContactInfo(Context context, String numberToLoad) {
		ContactInfo result = new ContactInfo();

		// Unlike the newer implementation there is no "GardeZa" special case here.
		if (!TextUtils.isEmpty(numberToLoad)&&!numberToLoad.equalsIgnoreCase("Unknown")) {
			Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(numberToLoad));
			Cursor cursor = context.getContentResolver().query(contactUri, CONTACTS_PROJECTION, null, null, null);

			if (cursor!=null) {
				try {					
					// A match returns at once with the contact's stored number, and the finally
					// block still closes the cursor.
					if (cursor.moveToFirst()) {
						result.mId = cursor.getLong(0);
						result.mDisplayName = cursor.getString(1);
						result.mPhoneLabel = cursor.getString(2);
						result.mPhoneNumber = cursor.getString(3);
						result.mStarred=cursor.getInt(4);
						result.mPhoneType=cursor.getInt(5);	
						return result;
					}else {
						// With no match, or no cursor, the number is kept as it was asked.
						result.mPhoneNumber=numberToLoad;
					}
					
				}
				finally {
					cursor.close();
				}
			}else {
				result.mPhoneNumber=numberToLoad;
			}
		}
		else {
			// Empty or Unknown gives the unknown label and leaves mId at -1.
			result.mPhoneNumber=context.getString(R.string.unknown);
		}
		
		
		
		return result;
	}

	private ContactUtilityWithOldAPI() {};


	@SuppressWarnings("deprecation")
	@Override
	public Bitmap loadContactPhoto(Context context, long id) {
		Bitmap profileImage=null;
		Uri uri=ContentUris.withAppendedId(Contacts.People.CONTENT_URI,id);
		// The bundled contact picture resource is returned when the person has no photo.
		profileImage=Contacts.People.loadContactPhoto(context, uri, R.drawable.ic_contact_picture, null);
		return profileImage;
	}

	@Override
	public Bitmap loadContactPhoto(Context context, long id, int width,
			int height) {
		// Width and height are ignored; the photo keeps its own size.
		return loadContactPhoto(context,id);
	}

	private static class Holder {
		/**
		 * Created once, on the first getInstance call.
		 */
		private static final ContactUtilityWithOldAPI sInstance =  new ContactUtilityWithOldAPI();
	}
}
