/*
 * Binds greeting rows from the cursor to inflated greeting_item views for the list in
 * GreetingsActivity. Each row's GreetingInfo is stored as the view tag, which the activity's click
 * and context menu handlers read back, and the tick image shows whether that row is active.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardeza.service.vvm.R;

public class GreetingsAdapter extends CursorAdapter {

	/**
	 * Holds the last active row bound; cleared whenever the cursor is swapped.
	 */
	private GreetingsActivity.GreetingInfo mCurrentActiveInfo;

	public GreetingsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mCurrentActiveInfo = null;
		return super.swapCursor(newCursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		GreetingsActivity.GreetingInfo info = GreetingsActivity.GreetingInfo
				.fromCursor(cursor);
		TextView textViewTitle = null;
		// A row whose greetingId is "0", the id the activity gives its built-in default, keeps the
		// title from its layout.
		if (!info.greetingId.equals("0")) {
			textViewTitle = (TextView) view
					.findViewById(R.id.greeting_item_title);
		}
		if (textViewTitle != null) {
			textViewTitle.setText(info.label);
		}
		// Store info for later use in listener
		view.setTag(info);

		// Check active state and highlight, if needed
		view.setBackgroundResource(R.drawable.voicemail_list_item);
		if (info.isActive) {
			mCurrentActiveInfo = info;
			ImageView tickImage = (ImageView) view
					.findViewById(R.id.greeting_tickimage);
			if (tickImage != null) {
				tickImage.setVisibility(View.VISIBLE);
				tickImage
						.setBackgroundResource(R.drawable.list_item_tick_on_selector);
			}
		} else {
			ImageView tickImage = (ImageView) view
					.findViewById(R.id.greeting_tickimage);
			if (tickImage != null) {
				tickImage.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup arg2) {
		// Inflated without a parent; the list attaches it.
		return LayoutInflater.from(mContext).inflate(
				R.layout.greeting_item, null);
	}

}
