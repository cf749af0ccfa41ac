/*
 * Presents the voicemail settings to SettingProvider as a read-only cursor with one row. Columns
 * are found by name in the projection, ignoring case, so callers may choose and order them.
 * ENABLED and ROAMING read as 1 or 0 through getShort and as "1" or "0" through getString, and PIN
 * reads only as a string. The other numeric getters always return zero.
 */
package com.gardeza.service.vvm.provider;

import android.database.AbstractCursor;

class SettingCursor extends AbstractCursor
{

    private boolean mRoaming;
    private boolean mEnabled;
    private String mPin;
    private final String[] mProjection;

    public SettingCursor(boolean roaming, boolean enabled, String pin, String[] projection)
    {
        mRoaming = roaming;
        mEnabled = enabled;
        mPin = pin;
        // A null projection selects all three columns in ENABLED, PIN, ROAMING order. Unknown
        // names are kept and read as null or 0.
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
     * Example: with projection {"pin", "roaming"} and roaming on, getString(0) returns the PIN and
     * getString(1) returns "1". An index past the end of the projection throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getString(int i)
    {
        String s = null;
        String column = mProjection[i];
        if(column.equalsIgnoreCase("ENABLED") || column.equalsIgnoreCase("ROAMING"))
            s = Short.toString(doGetShortValue(i));
        else
        if(column.equalsIgnoreCase("PIN"))
            s = mPin;
        return s;
    }

    public short getShort(int i)
    {
        return doGetShortValue(i);
    }

    /**
     * PIN and unknown columns give 0.
     */
    private short doGetShortValue(int i)
    {
        short rc = 0;
        String column = mProjection[i];
        if(column.equalsIgnoreCase("ENABLED"))
            rc = (short)(mEnabled ? 1 : 0);
        else
        if(column.equalsIgnoreCase("ROAMING"))
            rc = (short)(mRoaming ? 1 : 0);
        return rc;
    }

    public int getInt(int i)
    {
        return 0;
    }

    public long getLong(int i)
    {
        return 0L;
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
        "ENABLED", "PIN", "ROAMING"
    };

}
