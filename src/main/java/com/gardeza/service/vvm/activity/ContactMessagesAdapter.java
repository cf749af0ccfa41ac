/*
 * Binds each message row from a cursor into a list item and tracks at most one expanded message by
 * uid. The row's MessageInfo is kept as the view tag so a click handler can read it back. Changing
 * the expanded uid makes every visible row rebind, so only the matching row shows its full text.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardeza.service.vvm.R;

public class ContactMessagesAdapter extends CursorAdapter {

	
	/**
	 * Uid of the message whose text is shown in full; null when no row is expanded.
	 */
	private String mCurrentExpandedMessageId;
	
	
	public ContactMessagesAdapter(Context context, Cursor c) {
		// False turns off auto-requery; the owner supplies cursors later through swapCursor.
		super(context, c, false);
	}

	/**
	 * 视图绑定
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		 
		TextView messageText = (TextView) view.findViewById(R.id.messageText);
		TextView timestamp = (TextView) view.findViewById(R.id.timestamp);
		
		MessageInfo msgInfo= MessageInfo.fromCursor(cursor, context);
		// Keeping the parsed row on the view lets a click handler get the message without reading
		// the cursor again.
		view.setTag(msgInfo);
		
		timestamp.setText(FormatUtil.formatDateString(msgInfo.date, 10L, context));  
		
		String transcript = msgInfo.text;

		messageText.setText(transcript);
		
		//Set up new message ball
		View v = view.findViewById(R.id.newMessageBall);
		// INVISIBLE rather than GONE keeps the dot's space, so the row layout does not shift
		// between read and unread messages.
		v.setVisibility( msgInfo.unread ? View.VISIBLE : View.INVISIBLE);
		
		//Set lock indicator
		v = view.findViewById(R.id.lock_icon);
		// The lock icon is null-checked, so a layout without it still binds.
		if (v != null) {
			v.setVisibility(msgInfo.locked ?View.VISIBLE : View.GONE);
		}
		
		v=view.findViewById(R.id.contextMenuButton);
		v.setVisibility(View.GONE);
		
		// Rows are recycled, so ellipsize is set in both branches; otherwise a reused view could
		// keep another message's full-text state.
		if (mCurrentExpandedMessageId!=null && msgInfo.messageUid.equals(mCurrentExpandedMessageId)) {
			messageText.setEllipsize(null);
		}
		else {
			messageText.setEllipsize(TextUtils.TruncateAt.END);
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	
		 LayoutInflater inflater = LayoutInflater.from(context);
		 View v = inflater.inflate(R.layout.contact_message_item, parent, false);	
		 return v;
	}

	
	/**
	 * Set current expanded message
	 * @param messageId message to be expanded
	 */
	public void setCurrentExpandedItem(String messageId) {
		mCurrentExpandedMessageId = messageId;
		// Rebinding the visible rows applies the new ellipsize to both the old and the new
		// expanded row.
		this.notifyDataSetChanged();
	}
	
	/**
	 * Return uid of currently expanded item
	 * @return message uid or null if there is no expanded item
	 */
	public String getCurrentExpandedItem() {
		return mCurrentExpandedMessageId;
	}

}
