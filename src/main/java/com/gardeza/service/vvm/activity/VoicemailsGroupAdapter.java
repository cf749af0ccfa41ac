package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

/**
 * Binds one row per sender for the grouped voicemail list.
 */
public class VoicemailsGroupAdapter extends ContactBindingAdapter {

	private Context mContext;
    private final LayoutInflater mInflater;
    private final String TAG = "VoicemailsGroupAdapter";

	public VoicemailsGroupAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mContactUtility = ContactUtility.getInstance();
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		Log.d(TAG, "Bind view");
		if (view != null ) {
			final TextView tstampView = (TextView)view.findViewById(R.id.tstamp);
			final TextView transcriptionView = (TextView)view.findViewById(R.id.transcription);
			
			Log.d(TAG, "Get info for view " + view);
			// Cleared first because rows are reused; the text arrives later through the listener.
			transcriptionView.setText(null);
			ContactMessageInfo info = ContactMessageInfo.fromCursor(cursor, (FragmentActivity) mContext,
					new ContactMessageInfo.OnInfoChangedListener() {
						
						@Override
						public void onInfoChanged(ContactMessageInfo info) {
							// The callback writes to the captured views, so if the view was
							// rebound meanwhile it can show another row's text.
							Log.d(TAG, "Info ready for view " + view);
							transcriptionView.setText(info.lastMessage.text);
						}
					});
			tstampView.setText(FormatUtil.formatDateString(info.latestUnread, mContext));

				Log.d(TAG, "View is not null");
				final TextView fromView = (TextView)view.findViewById(R.id.from);
				final CustomQuickContactBadge contactPhotoView = (CustomQuickContactBadge)view.findViewById(R.id.photo); 
				final ImageView newMsgDecoration = (ImageView)view.findViewById(R.id.newDecoration);
                final TextView mUnreadCount = (TextView) view.findViewById(R.id.messageCount);

                if (fromView != null) {
                	if (info.name != null) {
                    	bindContact(info.name, fromView, fromView, contactPhotoView);
                	}
                    // Unread senders get the badge, count and bold name; others hide both views
                    // with INVISIBLE to keep row layout.
                    if (info.unread > 0)
                    {
                        newMsgDecoration.setVisibility(View.VISIBLE);
                        mUnreadCount.setVisibility(View.VISIBLE);
                        fromView.setTypeface(Typeface.DEFAULT_BOLD);
                        mUnreadCount.setText("" + info.unread);
                    }
                    else
                    {
                        newMsgDecoration.setVisibility(View.INVISIBLE);
                        mUnreadCount.setVisibility(View.INVISIBLE);
                        fromView.setTypeface(Typeface.DEFAULT);
                    }
                    // The delete fragment reads this tag on click to get the sender name and
                    // message count.
                    view.setTag(info);
                }
		}         
        
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		System.out.println("newView");
		return mInflater.inflate(R.layout.voicemail_thread, parent, false);
	}
}
