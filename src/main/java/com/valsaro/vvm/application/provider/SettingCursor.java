/*
 * A single-row cursor built in memory that reports three setting values (enabled, PIN, roaming)
 * with no database behind it. The column order is the caller's projection, or ENABLED, PIN,
 * ROAMING when none is given, and every getter maps the index back to a name with a
 * case-insensitive match.
 */
package com.valsaro.vvm.application.provider;

import android.database.AbstractCursor;

class SettingCursor extends AbstractCursor {

	private static final String ENABLED_COLUMN = "ENABLED";
    private static final String ROAMING_COLUMN = "ROAMING";
    private static final String PIN_COLUMN = "PIN";
    
    /**
     * Default order: index 0 is ENABLED, 1 is PIN and 2 is ROAMING.
     */
    private static final String[] COLUMN_NAMES = new String[] {ENABLED_COLUMN, PIN_COLUMN, ROAMING_COLUMN};
    private boolean mRoaming;
    private boolean mEnabled;
    private String mPin;
    
	private final String[] mProjection;
	
	public SettingCursor(boolean  roaming, boolean  enabled, String pin, String[] projection) {
		
		mRoaming = roaming;
		mEnabled = enabled;
		mPin = pin;
		
		// The caller's array is used as is, and a name that matches none of the three columns
		// reads as 0 or null.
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
	
	/**
	 * Only getShort and getString look at the column; the other numeric getters return 0 for every
	 * index.
	 */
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
		return 0;
	}

	@Override
	public long getLong(int column) {
		return 0;
	}

	@Override
	public short getShort(int column) {
		return doGetShortValue(column);
	}
	
	/**
	 * The column must be a valid index into the projection. Flags become 1 or 0, so with the
	 * default order, column 2 gives 1 when roaming; PIN and unknown names give 0.
	 */
	private short doGetShortValue(int column) {
		 String columnName = mProjection[column];
		 short value = 0;
		if(columnName.equalsIgnoreCase(ENABLED_COLUMN)){
			value = (short)(mEnabled ? 1:0);					
		}else if(columnName.equalsIgnoreCase(ROAMING_COLUMN)){
			value = (short)(mRoaming ? 1:0);	
		}
		return value;
	}
	
	@Override
	public String getString(int column) {
		 String columnName = mProjection[column];
		String value = null;
		if(columnName.equalsIgnoreCase(ENABLED_COLUMN) || columnName.equalsIgnoreCase(ROAMING_COLUMN) ){
			value = Short.toString(doGetShortValue(column));					
		}else if(columnName.equalsIgnoreCase(PIN_COLUMN)){
			value = mPin;							
		}
		
		return  value;
	}

	@Override
	public boolean isNull(int arg0) {
		return false;
	}

	/**
	 * Always exactly one row, and AbstractCursor tracks the position, so callers move to the first
	 * row before reading.
	 */
	@Override
	public int getCount() {
		return 1;
	}

}
