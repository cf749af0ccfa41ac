/*
 * Adds an inline player to voicemail list rows on top of AbstractListPlayerAdapter's binding.
 * setCurrentPlayingMessage stores the playing message id and forces every visible row to rebind.
 * bindView then removes any old player panel and, for the row whose messageUid matches, inserts a
 * new one through setPlayerView and highlights it, while other rows get default colours back. The
 * panel inserted last is kept for getCurrentPlayerPanel. Both fields are package-visible and are
 * also written by GroupPlayerAdapter.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.common.CompatibilityUtil;

public class ListPlayerAdapter extends AbstractListPlayerAdapter {

    final String TAG = "ListCursorAdapter";

    /**
     * Uid of the message whose row shows the player; null means no row does.
     */
    String mCurrentPlayingMessageId;
    /**
     * Panel most recently inserted by setPlayerView; this class never resets it.
     */
    ViewGroup mCurrentPlayerPanel;

    private ListPlayerFragment mFragment;

    public ListPlayerAdapter(Context context, ListPlayerFragment fragment,
            Cursor cursor) {
        super(context, cursor);

        mFragment = fragment;
    }

    @Override
    public void setCurrentPlayingMessage(String messageId) {
        VVMLog.d(TAG, "Set playing message id to " + messageId);

        // Compared by reference; on a change, notifyDataSetChanged rebinds visible rows so the
        // panel moves to the new row.
        if (mCurrentPlayingMessageId != messageId) {
            mCurrentPlayingMessageId = messageId;
            notifyDataSetChanged();
        }

        VVMLog.d(TAG, "Done setting playing message id");
    }

    @Override
    public ViewGroup getCurrentPlayerPanel() {
        return mCurrentPlayerPanel;
    }

    private void setPlayerView(View view) {
        VVMLog.d(TAG, "Enter setPlayerView");

        ViewGroup textContainer = (ViewGroup) view.findViewById(R.id.textcontainer);

        if (textContainer == null) {
            return;
        }

        // The panel takes the place of detail, message length and lock, which are hidden only when
        // a detail view exists.
        View detail = (View) textContainer.findViewById(R.id.detail);

        if (detail != null) {
            detail.setVisibility(View.GONE);
            textContainer.findViewById(R.id.message_length).setVisibility(View.GONE);
            textContainer.findViewById(R.id.lock).setVisibility(View.GONE);
        }

        View newDecoration = view.findViewById(R.id.newDecoration);

        if (newDecoration != null) {
            // INVISIBLE keeps the marker's space so the row layout does not shift.
            newDecoration.setVisibility(View.INVISIBLE);
        }

        ViewGroup playerPanel = (ViewGroup) getInflater().inflate(R.layout.list_player_panel, null);
        // The id lets bindView find and remove this panel on the next bind.
        playerPanel.setId(R.id.player_panel);

        textContainer.addView(playerPanel, 0,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final MessageInfo tag = (MessageInfo) view.getTag();
        // Clears unread on the tag object, which is shared with the panel.
        tag.unread = false;
        playerPanel.setTag(tag);

        mCurrentPlayerPanel = playerPanel;

        ImageButton deleteButton = (ImageButton) playerPanel.findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            // A locked message shows a lock image with no click listener, so it cannot be deleted
            // from the panel.
            if (tag.locked) {
                deleteButton.setImageResource(R.drawable.list_item_lock_icon_pressed);
                deleteButton.setContentDescription(mContext
                        .getString(R.string.message_locked));
            } else {
                deleteButton.setContentDescription(mContext
                        .getString(R.string.delete_label));
                InstrumentationCallbacks.setOnClickListenerCalled(deleteButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled before the delete request so a second tap cannot send another.
                        deleteButton.setEnabled(false);
                        mFragment.deleteCurrentMessage();
                    }
                });
            }
        }

        mFragment.onPlayerViewReady();
        VVMLog.d(TAG, "Exit setPlayerView");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        VVMLog.d(TAG, "bindView");
        // The parent binds the row and tags it with its MessageInfo, which the cast below relies
        // on.
        super.bindView(view, context, cursor);

        MessageInfo tag = (MessageInfo) view.getTag();

        VVMLog.d(TAG, "View tagged with message " + tag.messageUid);

        ViewGroup textContainer = (ViewGroup) view.findViewById(R.id.textcontainer);

        ViewGroup playerPanel = (ViewGroup) view.findViewById(R.id.player_panel);

        final CustomQuickContactBadge contactHeaderWidget = (CustomQuickContactBadge) view.findViewById(R.id.photo);
        // Reset on every bind so a reused row keeps no contact URI from a previous message.
        contactHeaderWidget.assignContactUri(null);
        contactHeaderWidget.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
        // Remove player on regular panel
        if (playerPanel != null) {
            VVMLog.d(TAG, "Removing player panel");
            // A reused row may still hold the panel inserted for another message.
            textContainer.removeView(playerPanel);
        }

        if (mCurrentPlayingMessageId != null
                && tag.messageUid.equals(mCurrentPlayingMessageId)) {
            VVMLog.d(TAG, "Set player view");
            setPlayerView(view);

            final TextView firstNameLabel = (TextView) view.findViewById(R.id.first_name);
            // Playing row styling: white text, pressed time icon and the selected background
            // colour.
            firstNameLabel.setTextColor(Color.WHITE);
            final TextView lastNameLabel = (TextView) view.findViewById(R.id.last_name);
            lastNameLabel.setTextColor(Color.WHITE);
            final TextView timeStampLabel = (TextView) view.findViewById(R.id.tstamp);
            timeStampLabel.setTextColor(Color.WHITE);

            ImageView timeFrame = (ImageView) view.findViewById(R.id.time_icon);
            timeFrame.setImageResource(R.drawable.list_item_time_icon_pressed);

            view.setBackgroundResource(R.color.selected_item_color);

        } else {
            // Non-playing rows get detail and default colours back, since a reused view may still
            // carry the playing style.
            View detail = (View) textContainer.findViewById(R.id.detail);

            if (detail != null) {
                detail.setVisibility(View.VISIBLE);
            }

            final TextView firstNameLabel = (TextView) view.findViewById(R.id.first_name);
            firstNameLabel.setTextColor(CompatibilityUtil.getColorStateList(context,
                    R.color.default_text));

            final TextView lastNameLabel = (TextView) view.findViewById(R.id.last_name);
            lastNameLabel.setTextColor(CompatibilityUtil.getColorStateList(context,
                    R.color.default_text));

            final TextView timeStampLabel = (TextView) view.findViewById(R.id.tstamp);
            timeStampLabel.setTextColor(CompatibilityUtil.getColorStateList(context,
                    R.color.default_text));

            ImageView timeFrame = (ImageView) view.findViewById(R.id.time_icon);
            timeFrame.setImageResource(R.drawable.list_item_time_icon_selector);

            view.setBackgroundResource(R.drawable.voicemail_list_item);

        }

    }

}
