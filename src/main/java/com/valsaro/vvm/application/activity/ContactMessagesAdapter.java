/*
 * Lists one contact's voicemails from a cursor, showing each row's date, text, unread dot and lock
 * icon. Only one row can be expanded. The row whose uid matches the id set by
 * setCurrentExpandedItem shows its full text, and the others are cut off with an ellipsis.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsaro.vvm.application.R;

public class ContactMessagesAdapter extends CursorAdapter {

    private String mCurrentExpandedMessageId;

    public ContactMessagesAdapter(Context context, Cursor c) {
        // Passing false turns off automatic requery, so the cursor changes only when the caller
        // swaps it.
        super(context, c, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        MessageInfo msgInfo = MessageInfo.fromCursor(cursor, context);
        if (msgInfo == null) {
            return;
        }

        TextView body = (TextView) view.findViewById(R.id.messageText);
        TextView date = (TextView) view.findViewById(R.id.timestamp);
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

        // more actions are hidden
        view.findViewById(R.id.contextMenuButton).setVisibility(View.GONE);
        if (mCurrentExpandedMessageId != null && msgInfo.messageUid.equals(mCurrentExpandedMessageId)) {
            // A null ellipsize shows the whole text; recycled rows need the END setting put back
            // in the other branch.
            body.setEllipsize(null);
        } else {
            body.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.contact_message_item, parent, false);
    }

    public void setCurrentExpandedItem(String messageUid) {
        mCurrentExpandedMessageId = messageUid;
        // Triggers a rebind of the visible rows, so the old expanded row collapses and the new one
        // expands.
        notifyDataSetChanged();
    }

    public String getCurrentExpandedItem() {
        return mCurrentExpandedMessageId;
    }
}
