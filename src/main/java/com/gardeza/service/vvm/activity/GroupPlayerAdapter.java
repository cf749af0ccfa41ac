/*
 * Binds voicemail rows from a cursor so that consecutive messages from the same phone number share
 * one contact header. Each bindView builds a MessageInfo from the current row, stores it as the
 * view's tag, fills text, time, unread and lock marks, and peeks at the previous cursor row to
 * decide whether the contact panel and separator show. It also strips any player panel a recycled
 * view still carries. If the row's messageUid matches mCurrentPlayingMessageId, which the
 * inherited setCurrentPlayingMessage sets, setPlayerView inserts a fresh panel, stores it in
 * mCurrentPlayerPanel and calls the fragment's onPlayerViewReady.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

public class GroupPlayerAdapter extends ListPlayerAdapter {
	final String TAG = "GroupPlayerAdapter";
	
	/**
	 * Its own copy, because the fragment field in ListPlayerAdapter is private; used by the delete
	 * button and the player-ready callback.
	 */
	private ListPlayerFragment mFragment;
	private LayoutInflater mInflater;

	/**
	 * Number of the previous cursor row, read again on each bind; rows are grouped by comparing
	 * against it, so the result does not depend on the order rows are bound.
	 */
	private String mPreviousContact = null;
	
	public GroupPlayerAdapter(Context context, ListPlayerFragment fragment, Cursor cursor) {
		super(context, fragment, cursor);
		mFragment = fragment;
		mContactUtility = ContactUtility.getInstance();
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces ListPlayerAdapter.bindView entirely, without calling super, so none of its colour
	 * or background handling applies to grouped rows.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.d(TAG, "Bind view");
		// A null view, or a layout without the from field, leaves the row unbound with no tag set.
		if (view == null) {
			return;
		}
		Log.d(TAG, "View is not null");
		TextView from = (TextView)view.findViewById(R.id.from);
		CustomQuickContactBadge photoView = (CustomQuickContactBadge)view.findViewById(R.id.photo);
		if (from == null) {
			return;
		}
		MessageInfo info = MessageInfo.fromCursor(cursor, context);
		// The tag is the same MessageInfo that setPlayerView later reads and marks as read.
		view.setTag(info);
		
		View mark = view.findViewById(R.id.newMessageBall);
		// INVISIBLE keeps the dot's space, so the text does not shift between read and unread
		// rows.
		mark.setVisibility(info.unread?View.VISIBLE:View.INVISIBLE);
		
		if (info.phoneNumber != null) {
            bindContact(info.phoneNumber, from, from, photoView);
		}
		
		// Show the contact name only for the first message of a run from the same number
		int visibility = View.VISIBLE;
		// The cursor is stepped back one row to read its number and then returned to its position,
		// since the adapter keeps using this cursor after bind. Example: numbers A, A, B at
		// positions 0 to 2 give the header visible, hidden, visible; position 0 has no previous
		// row, so it always shows.
		int position = cursor.getPosition();
		mPreviousContact = (position > 0 && cursor.moveToPrevious()) ? MessageInfo.fromCursor(cursor, context).phoneNumber : null;
		cursor.moveToPosition(position);
		if (mPreviousContact == null || !mPreviousContact.equals(info.phoneNumber)) {
			mPreviousContact = info.phoneNumber;
		} else {
			visibility = View.GONE;
		}

		View teaser = view.findViewById(R.id.contact_name_panel);
		View separator = view.findViewById(R.id.separator);
		if (teaser != null) {
			teaser.setVisibility(visibility);
		}
		if (separator != null) {
			separator.setVisibility(visibility);
		}

		TextView messageText = (TextView)view.findViewById(R.id.messageText);
		TextView tv = (TextView)view.findViewById(R.id.timestamp);
		tv.setText(FormatUtil.formatDateString(info.date, 10L, context));
		String str = info.text;
		messageText.setText(str);
		messageText.setTypeface(info.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		View contextMenuButton = view.findViewById(R.id.contextMenuButton);
		contextMenuButton.setVisibility(View.GONE);
		View lock = view.findViewById(R.id.lock_icon);
		if (lock != null) {
			lock.setVisibility(info.locked? View.VISIBLE : View.GONE);
		}
		ViewGroup msgContainer = (ViewGroup) view.findViewById(R.id.message_container);
		ViewGroup existingPlayer = (ViewGroup) view.findViewById(R.id.player_panel);
		// A recycled view may still hold the panel from an earlier playing row; without removing
		// it, a second panel would be stacked above the text.
		if(existingPlayer != null){
			Log.d(TAG, "Removing player panel");
			msgContainer.removeView(existingPlayer);
		}
		
		// Runs before setPlayerView, which hides the text again on the player row.
		messageText.setEllipsize(TextUtils.TruncateAt.END);
		View viewToRemove = msgContainer.findViewById(R.id.messageText);
		if(viewToRemove != null){
			viewToRemove.setVisibility(View.VISIBLE);
		}
		// Unchecked on every bind; setPlayerView below checks it, so only the playing row stays
		// checked.
		CheckableDeleteRelativeLayout cnt = (CheckableDeleteRelativeLayout)view.findViewById(R.id.container_item);  
        cnt.setChecked(false);
		// A null id means nothing is playing, so no row gets the panel.
		if (mCurrentPlayingMessageId != null && info.messageUid.equals(mCurrentPlayingMessageId)) {
			setPlayerView(view);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.voicemail_group_player, parent, false);
	}
	
	private void setPlayerView(View view){
		Log.d(TAG, "Enter setPlayerView");
		ViewGroup msgContainer = (ViewGroup) view.findViewById(R.id.message_container);
		if(msgContainer != null){
			CheckableDeleteRelativeLayout cnt = (CheckableDeleteRelativeLayout)view.findViewById(R.id.container_item);  
			if(cnt != null){
				cnt.setChecked(true);
			}
			View viewToRemove = msgContainer.findViewById(R.id.messageText);
			if(viewToRemove != null){
				viewToRemove.setVisibility(View.GONE);
			}
			
			View mark = view.findViewById(R.id.newMessageBall);
			if(mark != null){
				mark.setVisibility(View.INVISIBLE);
			}

			// Inflated without a parent, so the layout parameters are set explicitly; the fixed id
			// lets the next bindView find and remove it.
			ViewGroup newPanel = (ViewGroup)getInflater().inflate(R.layout.list_player_panel, null);
			newPanel.setId(R.id.player_panel);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			msgContainer.addView(newPanel, 0, params);
			MessageInfo info = (MessageInfo)view.getTag();
			info.unread = false;
			newPanel.setTag(info);
				
			mCurrentPlayerPanel = newPanel;
			// add button listeners
			final ImageButton deleteButton = (ImageButton)newPanel.findViewById(R.id.deleteButton);
			if(deleteButton != null){
				deleteButton.setContentDescription(mContext.getString(R.string.delete_label));
				if (info.locked) {
					deleteButton.setVisibility(View.GONE);
				}else{
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabling the button first means a second tap cannot start another
							// delete.
							deleteButton.setEnabled(false);
							mFragment.deleteCurrentMessage();
						}
					});
				}
			}
			
			mFragment.onPlayerViewReady();
			Log.d(TAG, "Exit setPlayerView");
		}
	}
}
