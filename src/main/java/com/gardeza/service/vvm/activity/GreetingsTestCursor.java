/*
 * Serves a list of GreetingInfo objects through the Cursor interface, using the column names the
 * greetings provider uses, so GreetingInfo.fromCursor and GreetingsAdapter can read it in place of
 * a database cursor. AbstractCursor handles positioning; each getter reads the object at
 * getPosition().
 */
package com.gardeza.service.vvm.activity;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.List;

public class GreetingsTestCursor extends AbstractCursor {

	/**
	 * The array order fixes the indexes the getters switch on: 0 _id, 1 LABEL, 2 CONTENT_URI, 3
	 * MSG_ID, 4 ACTIVE.
	 */
	private static final String[] INBOX_COLUMN_NAMES = { "_id", "LABEL",
			"CONTENT_URI", "MSG_ID", "ACTIVE" };

	private List<GreetingsActivity.GreetingInfo> mTestData;

	/**
	 * Keeps the caller's list, so later changes to it show through the cursor.
	 */
	public GreetingsTestCursor(List<GreetingsActivity.GreetingInfo> list) {
		mTestData = list;
	}

	public GreetingsTestCursor() {
		mTestData = new ArrayList<GreetingsActivity.GreetingInfo>();
	}

	@Override
	public int getColumnCount() {
		return INBOX_COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int index) {
		if (index < INBOX_COLUMN_NAMES.length) {
			return INBOX_COLUMN_NAMES[index];
		}
		return null;
	}

	@Override
	public String getString(int index) {
		// Outside rows 0 to size-1, or for a column other than 1 to 3, returns null.
		String res = null;
		if (getPosition() > -1 && getPosition() < mTestData.size()) {
			switch (index) {
			case 1:
				res = mTestData.get(getPosition()).label;
				break;
			case 2:
				res = mTestData.get(getPosition()).contentUri;
				break;
			case 3:
				res = mTestData.get(getPosition()).greetingId;
				break;
			}
		}
		return res;
	}

	@Override
	public int getInt(int index) {
		// Only column 0 is backed; any other column or position gives -1.
		int res = -1;
		if (getPosition() > -1 && getPosition() < mTestData.size()) {
			switch (index) {
			case 0:
				res = mTestData.get(getPosition()).id_;
				break;

			}
		}
		return res;
	}

	@Override
	public long getLong(int index) {
		// Every column reads as 0.
		return 0;
	}

	@Override
	public String[] getColumnNames() {
		return INBOX_COLUMN_NAMES;
	}

	@Override
	public int getCount() {
		return mTestData.size();
	}

	@Override
	public double getDouble(int arg0) {
		return 0;
	}

	@Override
	public float getFloat(int arg0) {
		return 0;
	}

	@Override
	public short getShort(int index) {
		// Column 4 maps isActive to 1 or 0, which fromCursor reads back as true only for 1; other
		// columns give -1.
		short res = -1;
		if (getPosition() > -1 && getPosition() < mTestData.size()) {
			switch (index) {
			case 4:
				res = (short) (mTestData.get(getPosition()).isActive ? 1 : 0);
				break;
			}
		}
		return res;
	}

	@Override
	public boolean isNull(int arg0) {
		// No column is reported null, even where getString returns null.
		return false;
	}
}
