/*
 * Exposes one boolean as a single-row, read-only cursor. The constructor fixes the value and the
 * column list, which is either the caller's projection or the default _id plus vvmActiveStatus.
 * getColumnNames returns that list, and each typed getter finds its column's name in it by index,
 * comparing case-insensitively. Only getString on vvmActiveStatus and getLong on _id return real
 * data: "true" or "false", and 1. Every other getter returns 0 or null, and every getter ignores
 * the row position.
 */
package com.gardeza.service.vvm.provider;

import android.database.AbstractCursor;
import android.provider.BaseColumns;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.VVM;

class VVMActiveStatusCursor extends AbstractCursor {

    private boolean mActiveStatus;
    
    private static final String[] COLUMN_NAMES = {
            BaseColumns._ID,
            "vvmActiveStatus"};
    
    /**
     * A caller's projection is kept as given, so any name other than the two defaults reads as
     * null from getString and 0 from getLong.
     */
    private String[] mProjection;
    
    public VVMActiveStatusCursor(boolean activeStatus, String[] projection) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor("+activeStatus+", "+projection+")");
		
           mActiveStatus = activeStatus;
           if (projection != null) {
               mProjection = projection;
           } else {
               mProjection = COLUMN_NAMES;
           }

	}
	@Override
	public int getCount() {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getCount() = 1 (always)");
		  // The one row carries the single status value; no getter checks the current position, so
		  // each row index reads the same.
		  return 1;
	}

	@Override
	public String[] getColumnNames() {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getColumnNames() = "+mProjection);
		
        return mProjection;
	}

	@Override
	public String getString(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getString("+column+")");
		
        // The name match ignores case, so a projection of "VVMACTIVESTATUS" still yields the
        // value; _id and any other column read as null as text.
        if (mProjection[column].equalsIgnoreCase("vvmActiveStatus")) {
        	if (VVM.DEBUG) Log.d("VVM","    = "+doGetStringValue(column));
            return doGetStringValue(column);
        } else {
        	if (VVM.DEBUG) Log.d("VVM","    = null");
            return null;
        }
	}

	@Override
	public short getShort(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getShort("+column+") = 0 (always)");
		
		return 0;
	}

    /**
     * Turns the stored flag into the text "true" or "false" for the vvmActiveStatus column and
     * gives null for any other name.
     */
    private String doGetStringValue(int column) {
        String retval = null;
        
        if (mProjection[column].equalsIgnoreCase("vvmActiveStatus")) {
        	if (mActiveStatus) {
        		retval = "true";
        	} else {
        		retval = "false";
        	}
        }
        return retval;
    }

    /**
     * The only row has id 1, so _id reads as 1 and every other column as 0.
     */
    private long doGetLongValue(int column) {
    	long retval = 0;
    	
    	if (mProjection[column].equalsIgnoreCase(BaseColumns._ID)) {
    		retval = 1;
    	}
    	return retval;
    }

	@Override
	public int getInt(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getInt("+column+") = 0 (always)");
		// Ints are not served, so even _id reads as 0 here; the row id is available only through
		// getLong.
		return 0;
	}

	@Override
	public long getLong(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getLong("+column+")");
		
		long retval = 0;
		// Example: with the default projection, getLong(0) reads _id and gives 1, while getLong(1)
		// reads vvmActiveStatus and gives 0.
		if (mProjection[column].equalsIgnoreCase(BaseColumns._ID)) {
			if (VVM.DEBUG) Log.d("VVM","    = "+doGetLongValue(column));
			retval = doGetLongValue(column);
		} else {
			if (VVM.DEBUG) Log.d("VVM","    = 0");
		}
		return retval;
	}

	@Override
	public float getFloat(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getFloat("+column+") = 0 (always)");
		
		return 0;
	}

	@Override
	public double getDouble(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.getDouble("+column+") = 0 (always)");
		
		return 0;
	}

	@Override
	public boolean isNull(int column) {
		if (VVM.DEBUG) Log.d("VVM","VVMActiveStatusCursor.isNull("+column+") = false (always)");
		
		return false;
	}

}
