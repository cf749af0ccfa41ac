package com.valsaro.vvm.application.activity;

import android.database.AbstractCursor;

import com.valsaro.vvm.application.provider.TestVoicemailProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Read-only cursor over in-memory test rows, using the inbox column layout.
 */
public class TestCursor extends AbstractCursor {
    private List<TestVoicemailProvider.TestData> testData;

    public TestCursor() {
        testData = null;
    }

    /**
     * The list must not be null. The no-argument constructor leaves it null, and getCount would
     * then throw.
     */
    public TestCursor(List<TestVoicemailProvider.TestData> td) {
        testData = td;
    }


    private static final String[] INBOX_COLUMN_NAMES = new String[]{
            "_id",          //0 ID
            "sender",       //1 SENDER
            "date",         //2 DATE
            "MSG_ID",       //3 MSG_ID
            "read",         //4 READ
            "deleted",      //5 DELETED
            "length",       //6 LENGTH
            "msg_size",     //7 MSG_SIZE
            "content_uri",  //8 CONTENT_URI
            "detail",       //9 transcript
            "locked",       //10 locked
    };

    /**
     * @return The number of columns in the cursor
     */
    public int getColumnCount() {
        return INBOX_COLUMN_NAMES.length;
    }


    /**
     * Returns the column name of the given column index
     *
     * @param columnIndex possition of column
     * @return column name
     */
    public String getColumnName(int columnIndex) {
        // A negative index is not guarded and throws ArrayIndexOutOfBoundsException.
        if (columnIndex < INBOX_COLUMN_NAMES.length) {
            return INBOX_COLUMN_NAMES[columnIndex];
        } else {
            return null;
        }
    }

    /**
     * get String column position of cursor
     *
     * @param columnIndex column index
     * @return value
     */
    public String getString(int columnIndex) {
        String s = null;
        // Outside a valid row, or for a non-string column, this returns null.
        if (getPosition() > -1 && getPosition() < testData.size()) {

            switch (columnIndex) {
                case 1://SENDER:
                    s = testData.get(getPosition()).sender;
                    break;
                case 3://MSG_ID:
                    s = testData.get(getPosition()).msg_id;
                    break;
                case 8://CONTENT_URI:
                    s = testData.get(getPosition()).content_uri;
                    break;
                case 9://transcript
                    s = testData.get(getPosition()).transcript;
                    break;
            }


        }
        return s;
    }


    /**
     * get Integer column position of cursor
     *
     * @param columnIndex column index
     * @return value
     */
    public int getInt(int columnIndex) {
        // -1 is returned for a non-integer column or when there is no current row.
        int i = -1;
        if (getPosition() > -1 && getPosition() < testData.size()) {
            switch (columnIndex) {
                case 0://ID:
                    i = testData.get(getPosition()).id_;
                    break;
                case 4://READ:
                    i = testData.get(getPosition()).read;
                    break;
                case 5://DELETED:
                    i = testData.get(getPosition()).deleted;
                    break;
                case 6://LENGTH:
                    i = testData.get(getPosition()).length;
                    break;
                case 7://MSG_SIZE:
                    i = testData.get(getPosition()).msg_size;
                    break;
                case 10://locked
                    i = testData.get(getPosition()).locked;
                    break;
            }
        }
        return i;

    }


    /**
     * get Double column position of cursor( here - 0)
     *
     * @param columnIndex column index
     * @return value
     */
    public double getDouble(int columnIndex) {
        return 0;
    }

    /**
     * get Float column position of cursor( here - 0)
     *
     * @param columnIndex column index
     * @return value
     */
    public float getFloat(int columnIndex) {
        return 0;
    }

    /**
     * get Long column position of cursor( parses the date String of the current row)
     *
     * @param columnIndex column index
     * @return value
     */
    public long getLong(int columnIndex) {
        // Every column returns the row's date. A value such as "2020-01-02T03:04:05" is parsed in
        // the device's default time zone, and an unparseable date gives 0.
        long l = 0;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Date date;
        try {
            date = f.parse(testData.get(getPosition()).date);
        } catch (ParseException e) {
            return l;
        }
        l = date.getTime();
        return l;
    }

    /**
     * get Short column position of cursor( here - 0)
     *
     * @param columnIndex column index
     * @return value
     */
    public short getShort(int columnIndex) {
        return 0;
    }

    /**
     * return all columns names
     *
     * @return String array columns names[]
     */
    public String[] getColumnNames() {
        return INBOX_COLUMN_NAMES;
    }

    public int getCount() {
        return testData.size();
    }

    @Override
    public boolean isNull(int columnIndex) {
        // Never reports null, even for columns that the getters return as null.
        return false;
    }
}
