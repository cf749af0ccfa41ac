/*
 * List adapter for one sender's messages in which the row whose uid matches
 * mCurrentExpandedMessageId is expanded with an inline player panel. bindView fills the timestamp,
 * transcript, unread dot and lock icon from MessageInfo, and first removes any leftover panel from
 * a recycled row. It then builds a fresh panel through setPlayerView or restores the collapsed
 * look. setCurrentExpandedItem, also reached through setCurrentPlayingMessage, changes the
 * expanded uid and makes the list rebind its rows. setPlayerView hands each new panel to the
 * fragment through onPlayerViewReady.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

public class ContactListPlayerAdapter extends AbstractListPlayerAdapter {
    private String mCurrentExpandedMessageId;
    private ViewGroup mCurrentPlayerPanel;
    private ListPlayerFragment mFragment;

    public ContactListPlayerAdapter(Context context, ListPlayerFragment f, Cursor c) {
        super(context, c);
        mFragment = f;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	TextView message = (TextView) view.findViewById(R.id.messageText);
        TextView timestamp = (TextView) view.findViewById(R.id.timestamp);

        MessageInfo msgInfo = MessageInfo.fromCursor(cursor, context);
        // setPlayerView reads this tag back and copies it onto the panel.
        view.setTag(msgInfo);
        final long date = msgInfo.date;
        timestamp.setText(FormatUtil.formatDateString(date, 10L, context));
        final String transcript = msgInfo.text;

        message.setText(transcript);
        View newMessageBall = view.findViewById(R.id.newMessageBall);
        newMessageBall.setVisibility(msgInfo.unread ? View.VISIBLE : View.INVISIBLE);
        View lockIcon = view.findViewById(R.id.lock_icon);
        if(lockIcon != null) {
            lockIcon.setVisibility(msgInfo.locked ? View.VISIBLE : View.GONE);
        }


        View contextButton = view.findViewById(R.id.contextMenuButton);
        contextButton.setVisibility(View.GONE);

        final ViewGroup messageContainer = (ViewGroup) view.findViewById(R.id.message_container);
        ViewGroup playerPanel = (ViewGroup) view.findViewById(R.id.player_panel);
        // A recycled row can still hold a panel from an earlier expansion. Removing it first keeps
        // collapsed rows free of a stale player.
        if(playerPanel != null) {
            Log.d("ContactMessagesAdapter", "Removing player panel");
            messageContainer.removeView(playerPanel);
        }
        // A null expanded id leaves every row collapsed.
        if(mCurrentExpandedMessageId != null && msgInfo.messageUid.equals(mCurrentExpandedMessageId)) {
            setPlayerView(view);
            view.setBackgroundResource(R.color.selected_item_color);
        }
        else {
            // Collapsed rows show the transcript ellipsized at the end, with the normal list item
            // background.
            message.setEllipsize(TextUtils.TruncateAt.END);
            View messageText = messageContainer.findViewById(R.id.messageText);
            if (messageText != null) {
                messageText.setVisibility(View.VISIBLE);
            }
            view.setBackgroundResource(R.drawable.voicemail_list_item);
        }
    }

    private void setPlayerView(View view) {
        Log.d("ContactMessagesAdapter", "Enter setPlayerView");
        ViewGroup messageContainer = (ViewGroup) view.findViewById(R.id.message_container);
        // A row without a message container gets no panel, and the fragment is not notified.
        if(messageContainer == null) return;
        View messageText = messageContainer.findViewById(R.id.messageText);
        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
        View newMessageBall = view.findViewById(R.id.newDecoration);
        if(newMessageBall != null) {
            newMessageBall.setVisibility(View.INVISIBLE);
        }

        // A new panel is inflated on each bind of the expanded row. It gets the player_panel id so
        // the next bindView can find and remove it, and it is inserted at the start of the
        // container.
        ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.list_player_panel, null);
        vg.setId(R.id.player_panel);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        messageContainer.addView(vg,0,lp);
        MessageInfo info = (MessageInfo) view.getTag();
        // Only the in-memory MessageInfo is marked read here, and the panel carries that same
        // object as its tag.
        info.unread = false;
        vg.setTag(info);
        // getCurrentPlayerPanel returns the most recently built panel.
        mCurrentPlayerPanel = vg;
        ImageButton deleteButton = (ImageButton) vg.findViewById(R.id.deleteButton);
        if(deleteButton != null) {
            deleteButton.setContentDescription(mContext.getString(R.string.delete_label));
            // Locked messages hide the delete button, so the panel offers no way to delete them.
            if(info.locked) {
                deleteButton.setVisibility(View.GONE);
            }
            else {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.deleteCurrentMessage();
                    }
                });
            }
        }
        mFragment.onPlayerViewReady();
        Log.d("ContactMessagesAdapter", "Exit setPlayerView");
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.contact_message_item, parent, false);
    }

    public void setCurrentExpandedItem(String uid) {
        mCurrentExpandedMessageId = uid;
        // notifyDataSetChanged makes the list call bindView again, which moves the panel to the
        // newly expanded row.
        notifyDataSetChanged();
    }

    @Override
    public void setCurrentPlayingMessage(String id) {
        setCurrentExpandedItem(id);
    }
    
    @Override
    public ViewGroup getCurrentPlayerPanel() {
        return mCurrentPlayerPanel;
    }

}
