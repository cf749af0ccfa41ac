/*
 * Looks up contacts and photos through ContactsContract. loadContactInfo resolves a number with a
 * phone lookup and, on a match, reads structured name parts by the contact's lookup key. The photo
 * methods decode the contact's picture and pass it through getRoundedRectBitmap, which crops it to
 * a circle at the requested or original size. A single shared instance is created lazily by the
 * holder class.
 */
package com.valsaro.vvm.application.activity;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ContactUtilityWithNewAPI extends ContactUtility {
	
	public static ContactUtilityWithNewAPI getInstance() {
		// The Holder class is loaded, and the instance built, on the first call here.
		return Holder.sInstance;
	}

	
	/**
	 * loadContactInfo reads these columns by position, so indexes 0 to 6 must keep this order.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] {
		Phone._ID, // 0
		Phone.DISPLAY_NAME, // 1
		Phone.LABEL, //2
		Phone.NUMBER, //3
		Phone.STARRED, 
		Phone.TYPE,
		Phone.LOOKUP_KEY,
		
	};
	@Override
	public ContactInfo loadContactInfo(Context context, String numberToLoad) {
		ContactInfo result = new ContactInfo();
		
		Cursor cursor=null;
				
		VVMLog.d("VVM","loadContactInfo: "+numberToLoad);
		
		// Empty numbers and the Unknown marker skip every query and get the localized unknown
		// label, with mId left at -1.
		if (!TextUtils.isEmpty(numberToLoad)&&!numberToLoad.equalsIgnoreCase("Unknown")) {
			// One fixed sender name is shown under that name without any contacts lookup.
			if (!numberToLoad.equalsIgnoreCase("GardeZa")) {
				Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numberToLoad));
				
				cursor = context.getContentResolver().query(contactUri, CONTACTS_PROJECTION, null, null, null);
				
				if (cursor!=null) {
					try {
						// Only the first matching row is used when several contacts share the
						// number.
						if (cursor.moveToFirst()) {
							result.mId = cursor.getLong(0);
							result.mDisplayName = cursor.getString(1);
							result.mPhoneLabel = cursor.getString(2);
							result.mPhoneNumber = cursor.getString(3);
							result.mStarred=cursor.getInt(4);
							result.mPhoneType=cursor.getInt(5);	
							result.mLookupKey=cursor.getString(6);
							
						}
					}
					finally {
						cursor.close();
					}
				}
				// The number shown is the one that was asked for, replacing the contact's stored
				// form.
				result.mPhoneNumber=numberToLoad;
				
				// A second query runs only for a found contact, using its lookup key to find its
				// structured-name row.
				if (result.mId>=0) {
					String where = ContactsContract.Data.MIMETYPE + " = ? AND " +ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY+" = ? ";
					String[] selectionArgs= new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,result.mLookupKey};
						
					cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);					
									 
					if (cursor != null) {

						// The first name row, ordered by given name, fills the name parts.
						if (cursor.moveToNext()) {
		                    result.mPrefix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
		                    result.mFirstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
		                    result.mMiddleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));                
		                    result.mLastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
		                    result.mSuffix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
		                    
		                }
						cursor.close();
					}
				}
			}
			else {
				// "GardeZa" as a sender is shown under that name without a contacts lookup.
				result.mPhoneNumber = context.getString(R.string.unknown);
				result.mDisplayName="GardeZa";
			}
		}
		else {
			result.mPhoneNumber = context.getString(R.string.unknown);
		}
	
		return result;
	}

	private ContactUtilityWithNewAPI() {};


	@Override
	public Bitmap loadContactPhoto(Context context, long id) {
		Bitmap profileImage=null;
		Uri uri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,id);
		profileImage=BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri));
		// Width and height of 0 keep the photo's own size.
		return getRoundedRectBitmap(profileImage,0,0);
	}
	
	@Override
	public Bitmap loadContactPhoto(Context context, long id, int width,int height) {
		Bitmap profileImage= null;
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);		
		// Passing true asks for the high-resolution photo where one exists; a null stream gives a
		// null result.
		InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri,true);
		if (photoStream != null) {
			try {
				profileImage = BitmapFactory.decodeStream(photoStream);
			}
			finally {
				try {
					photoStream.close();
				} catch (IOException e) {
				}
			}
		}
		return getRoundedRectBitmap(profileImage, width,height);	
	}
	
	
	/**
	 * Returns null for a null bitmap. Otherwise the result takes width and height when they are
	 * positive and the source's size when they are not; an opaque circle is drawn, then the scaled
	 * source is drawn with SRC_IN so only pixels inside the circle remain. Example: a 96x96 source
	 * with 48x48 requested gives a 48x48 bitmap with the circle centred at (24,24) and a radius of
	 * 24.
	 */
	public Bitmap getRoundedRectBitmap(Bitmap bitmap,  int width,int height) {
		Bitmap result = null;
		if(bitmap != null) {
			result = Bitmap.createBitmap(width>0?width:bitmap.getWidth(), height>0?height:bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Rect srcrect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dstrect = new Rect(0, 0, result.getWidth(), result.getHeight());

			Canvas canvas = new Canvas(result);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Starting fully transparent keeps the pixels outside the circle clear.
			canvas.drawARGB(0, 0, 0, 0);

			// The radius follows the width only, so when the height differs the circle either
			// leaves bands above and below or is cut off.
			canvas.drawCircle(result.getWidth() / 2, result.getHeight() / 2,
					result.getWidth() / 2, paint);

			// SRC_IN keeps source pixels only where the circle was drawn.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, srcrect, dstrect, paint);
		}

		return result;
	}

	private static class Holder {
		private static final ContactUtilityWithNewAPI sInstance =  new ContactUtilityWithNewAPI();
	}
}
