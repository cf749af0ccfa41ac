/*
 * A single-row cursor built in memory that reports whether the last sync succeeded and when it
 * happened, using the caller's projection or LAST_SYNC_STATUS then LAST_SYNC_TIME. getInt and
 * getShort go through the status lookup, getLong goes through the time lookup, and getString picks
 * one of the two by column name, each matched case-insensitively.
 */
package com.valsaro.vvm.application.provider;

import android.database.AbstractCursor;

class SyncStatusCursor extends AbstractCursor{

	 private static final String LAST_SYNC_STATUS_COLUMN = "LAST_SYNC_STATUS";
	 private static final String LAST_SYNC_TIME_COLUMN = "LAST_SYNC_TIME";
	 
	 /**
	  * Default order: index 0 is the status flag and index 1 is the timestamp.
	  */
	 protected static final String[] COLUMN_NAMES = new String[] {LAST_SYNC_STATUS_COLUMN, LAST_SYNC_TIME_COLUMN};
	private boolean mSyncStatus;
	private long mSyncTimestamp;
	private final String[] mProjection;
	
	public SyncStatusCursor(boolean  syncStatus, long syncTimestamp, String[] projection) {
		mSyncStatus = syncStatus;
		mSyncTimestamp = syncTimestamp;
		
		if(projection != null ){
			mProjection = projection;
		}else{
			mProjection = COLUMN_NAMES;
		}
		
	}

	@Override
	public String[] getColumnNames() {
		return mProjection;
	}
	
	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		// This goes through the short lookup, so it gives 1 or 0 for the status column and 0 for
		// the time column, whose value only getLong or getString returns.
		return doGetShortValue(column);
	}

	@Override
	public long getLong(int column) {
		return doGetLongValue(column);
	}
	
	/**
	 * Returns the stored timestamp only for LAST_SYNC_TIME and 0 for any other name. A column
	 * outside the projection throws ArrayIndexOutOfBoundsException.
	 */
	private long doGetLongValue(int column) {
		 String columnName = mProjection[column];
		if(columnName.equalsIgnoreCase(LAST_SYNC_TIME_COLUMN)){
			return mSyncTimestamp;	
		}
		return 0;
	}
	
	@Override
	public short getShort(int column) {
		return doGetShortValue(column);
	}
	
	private short doGetShortValue(int column) {
		 String columnName = mProjection[column];
		if(columnName.equalsIgnoreCase(LAST_SYNC_STATUS_COLUMN)){
			return (short)(mSyncStatus ? 1 : 0);	
		}
		return 0;
	}
	
	/**
	 * With the default order and a timestamp of 1500, getString(1) returns "1500" and getString(0)
	 * returns "1" or "0"; an unknown name gives null.
	 */
	@Override
	public String getString(int column) {
		 String columnName = mProjection[column];
		String value = null;
		if(columnName.equalsIgnoreCase(LAST_SYNC_STATUS_COLUMN)){
			value = Short.toString(doGetShortValue(column));					
		}else if(columnName.equalsIgnoreCase(LAST_SYNC_TIME_COLUMN)){
			value = Long.toString(doGetLongValue(column));							
		}
		
		return  value;
	}

	@Override
	public boolean isNull(int arg0) {
		return false;
	}

	/**
	 * The sync values always form exactly one row.
	 */
	@Override
	public int getCount() {
		return 1;
	}

}
