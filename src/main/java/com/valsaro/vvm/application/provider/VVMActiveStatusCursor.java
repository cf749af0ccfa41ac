/*
 * Single-row cursor that reports whether VVM is active; VVMActiveStatusProvider builds it. The
 * constructor stores the flag and the caller's projection, falling back to _id and vvmActiveStatus
 * when the projection is null. Each getter resolves a column index through that projection and
 * matches names without regard to case. The vvmActiveStatus column reads as the string "true" or
 * "false" through getString, and _id reads as 1 through getLong. Any other column or getter gives
 * null or 0, and isNull always reports false.
 */
package com.valsaro.vvm.application.provider;

import android.database.AbstractCursor;

import com.valsaro.vvm.application.VVMLog;

class VVMActiveStatusCursor extends AbstractCursor
{

	private static final String[] COLUMN_NAMES = new String[] {"_id", "vvmActiveStatus"};
    
	private static final String ID_COLUMN = "_id";
	private static final String ACTIVE_STATUS_COLUMN = "vvmActiveStatus";

	private boolean mActiveStatus;

	/**
	 * Sets the column order that getter indexes refer to; an index outside its length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] mProjection;
	
	public VVMActiveStatusCursor(boolean activeStatus, String[] projection) {
		VVMLog.d("VVM", "VVMActiveStatusCursor(" + activeStatus + ", " + projection + ")");
        this.mActiveStatus = activeStatus;
        if (projection != null) {
        	mProjection = projection;
        }
        else {
        	mProjection = COLUMN_NAMES;
        }
	}
	
	@Override
	public int getCount() {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getCount() = 1 (always)");
		return 1;
	}

	@Override
	public String[] getColumnNames() {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getColumnNames() = " + mProjection);
		return (mProjection);
	}

	@Override
	public String getString(int column) {
		String result;
		
		VVMLog.d("VVM", "VVMActiveStatusCursor.getString(" + column + ")");
		
		// For example, with the projection {"VVMACTIVESTATUS"}, column 0 matches despite its case
		// and returns "true" or "false"; with {"_id"} it returns null.
		if (mProjection[column].equalsIgnoreCase(ACTIVE_STATUS_COLUMN)) {
			result = (String)doGetStringValue(column);
			VVMLog.d("VVM", "    = " + doGetStringValue(column));
		}
		else {
			VVMLog.d("VVM", "    = null");
			result = null;
		}
		
		return (result);
	}

	@Override
	public short getShort(int column) {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getShort(" + column + ") = 0 (always)");
		// getShort, getInt, getFloat and getDouble return 0 for every column, so _id can only be
		// read as 1 through getLong.
		return (0);
	}

	private String doGetStringValue(int column) {
		String result = null;
		
		if (mProjection[column].equalsIgnoreCase(ACTIVE_STATUS_COLUMN)) {
			result = mActiveStatus ? "true" : "false";
		}
		
		return (result);
	}
	
	private long doGetLongValue(int column) {
		long result = 0;
		
		if (mProjection[column].equalsIgnoreCase(ID_COLUMN)) {
			result = 1;
		}
		
		return (result);
	}
	
	@Override
	public int getInt(int column) {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getInt(" + column + ") = 0 (always)");
		return (0);
	}

	@Override
	public long getLong(int column) {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getLong(" + column + ")");
		// A column named _id yields 1 through doGetLongValue; any other name yields 0.
		if (mProjection[column].equalsIgnoreCase(ID_COLUMN)) {
			VVMLog.d("VVM", "    = " + doGetLongValue(column));
			return (doGetLongValue(column));
		}
		else {
			VVMLog.d("VVM", "    = 0");
			return (0);
		}
	}
	
	@Override
	public float getFloat(int column) {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getFloat(" + column + ") = 0 (always)");
		return (0);
	}

	@Override
	public double getDouble(int column) {
		VVMLog.d("VVM", "VVMActiveStatusCursor.getDouble(" + column + ") = 0 (always)");
		return (0);
	}

	@Override
	public boolean isNull(int column) {
		VVMLog.d("VVM", "VVMActiveStatusCursor.isNull(" + column + ") = false (always)");
		return (false);
	}
}
