package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;

/**
 * Adapter for the grouped-by-sender list. Each row's tag is a ContactMessageInfo, which the delete
 * fragment reads on click.
 */
public class VoicemailsGroupAdapter extends ContactBindingAdapter {

    private static final String SORT_ORDER_KEY = "sortOrder";

    protected Context mContext;

    protected LayoutInflater mInflater;

    private final String TAG = "VoicemailsGroupAdapter";

    public VoicemailsGroupAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mContactUtility = ContactUtility.getInstance();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        VVMLog.d(TAG, "Bind view");

        if (view == null) {
            return;
        }

        TextView txtHeading = (TextView) view.findViewById(R.id.tstamp);
        final TextView textTranscription = (TextView) view.findViewById(R.id.transcription);

        VVMLog.d(TAG, "Get info for view "+view);

        // Clears any recycled text immediately. The transcription arrives asynchronously through
        // the listener below.
        textTranscription.setText(null);

        ContactMessageInfo contactInfo = ContactMessageInfo.fromCursor(cursor,
                (FragmentActivity) mContext,
                new ContactMessageInfo.OnInfoChangedListener() {
                    @Override
                    public void onInfoChanged(ContactMessageInfo newInfo) {
                        if (newInfo == null) {
                            return;
                        }

                        // The listener captures this specific view and TextView. If the row is
                        // recycled before the info arrives, the text may land on a row that now
                        // shows another sender.
                        VVMLog.d(TAG, "Info ready for view "+view);

                        textTranscription.setText(newInfo.lastMessage.text);
                    }
                });

        txtHeading.setText(FormatUtil.formatDateString(contactInfo.latestUnread,
                mContext));

        VVMLog.d(TAG, "View is not null");
        TextView senderName = (TextView) view.findViewById(R.id.from);
        CustomQuickContactBadge photo = (CustomQuickContactBadge) view.findViewById(R.id.photo);
        ImageView readOrUnread = (ImageView) view.findViewById(R.id.newDecoration);
        TextView msgCount = (TextView) view.findViewById(R.id.messageCount);

        // Layouts without a sender field stop here, so no tag is set on them.
        if (senderName == null) {
            return;
        }

        if (contactInfo.name != null) {
            this.bindContact(contactInfo.name, senderName, senderName, photo);
        }

        // Unread groups show a bold name and the unread count. Otherwise the badge is INVISIBLE
        // rather than GONE, so the row layout does not shift.
        if (contactInfo.unread > 0) {
            readOrUnread.setVisibility(View.VISIBLE);
            msgCount.setVisibility(View.VISIBLE);
            senderName.setTypeface(Typeface.DEFAULT_BOLD);
            msgCount.setText("" + contactInfo.unread);
        } else {
            readOrUnread.setVisibility(View.INVISIBLE);
            msgCount.setVisibility(View.INVISIBLE);
            senderName.setTypeface(Typeface.DEFAULT);
        }
        view.setTag(contactInfo);
    }

    /**
     * Maps the stored sort index to an ORDER BY clause. Unknown values fall back to newest first.
     */
    protected String getQuerySortOrder() {
        int sortOrder;
        String sortOrderSt;
        SharedPreferences prefs = mContext.getSharedPreferences(
                SORT_ORDER_KEY, Context.MODE_PRIVATE);
        sortOrder = prefs.getInt(SORT_ORDER_KEY, 0);
        VVMConstants.SortType sortType = VVMConstants.SortType.fromValue(sortOrder);
        switch (sortType) {
            case SORT_BY_SIZE_IDX:
                sortOrderSt = "LENGTH DESC, DATE DESC";
                break;
            case SORT_BY_DATE_IDX:
                sortOrderSt = "DATE DESC";
                break;
            case SORT_BY_NEW_IDX:
                // Unread messages first then most recently received messages.
                // ascending order on read so read=0 shows up first (unread)
                sortOrderSt = "READ ASC, DATE DESC";
                break;
            case SORT_BY_SENDER_IDX:
                // Sort by name presence, then by sender name, then by date.
                sortOrderSt = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, DATE DESC";
                break;
            default:
                sortOrderSt = "DATE DESC";
                break;
        }
        return sortOrderSt;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        System.out.println("newView");
        View view = mInflater.inflate(R.layout.voicemail_thread, parent, false);
        return view;
    }

    /**
     * Stops image fetching while flinging, otherwise loads missing contact images.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                clearImageFetching();
                break;

            default:
                processMissingImageItems(view);
                break;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

}
