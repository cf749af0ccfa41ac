/*
 * Binds one contact's voicemail rows from a cursor and turns the single expanded row into an
 * inline player. setCurrentExpandedItem (or setCurrentPlayingMessage) stores the message uid and
 * forces a rebind. bindView then strips any player panel left on a recycled row and, for the
 * matching uid, calls setPlayerView to inflate a fresh panel, wire its delete button to the
 * fragment and tell the fragment the panel is ready. The last panel built is kept for
 * getCurrentPlayerPanel, so the fragment can find the controls it should drive.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

public class ContactListPlayerAdapter extends AbstractListPlayerAdapter {
    private static final String TAG = "ContactMessagesAdapter";

    private String mCurrentExpandedMessageId;
    private ListPlayerFragment mFragment;
    private ViewGroup mCurrentPlayerPanel;

    ContactListPlayerAdapter(Context context, ListPlayerFragment fragment, Cursor cursor) {
        super(context, cursor);
        mFragment = fragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // When fromCursor gives null the row is left untouched, so a recycled view keeps whatever
        // it showed before.
        MessageInfo msgInfo = MessageInfo.fromCursor(cursor, context);
        if (msgInfo == null) {
            return;
        }

        TextView body = (TextView) view.findViewById(R.id.messageText);
        TextView date = (TextView) view.findViewById(R.id.timestamp);
        // The tag must be set before setPlayerView runs, because that method reads the MessageInfo
        // back from the view's tag.
        view.setTag(msgInfo);

        date.setText(FormatUtil.formatDateString(msgInfo.date,
                10L, context));

        body.setText(msgInfo.text);
        view.findViewById(R.id.newMessageBall).setVisibility(
                msgInfo.unread ? View.VISIBLE : View.INVISIBLE);
        View lockIcon = view.findViewById(R.id.lock_icon);
        if (lockIcon != null) {
            lockIcon.setVisibility(msgInfo.locked ? View.VISIBLE : View.GONE);
        }
        view.findViewById(R.id.contextMenuButton).setVisibility(View.GONE); // more actions are hidden

        ViewGroup parent = (ViewGroup) view.findViewById(R.id.message_container);

        // A recycled row may still carry the panel from an earlier expanded message; removing it
        // first keeps at most one panel per row and none on collapsed rows.
        ViewGroup playerView = (ViewGroup) view.findViewById(R.id.player_panel);
        if (playerView != null) {
            VVMLog.d(TAG, "Removing player panel");
            parent.removeView(playerView);
        }
        // Only the row whose uid equals the stored expanded id gets the player; with no id stored,
        // every row is drawn collapsed.
        if (mCurrentExpandedMessageId != null && msgInfo.messageUid.equals(mCurrentExpandedMessageId)) {
            setPlayerView(view);
            view.setBackgroundResource(R.color.selected_item_color);
        } else {
            body.setEllipsize(TextUtils.TruncateAt.END);
            // Undoes the GONE that setPlayerView applies, in case this view was the expanded row
            // before it was recycled.
            View messageText = parent.findViewById(R.id.messageText);
            if (messageText != null) {
                messageText.setVisibility(View.VISIBLE);
            }
            view.setBackgroundResource(R.drawable.voicemail_list_item);
        }
    }

    private void setPlayerView(View view) {
        VVMLog.d(TAG, "Enter setPlayerView");
        ViewGroup parent = (ViewGroup) view.findViewById(R.id.message_container);
        if (parent == null) {
            return;
        }

        View messageText = parent.findViewById(R.id.messageText);
        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
        
        View newDecoration = view.findViewById(R.id.newDecoration);
        if (newDecoration != null) {
            newDecoration.setVisibility(View.INVISIBLE);
        }

        // A new panel is inflated on every bind of the expanded row; index 0 places it before the
        // container's other children.
        ViewGroup playerPanel = (ViewGroup) getInflater().inflate(R.layout.list_player_panel, null);
        playerPanel.setId(R.id.player_panel);
        parent.addView(playerPanel, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MessageInfo msgInfo = (MessageInfo) view.getTag();
        // Clearing unread changes only this in-memory MessageInfo; the new-message dot was already
        // set from the cursor value earlier in this bind.
        msgInfo.unread = false;
        playerPanel.setTag(msgInfo);
        // Overwritten on each expansion, so it refers to the panel built most recently.
        mCurrentPlayerPanel = playerPanel;

        ImageButton deleteBtn = (ImageButton) playerPanel.findViewById(R.id.deleteButton);
        if (deleteBtn != null) {
            deleteBtn.setContentDescription(mContext.getString(R.string.delete_label)); 
            // Locked messages get no delete button, so they cannot be deleted from the panel.
            if (msgInfo.locked) {
                deleteBtn.setVisibility(View.GONE);
            } else {
                InstrumentationCallbacks.setOnClickListenerCalled(deleteBtn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.deleteCurrentMessage();
                    }
                });
            }
        }
        // Called last, once the panel is attached and tagged, so the fragment can reach it through
        // getCurrentPlayerPanel.
        mFragment.onPlayerViewReady();
        VVMLog.d(TAG, "Exit setPlayerView");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.contact_message_item, parent, false);
    }

    /**
     * notifyDataSetChanged makes the list rebind its visible rows, which moves the panel to the
     * new row; passing null collapses every row.
     */
    public void setCurrentExpandedItem(String messageUid) {
        mCurrentExpandedMessageId = messageUid;
        notifyDataSetChanged();
    }

    @Override
    public void setCurrentPlayingMessage(String messageId) {
        setCurrentExpandedItem(messageId);
    }

    @Override
    public ViewGroup getCurrentPlayerPanel() {
        return mCurrentPlayerPanel;
    }
}
