/*
 * Binds message rows for a list in which one row at a time can carry an inline player.
 * setCurrentPlayingMessage stores the playing message id and calls notifyDataSetChanged so that
 * rows rebind. Each bindView runs the superclass bind, reads the MessageInfo from the view's tag
 * and removes any leftover player panel. The row whose messageUid matches then gets a new panel,
 * white text and the selected background; every other row gets its detail view and default colours
 * back. The last panel built is kept for getCurrentPlayerPanel.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

public class ListPlayerAdapter extends AbstractListPlayerAdapter {
    final String TAG = "ListCursorAdapter";
    /**
     * Written by the setPlayerView of both this class and GroupPlayerAdapter.
     */
    ViewGroup mCurrentPlayerPanel;
    /**
     * Null when no message is playing; each row's messageUid is compared with it on bind.
     */
    String mCurrentPlayingMessageId;
    private ListPlayerFragment mFragment;
    public ListPlayerAdapter(Context context, ListPlayerFragment fragment, Cursor cursor) {
        super(context, cursor);
        mFragment = fragment;
    }
    
			
	@Override
    public void setCurrentPlayingMessage(String messageId) { 
        Log.d(TAG, "Set playing message id to " + messageId);
        // When the reference differs, notifyDataSetChanged rebinds the visible rows, moving the
        // panel to the row that now matches.
        if (mCurrentPlayingMessageId != messageId) {
        	mCurrentPlayingMessageId = messageId;
        	notifyDataSetChanged();
        }
        Log.d(TAG, "Done setting playing message id"); 
    }

    @Override
    public ViewGroup getCurrentPlayerPanel() {
        return mCurrentPlayerPanel;
    }
        
    /**
     * Does nothing if the row has no textcontainer; detail, message length and lock are hidden
     * together, and only when the detail view exists.
     */
    private void setPlayerView(View view) {
        Log.d(TAG, "Enter setPlayerView");
        ViewGroup existingDetail = (ViewGroup) view.findViewById(R.id.textcontainer);
        if(existingDetail != null){
            View viewToRemove = existingDetail.findViewById(R.id.detail);
            if(viewToRemove != null){
                    viewToRemove.setVisibility(View.GONE);
                    existingDetail.findViewById(R.id.message_length).setVisibility(View.GONE);
                    existingDetail.findViewById(R.id.lock).setVisibility(View.GONE);
            }
            View newMessageBar = view.findViewById(R.id.newDecoration);
            if(newMessageBar != null){
            	newMessageBar.setVisibility(View.INVISIBLE);
            }

            // Inflated without a parent, so explicit parameters are passed. Index 0 puts it above
            // the remaining children, and the fixed id lets the next bindView remove it.
            ViewGroup newPanel = (ViewGroup)getInflater().inflate(R.layout.list_player_panel, null);
            newPanel.setId(R.id.player_panel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            existingDetail.addView(newPanel, 0, params);
            MessageInfo info = (MessageInfo)view.getTag();
            // Changes only the tagged MessageInfo object, marking the playing message read in
            // memory.
            info.unread = false;
      
            newPanel.setTag(info);
			
            mCurrentPlayerPanel = newPanel;
            // add button listeners
			final ImageButton deleteButton = (ImageButton)newPanel.findViewById(R.id.deleteButton);
			if(deleteButton != null){
				// A locked message gets the lock image and no click listener, so tapping it does
				// not delete.
				if (info.locked) {
					deleteButton.setImageResource(R.drawable.list_item_lock_icon_pressed);
					deleteButton.setContentDescription(mContext.getString(R.string.message_locked));
				}else{
					deleteButton.setContentDescription(mContext.getString(R.string.delete_label));
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabled before the fragment call so repeated taps cannot request
							// the delete twice.
							deleteButton.setEnabled(false);
							mFragment.deleteCurrentMessage();
						}
					});
				}
			}
            // Reached only after the panel is attached and stored in mCurrentPlayerPanel.
            mFragment.onPlayerViewReady();
            Log.d(TAG, "Exit setPlayerView");
        }        
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.d(TAG, "bindView");
        // Runs first; everything below overrides state that a recycled view may carry from its
        // previous message.
        super.bindView(view, context, cursor);
        MessageInfo msgInfo = (MessageInfo)view.getTag();
        Log.d(TAG, "View tagged with message " + msgInfo.messageUid);
        ViewGroup messageDetails = (ViewGroup) view.findViewById(R.id.textcontainer);
        ViewGroup existingPlayer = (ViewGroup) view.findViewById(R.id.player_panel);
        CustomQuickContactBadge contactPhoto = (CustomQuickContactBadge) view.findViewById(R.id.photo);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contactPhoto.assignContactUri(null);
        } else {
            // Older versions: make the badge non-clickable instead.
            contactPhoto.setClickable(false);
        }
        contactPhoto.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));

        // Without this removal, a recycled row that showed the player would keep it, and the
        // playing row would gain a second panel.
        if(existingPlayer != null){
            Log.d(TAG, "Removing player panel");
            messageDetails.removeView(existingPlayer);
        }
        
        if (mCurrentPlayingMessageId != null && msgInfo.messageUid.equals(mCurrentPlayingMessageId)) {
                Log.d(TAG, "Set player view");
                setPlayerView(view);
                ((TextView)view.findViewById(R.id.first_name)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.last_name)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.tstamp)).setTextColor(Color.WHITE);
                ((ImageView)view.findViewById(R.id.time_icon)).setImageResource(R.drawable.list_item_time_icon_pressed);
                view.setBackgroundResource(R.color.selected_item_color);
        }else{
            // Brings back the detail that setPlayerView may have hidden when this view last held
            // the player.
            View viewToRemove = messageDetails.findViewById(R.id.detail);
            if (viewToRemove != null) {
                viewToRemove.setVisibility(View.VISIBLE);
            }
            // Re-apply the default text color since it may have been changed in an earlier bindView call.
            
            ((TextView)view.findViewById(R.id.first_name)).setTextColor(context.getResources().getColorStateList(R.color.default_text));
            ((TextView)view.findViewById(R.id.last_name)).setTextColor(context.getResources().getColorStateList(R.color.default_text));
            ((TextView)view.findViewById(R.id.tstamp)).setTextColor(context.getResources().getColorStateList(R.color.default_text));
            ((ImageView)view.findViewById(R.id.time_icon)).setImageResource(R.drawable.list_item_time_icon_selector);
            view.setBackgroundResource(R.drawable.voicemail_list_item);
        }
    }

}
