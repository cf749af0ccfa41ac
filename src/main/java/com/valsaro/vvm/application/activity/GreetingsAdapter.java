/*
 * Lists voicemail greetings sorted by label, with a radio button marking the active one. Each
 * cursor handed in is wrapped in GreetingsSortedCursor, which copies every row into a GreetingInfo
 * list and sorts it. bindView then takes the greeting from that list by the cursor's position
 * rather than reading the row's columns. The active greeting is cached when an active row is
 * bound, and getCurrentActiveInfo scans the sorted list when nothing is cached. swapCursor
 * rebuilds the wrapper and drops the cache, so both follow the newest cursor.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.GreetingsActivity.GreetingInfo;
import com.valsaro.vvm.application.activity.utils.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

public class GreetingsAdapter extends CursorAdapter {

	/**
	 * Sorted copy of the current cursor's rows; bindView indexes it by position, so it has to be
	 * rebuilt whenever the cursor changes.
	 */
	private GreetingsSortedCursor cursorWrapper;
	private GreetingInfo mCurrentActiveInfo;

	public GreetingsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.cursorWrapper = new GreetingsSortedCursor(c);
	}

	@Override
    public Cursor swapCursor(Cursor c) {
        // Cleared before the new wrapper is built, because the old active greeting may not exist
        // in the new data.
        mCurrentActiveInfo = null;
		this.cursorWrapper = new GreetingsSortedCursor(c);
        // A null cursor is passed on as null; otherwise the adapter runs on the sorted wrapper,
        // whose row count is delegated to the underlying cursor.
        return super.swapCursor(c == null ? null : this.cursorWrapper);
    }

	public GreetingInfo getCurrentActiveInfo() {
        // With no cached value, takes the first active greeting in sorted order, and still returns
        // null when none is active.
        if (mCurrentActiveInfo == null && this.cursorWrapper != null) {
            mCurrentActiveInfo = this.cursorWrapper.getActiveGreetingInfo();
        }
		return mCurrentActiveInfo;
	}

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		Context inflaterContext = mContext != null ? mContext : context;

		View view = LayoutInflater.from(inflaterContext).inflate(R.layout.greeting_item, null);
		TextView title = (TextView) view.findViewById(R.id.greeting_item_title);
		if (title != null) {
			// Keeps the layout's own title text on the view, so bindView can restore it for the
			// greeting with id "0" after the view was reused for another greeting.
			title.setTag(R.id.greeting_item_title, title.getText());
		}
		return view;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The adapter position selects an entry of the sorted list, e.g. the third row shown is
		// the third label in sorted order, whatever its place in the query.
		GreetingInfo greetingInfo = this.cursorWrapper.getGreetingAt(cursor.getPosition());
		// The greeting with id "0" keeps the title from its layout
		TextView textView = (TextView) view.findViewById(R.id.greeting_item_title);
		if (textView != null) {
			textView.setText(greetingInfo.greetingId.equals("0")
					? (CharSequence) textView.getTag(R.id.greeting_item_title) : greetingInfo.label);
		}
		view.setTag(greetingInfo);

		RadioButton greetingRadioButton = (RadioButton) view.findViewById(R.id.greeting_tickradio);
		if (greetingRadioButton != null) {
			greetingRadioButton.setChecked(greetingInfo.isActive);
		}

		// A later bound active row replaces the cached one.
		if (greetingInfo.isActive) {
		    mCurrentActiveInfo = greetingInfo;
        }
	}

	private static class GreetingsSortedCursor extends CursorWrapper {

		private static final int CURSOR_START_INDEX = -1;
		private final List<GreetingInfo> greetings = new ArrayList<>();

		public GreetingsSortedCursor(Cursor cursor) {
			super(cursor);

			if (cursor == null || cursor.isClosed()) {
				return;
			}

			final NaturalOrderComparator naturalOrderComparator = new
			        NaturalOrderComparator();

			// Rewinds to before the first row so the loop reads every row wherever the cursor was
			// left; afterwards it sits past the last row.
			cursor.moveToPosition(CURSOR_START_INDEX);

			while (cursor.moveToNext()) {
				greetings.add(GreetingInfo.fromCursor(cursor));
			}

			// Sorted by label alone; Collections.sort is stable, so equal labels keep their query
			// order.
			Collections.sort(greetings, new Comparator<GreetingInfo>() {
				@Override
				public int compare(GreetingInfo lhs, GreetingInfo rhs) {
					return naturalOrderComparator.compare(lhs.label, rhs.label);
				}
			});
		}

		public GreetingInfo getGreetingAt(int position) {
			return greetings.get(position);
		}

		@Nullable
		public GreetingInfo getActiveGreetingInfo() {
			for (GreetingInfo greetingInfo : greetings) {
				if (greetingInfo.isActive) {
					return greetingInfo;
				}
			}
			return null;
		}

	}

}
