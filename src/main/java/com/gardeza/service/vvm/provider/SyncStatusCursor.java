/*
 * Read-only cursor with one row that reports a folder's last sync flag and time for
 * SyncStatusProvider. Columns are found by name in the projection, ignoring case. LAST_SYNC_STATUS
 * reads as 1 or 0 and LAST_SYNC_TIME as the stored long, either through getShort or getLong or as
 * decimal text through getString. getInt, getFloat and getDouble always return zero, and no column
 * is ever reported as null.
 */
package com.gardeza.service.vvm.provider;

import android.database.AbstractCursor;

class SyncStatusCursor extends AbstractCursor
{

    private boolean mSyncStatus;
    private long mSyncTimestamp;
    private final String[] mProjection;

    /**
     * The parameter shares the field's name, so this. is required. Without it the assignment would
     * write the parameter to itself, and the field would stay false.
     */
    public SyncStatusCursor(boolean mSyncStatus, long syncTimestamp, String[] projection)
    {
        this.mSyncStatus = mSyncStatus;
        this.mSyncTimestamp = syncTimestamp;
        // A null projection selects both columns, with status first.
        if(projection != null)
            mProjection = projection;
        else
            mProjection = COLUMN_NAMES;
    }

    public int getCount()
    {
        return 1;
    }

    public String[] getColumnNames()
    {
        return mProjection;
    }

    /**
     * Example: with projection {"last_sync_time"} and a timestamp of 1500, getString(0) returns
     * "1500". An unknown column gives null.
     */
    public String getString(int i)
    {
        String s = null;
        String column = mProjection[i];
        if(column.equalsIgnoreCase("LAST_SYNC_STATUS"))
            s = Short.toString(doGetShortValue(i));
        else
        if(column.equalsIgnoreCase("LAST_SYNC_TIME"))
            s = Long.toString(doGetLongValue(i));
        return s;
    }

    public short getShort(int i)
    {
        return doGetShortValue(i);
    }

    /**
     * Returns 1 only for the status column and only when the flag is set; every other case gives
     * 0.
     */
    private short doGetShortValue(int i)
    {
        short rc = 0;
        String column = mProjection[i];
        if(column.equalsIgnoreCase("LAST_SYNC_STATUS") && mSyncStatus)
            rc = 1;
        return rc;
    }

    public int getInt(int i)
    {
        return 0;
    }

    public long getLong(int i)
    {
        return doGetLongValue(i);
    }

    /**
     * Only LAST_SYNC_TIME yields the timestamp. Any other column gives 0, so getLong on the status
     * column never returns 1.
     */
    private long doGetLongValue(int i)
    {
        long lRetVal = 0L;
        String column = mProjection[i];
        if(column.equalsIgnoreCase("LAST_SYNC_TIME"))
            lRetVal = mSyncTimestamp;
        return lRetVal;
    }

    public float getFloat(int i)
    {
        return 0.0F;
    }

    public double getDouble(int i)
    {
        return 0.0D;
    }

    public boolean isNull(int i)
    {
        return false;
    }

    private static final String COLUMN_NAMES[] = {
        "LAST_SYNC_STATUS", "LAST_SYNC_TIME"
    };

}
