/*
 * Defines the contact lookup interface and picks one implementation per device: the legacy
 * Contacts provider at or below API level DONUT, ContactsContract above it. Results come back as
 * ContactInfo, where an mId of -1 means no matching contact.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

public abstract class ContactUtility {

	/**
	 * Declared as an inner class, not a static one, so it can only be created through an instance
	 * of a ContactUtility subclass.
	 */
	public class ContactInfo {
		protected ContactInfo () {
			mId=-1;
			mDisplayName="";
		}
		
		public boolean isExistingContact() {
			// Implementations set mId only when a lookup row is found; the constructor's -1 means
			// not found.
			return mId>=0;
		}
		
		public long getMid() {
			return mId;
		}
		protected long mId;
		protected String mLookupKey;
		public String mDisplayName;
		public String mPrefix;
		public String mFirstName;
		public String mMiddleName;
		public String mLastName;
		public String mSuffix;
		public String mPhoneLabel;
		public String mPhoneNumber;
		public int mStarred;
		public int mPhoneType;
		
	}

	public abstract ContactInfo loadContactInfo(Context context, String numberToLoad);
	public abstract Bitmap loadContactPhoto (Context context, long id);
	/**
	 * The choice is made on the first call and cached in sInstance; later calls return the same
	 * object.
	 */
	public abstract Bitmap loadContactPhoto (Context context, long id, int width, int height);	public static ContactUtility getInstance() {
		if (sInstance == null) {
		   if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
				sInstance =ContactUtilityWithOldAPI.getInstance();
			}
			else {
				sInstance = ContactUtilityWithNewAPI.getInstance();
			}
		}
		return sInstance;
	}

	private static ContactUtility sInstance=null;

	/**
	 * True for a sender with no number to look up or add: empty, or the "Unknown" marker (any case).
	 */
	public static boolean isUnknown(String number) {
		return TextUtils.isEmpty(number) || number.equalsIgnoreCase("Unknown");
	}



	protected ContactUtility() {

	}
}
