/*
 * Builds a cursor of per-sender message counts from test voicemail rows. The constructor sorts the
 * rows by sender, then date, and walks them once. It starts a new group each time the sender
 * changes, counting all rows and the rows whose read is 0. It then orders the groups by that
 * count, highest first, breaking ties by sender name. Reads use the position kept by
 * AbstractCursor, and each column index maps to one group field: sender and latestUnread as
 * strings, the rest as ints.
 */
package com.valsaro.vvm.application.provider;

import android.database.AbstractCursor;

import com.valsaro.vvm.application.VVMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TestUserCountCursor extends AbstractCursor
{
    /**
     * Sorting by sender puts each sender's rows next to each other, which the grouping loop relies
     * on. Both fields compare as text.
     */
    private class SenderComparator implements Comparator<TestVoicemailProvider.TestData>
    {
        public int compare(TestVoicemailProvider.TestData o1, TestVoicemailProvider.TestData o2)
        {
            int rval = o1.sender.compareTo(o2.sender);
            if(rval == 0)
                rval = o1.date.compareTo(o2.date);
            return rval;
        }
    }

    /**
     * Holds one output row. _id is assigned in alphabetical sender order before the final re-sort,
     * so it does not follow row position.
     */
    private class UserCountData
    {

        public int _id;
        public int msgCount;
        public int total;
        public String latestUnread;
        public String sender;

    }


    private List<UserCountData> testData;
    private final int _ID_COLUMN = 0;
    private static final String USERGROUP_COLUMN_NAMES[] = {
        "_id", "sender", "msgCount", "latestUnread", "msgTotal"
    };

    public TestUserCountCursor()
    {
        testData = null;
    }

    /**
     * Collections.sort reorders the caller's list in place. Example: rows (Bob, read 0), (Ann,
     * read 1), (Bob, read 1) group into Ann with _id 0, msgCount 0, total 1 and Bob with _id 1,
     * msgCount 1, total 2. The final sort puts Bob first because he has one unread message.
     */
    public TestUserCountCursor(List<TestVoicemailProvider.TestData> rows)
    {
        VVMLog.d("TestUserCountCursor", "create UserCountCursor");
        testData = new ArrayList<UserCountData>();
        int idCounter = 0;
        Collections.sort(rows, new SenderComparator());
        UserCountData data = null;
        String sender = new String();
        for(TestVoicemailProvider.TestData td : rows)
        {
            // Because rows arrive sorted, a sender that differs from the previous one always
            // starts a new group. data then points at that group for the rows that follow.
            if(!sender.equals(td.sender))
            {
                VVMLog.d("TestUserCountCursor", "New sender: " + td.sender);
                sender = td.sender;
                data = new UserCountData();
                data._id = idCounter++;
                data.sender = td.sender;
                data.msgCount = 0;
                data.total = 1;
                if(td.read == 0)
                {
                    data.msgCount++;
                    data.latestUnread = td.date;
                }
                testData.add(data);
            } else
            {
                VVMLog.d("TestUserCountCursor", "Increment message count for " + data.sender);
                if(td.read == 0)
                    data.msgCount++;
                data.total++;
            }
        }

        Collections.sort(testData, new Comparator<UserCountData>() {

            public int compare(UserCountData arg0, UserCountData arg1)
            {
                // Subtracting the counts gives descending order. Both counts are non-negative
                // tallies of rows, so the difference cannot overflow.
                int rval = arg1.msgCount - arg0.msgCount;
                if(rval == 0)
                    rval = arg0.sender.compareTo(arg1.sender);
                return rval;
            }
 
        });
    }

    public int getColumnCount()
    {
        return USERGROUP_COLUMN_NAMES.length;
    }

    /**
     * Indices past the last name give null; a negative index throws.
     */
    public String getColumnName(int columnIndex)
    {
        String returnValue = null;
        if(columnIndex < USERGROUP_COLUMN_NAMES.length)
            returnValue = USERGROUP_COLUMN_NAMES[columnIndex];
        return returnValue;
    }

    /**
     * Only column 1 (sender) and column 3 (latestUnread) return text. Other indices, or a position
     * before the first row or past the last, give null.
     */
    public String getString(int column)
    {
        String returnValue = null;
        if(getPosition() > -1 && getPosition() < testData.size())
        {
            UserCountData data = testData.get(getPosition());
            switch(column)
            {
            case 1:
                returnValue = data.sender;
                break;

            case 3:
                returnValue = data.latestUnread;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Columns 0, 2 and 4 give _id, msgCount and total. Other columns and out-of-range positions
     * give 0.
     */
    public int getInt(int column)
    {
        int returnValue = 0;
        if(getPosition() > -1 && getPosition() < testData.size())
        {
            UserCountData data = testData.get(getPosition());
            switch(column)
            {
            default:
                break;

            case 0:
                returnValue = data._id;
                break;

            case 2:
                returnValue = data.msgCount;
                break;

            case 4:
                returnValue = data.total;
                break;
            }
        }
        return returnValue;
    }

    public String[] getColumnNames()
    {
        return USERGROUP_COLUMN_NAMES;
    }

    public int getCount()
    {
        return testData.size();
    }

    public double getDouble(int column)
    {
        return 0.0D;
    }

    public float getFloat(int column)
    {
        return 0.0F;
    }

    public long getLong(int column)
    {
        return 0L;
    }

    public short getShort(int column)
    {
        return 0;
    }

    public boolean isNull(int column)
    {
        return false;
    }

}
