/*
 * Binds voicemail rows grouped by sender, showing the contact name panel and separator only on the
 * first row of each run of the same sender. Each bind reads the message into a MessageInfo, tags
 * the row with it, and fills the unread marker, contact, time, text and lock icon. The row whose
 * messageUid equals mCurrentPlayingMessageId, inherited from ListPlayerAdapter, gets a player
 * panel from setPlayerView, which also records it in mCurrentPlayerPanel; other rows have any such
 * panel removed. bindView here replaces the parent's binding instead of calling it.
 */
package com.valsaro.vvm.application.activity;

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

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

public class GroupPlayerAdapter extends ListPlayerAdapter {

    final String TAG = "GroupPlayerAdapter";
    /**
     * Receives onPlayerViewReady and deleteCurrentMessage calls from the player panel.
     */
    protected ListPlayerFragment mFragment;
    protected LayoutInflater mInflater;
    /**
     * Number of the previous cursor row, read again on each bind, so headers do not depend on the
     * order rows are bound.
     */
    protected String mPreviousContact = null;

    public GroupPlayerAdapter(Context context, ListPlayerFragment fragment,
            Cursor c) {
        super(context, fragment, c);

        mFragment = fragment;
        mContactUtility = ContactUtility.getInstance();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        VVMLog.d(TAG, "Bind view");

        // Returns early, leaving the row as it was, when the view, its name field or the message
        // data is missing.
        if (view == null) {
            return;
        }

        VVMLog.d(TAG, "View is not null");

        TextView name = (TextView) view.findViewById(R.id.from);
        CustomQuickContactBadge badge = (CustomQuickContactBadge) view
                .findViewById(R.id.photo);

        if (name == null) {
            return;
        }

        MessageInfo info = MessageInfo.fromCursor(cursor, context);

        if (info == null) {
            return;
        }

        view.setTag(info);
        view.findViewById(R.id.newMessageBall).setVisibility(
                info.unread ? View.VISIBLE : View.INVISIBLE);

        if (info.phoneNumber != null) {
            bindContact(info.phoneNumber, name, name, badge);
        }

        View namePanel = view.findViewById(R.id.contact_name_panel);
        View separator = view.findViewById(R.id.separator);
        int visibility = View.GONE;

        int position = cursor.getPosition();
        // Reads the previous row's SENDER and then moves back, because the caller's cursor must
        // stay on the row being bound; e.g. senders A, A, B show headers on rows 0 and 2 only, and
        // row 0 always shows one.
        mPreviousContact = (position > 0 && cursor.moveToPrevious())
                ? cursor.getString(cursor.getColumnIndex("SENDER")) : null;
        cursor.moveToPosition(position);
        if (mPreviousContact == null
                || !mPreviousContact.equals(info.phoneNumber)) {
            mPreviousContact = info.phoneNumber;
            visibility = View.VISIBLE;
        }

        if (namePanel != null) {
            namePanel.setVisibility(visibility);
        }

        if (separator != null) {
            separator.setVisibility(visibility);
        }

        TextView text = (TextView) view.findViewById(R.id.messageText);
        TextView time = (TextView) view.findViewById(R.id.timestamp);
        time.setText(FormatUtil.formatDateString(info.date,
                10L, context));
        text.setText(info.text);
        text.setTypeface(info.unread ? Typeface.DEFAULT_BOLD
                : Typeface.DEFAULT);
        view.findViewById(R.id.contextMenuButton).setVisibility(View.GONE);

        View lock = view.findViewById(R.id.lock_icon);

        if (lock != null) {
            lock.setVisibility(info.locked ? View.VISIBLE : View.GONE);
        }

        ViewGroup messageContainer = (ViewGroup) view
                .findViewById(R.id.message_container);
        ViewGroup playerPanel = (ViewGroup) view
                .findViewById(R.id.player_panel);

        // Remove player on regular panel
        if (playerPanel != null) {
            VVMLog.d(TAG, "Removing player panel");
            // Rows are reused, so a panel that setPlayerView added for an earlier message is taken
            // out before rebinding.
            messageContainer.removeView(playerPanel);
        }

        text.setEllipsize(TextUtils.TruncateAt.END);

        View messageText = (View) messageContainer
                .findViewById(R.id.messageText);
        if (messageText != null) {
            // Restores the text and unchecked state that setPlayerView may have changed on a
            // reused row.
            messageText.setVisibility(View.VISIBLE);
        }

        CheckableDeleteRelativeLayout checkLayout = (CheckableDeleteRelativeLayout) view
                .findViewById(R.id.container_item);
        checkLayout.setChecked(false);

        // set player on playing panel
        if (mCurrentPlayingMessageId != null
                && info.messageUid.equals(mCurrentPlayingMessageId)) {
            setPlayerView(view);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates with the parent for its layout params but does not attach; the list adds the
        // view itself.
        return mInflater.inflate(R.layout.voicemail_group_player, parent,
                false);
    }

    /**
     * Marks the item as playing and inserts the player panel into its
     * message container.
     */
    protected void setPlayerView(View view) {
        VVMLog.d(TAG, "Enter setPlayerView");

        ViewGroup messageContainer = (ViewGroup) view
                .findViewById(R.id.message_container);

        if (messageContainer == null) {
            return;
        }

        CheckableDeleteRelativeLayout checkLayout = (CheckableDeleteRelativeLayout) view
                .findViewById(R.id.container_item);

        if (checkLayout != null) {
            checkLayout.setChecked(true);
        }

        View messageText = (View) messageContainer
                .findViewById(R.id.messageText);

        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }

        View newMessageBall = (View) view.findViewById(R.id.newMessageBall);

        if (newMessageBall != null) {
            newMessageBall.setVisibility(View.INVISIBLE);
        }

        final ViewGroup playerPanel = (ViewGroup) getInflater().inflate(
                R.layout.list_player_panel, null);
        // The id lets bindView find and remove this panel when the row is reused.
        playerPanel.setId(R.id.player_panel);

        // Index 0 places the panel before the container's other children.
        messageContainer.addView(playerPanel, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final MessageInfo tag = (MessageInfo) view.getTag();
        // Clears unread on the MessageInfo that bindView tagged onto the view, and that object is
        // shared with the panel.
        tag.unread = false;
        playerPanel.setTag(tag);

        // ListPlayerAdapter's getCurrentPlayerPanel returns this panel.
        mCurrentPlayerPanel = playerPanel;

        final ImageButton deleteButton = (ImageButton) playerPanel
                .findViewById(R.id.deleteButton);

        if (deleteButton != null) {
            deleteButton.setContentDescription(mContext
                    .getString(R.string.delete_label));

            // Locked messages get no delete button.
            if (tag.locked) {
                deleteButton.setVisibility(View.GONE);
            } else {
                InstrumentationCallbacks.setOnClickListenerCalled(deleteButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickButton(deleteButton, mFragment);
                        }
                    });
            }
        }

        // Called once the panel and its delete button are fully set up.
        mFragment.onPlayerViewReady();
        VVMLog.d(TAG, "Exit setPlayerView");
    }

    protected void onClickButton(ImageButton imageButton,
            ListPlayerFragment fragment) {
        // Disabling first keeps repeated taps on this button from requesting more deletes.
        imageButton.setEnabled(false);
        fragment.deleteCurrentMessage();
    }
}
