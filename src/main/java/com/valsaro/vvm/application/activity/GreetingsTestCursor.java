/*
 * Serves a list of GreetingInfo objects as a read-only in-memory cursor with five columns: id,
 * label, content URI, greeting id (named "MSG_ID") and active flag. AbstractCursor keeps the
 * position and bounds it by getCount, which is the list size. Each getter checks that the position
 * lies inside the list and switches on the column index to read one field of the current
 * GreetingInfo. A column with no matching case gives null, -1 or 0 depending on the getter.
 */
package com.valsaro.vvm.application.activity;

import android.database.AbstractCursor;

import com.valsaro.vvm.application.provider.Constants;

import java.util.ArrayList;
import java.util.List;

public class GreetingsTestCursor extends AbstractCursor implements Constants{

    // NOTE: if you add a column, update the INBOX_COLUMN_NAMES array.
    // The array order should match the order of the column index.
    public static final int _ID_INDEX = 0;
    public static final int LABEL_INDEX = _ID_INDEX + 1;
    public static final int CONTENT_URI_INDEX = LABEL_INDEX + 1;
    public static final int GREETING_ID_INDEX = CONTENT_URI_INDEX + 1;
    public static final int ACTIVE_INDEX = GREETING_ID_INDEX + 1;

    /**
     * Entry i is the name of column index i; "MSG_ID" is the name under GREETING_ID_INDEX.
     */
    protected static final String[] INBOX_COLUMN_NAMES = new String[] {"_id" ,"LABEL",  "CONTENT_URI",   "MSG_ID", "ACTIVE" };

    protected List<GreetingsActivity.GreetingInfo> mTestData;

    public GreetingsTestCursor(List<GreetingsActivity.GreetingInfo> data) {
        // Keeps the caller's list itself, so later changes to that list show up in the cursor.
        mTestData = data;
    }

    public  GreetingsTestCursor() {
        mTestData = new ArrayList<>();
    }

    public int getColumnCount() {
        return INBOX_COLUMN_NAMES.length;
    }

    /**
     * Linear, case-sensitive search by name; returns -1 when no column matches.
     */
    public int getColumIndex(String columnName) {
        for (int i = 0; i < INBOX_COLUMN_NAMES.length; i++){
            if(INBOX_COLUMN_NAMES[i].equals(columnName)){
                return i;
            }
        }
        return -1;
    }

    public String getColumnName(int columnIndex) {
        // An index at or past the end gives null; a negative one throws
        // ArrayIndexOutOfBoundsException.
        if(columnIndex < INBOX_COLUMN_NAMES.length)
            return INBOX_COLUMN_NAMES[columnIndex];                 
        return null;
    }

    public String getString(int columnIndex) {

        // Position -1 (before the first row) or size (after the last) has no row and falls through
        // to null; the id and active columns also give null here.
        if(this.getPosition() > -1 && this.getPosition() < mTestData.size())
        {
            switch(columnIndex)
            {
                case GREETING_ID_INDEX:
                {
                    return mTestData.get(this.getPosition()).greetingId;
                }
                case LABEL_INDEX:
                {
                    return mTestData.get(this.getPosition()).label;
                }
                case CONTENT_URI_INDEX:
                {
                    return mTestData.get(this.getPosition()).contentUri;
                }
            }
        }
        return null;
    }

    public int getInt(int columnIndex) {

        // Only _ID_INDEX is readable as an int; any other column, or no current row, yields -1.
        if(this.getPosition() > -1 && this.getPosition() < mTestData.size())
        {
            switch(columnIndex)
            {

                case _ID_INDEX:
                {
                    return mTestData.get(this.getPosition()).id_;
                }
                default:
                    return -1;
            }
        }

        return -1;
    }

    public String[] getColumnNames() {
        return INBOX_COLUMN_NAMES;
    }

    @Override
    public int getCount() {
        return mTestData.size();
    }

    public boolean isNull(int columnIndex) {
        return false;
    }

    public double getDouble(int columnIndex) {
        return 0;
    }

    public float getFloat(int columnIndex) {
        return 0;
    }

    public long getLong(int columnIndex) {
        return 0;
    }

   
    public short getShort(int columnIndex) {

        if(this.getPosition() > -1 && this.getPosition() < mTestData.size())
        {
            // The active flag is readable only here, as 1 or 0, e.g. an active greeting gives 1;
            // -1 marks any other column or no current row.
            switch (columnIndex) {

                case ACTIVE_INDEX:
                    return (short) (mTestData.get(this.getPosition()).isActive ? 1 : 0);
                default:
                    return -1;
            }
        }

        return -1;

    }

}
