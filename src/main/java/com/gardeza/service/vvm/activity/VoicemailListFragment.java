/*
 * Lists inbox voicemails from the content provider, loading them through CursorLoader id 0 into
 * VoicemailsCursorAdapterV2 in a sort order kept in the "sortOrder" preferences. Reloads go
 * through refreshData, which restarts the loader; it is called by setSortOrder and by onResume
 * after a message was opened. When a load returns no rows, the empty text shows "loading" for one
 * second through Handler message 100, then shows "no voicemails" unless the host reports a sync in
 * progress. Each finished load also enables or disables the play-all and delete buttons in the
 * action bar. updateTextNoVoicemails and setUpInboxActionItems cast the host to MainActivity.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;

public class VoicemailListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Provider URI with the path segment "Inbox" appended.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    private VoicemailsCursorAdapterV2 mAdapter;
    /**
     * Selects a case in getQuerySortOrder: 0 date, 1 sender, 2 length, 3 read status; any other
     * value falls back to date.
     */
    private int mSortOrder;
    private final String TAG = "VoicemailListFragment";

    private ContextMenuHelper mContextMenuHelper;
    private TextView mDefaultText = null;

    /**
     * Set when a message is opened, so the list is reloaded once when the fragment resumes.
     */
    private boolean mRefreshDataOnResume = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sortOrder",
                Context.MODE_PRIVATE);
        // Reads key "sortOrder" from the preferences file of the same name; a missing value gives
        // 0, the date order.
        mSortOrder = sharedPreferences.getInt("sortOrder", 0);

        mContextMenuHelper = new ContextMenuHelper(getActivity());

        Log.d(TAG, "Fragment.onActivityCreate");
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new VoicemailsCursorAdapterV2(getActivity(), null);
        setListAdapter(mAdapter);
        registerForContextMenu(getListView());
    }

    public void setSortOrder(int newOrder) {
        // Assigned before the restart because onCreateLoader reads mSortOrder to build the order
        // clause.
        mSortOrder = newOrder;
        Log.d(TAG, "restart loader");
        refreshData();
    }

    /**
     * Refreshes voicemail data by issuing a contentprovider request thru the loader.
     */
    public void refreshData() {
        // restartLoader discards the old loader and calls onCreateLoader again, so a changed sort
        // order takes effect.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.voicemails, null);
        // ListFragment shows the view with this id while the adapter is empty; its text starts as
        // "loading".
        mDefaultText = (TextView)vg.findViewById(android.R.id.empty);
        if(mDefaultText != null)
            mDefaultText.setText(R.string.loading);
        
        return vg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // The flag is cleared before refreshing, so each opened message causes only one reload.
        if (mRefreshDataOnResume) {
            mRefreshDataOnResume = false;
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the pending delayed text update so it does not run while the fragment is stopped.
        mHandler.removeMessages(100);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows whose view has no MessageInfo tag skip the analytics logging but still open the
        // message.
        MessageInfo info = (MessageInfo)v.getTag();

        if(info != null) {
            Log.d("VVM_Analytics", "Click message " + info.messageUid + " from " + info.phoneNumber);
            // The first attachment URI substring that matches picks the analytics event; a URI
            // that matches none logs nothing.
            if(info.attachmentUri.contains("trial-vm2t-congrats")) {
                Log.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Trial start message opened");
                FlurryAgent.logEvent("Trial start message opened");
            }else if(info.attachmentUri.contains("trial-vm2t-ending")) {
                Log.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Trial 1st reminder opened");
                FlurryAgent.logEvent("Trial 1st reminder opened");
            }else if(info.attachmentUri.contains("trial-vm2t-ended")) {
                Log.d("VVM_Analytics", "MessageViewFragment.java: reportEventTrial expired reminder opened");
                FlurryAgent.logEvent("Trial expired reminder opened");
            }else if(info.attachmentUri.contains("welcome-upsell-multiline")) {
                Log.d("VVM_Analytics", "MessageViewFragment.java: reportEventMultiline Upsell Display : No PAH on Account");
                FlurryAgent.logEvent("Multiline Upsell Display : No PAH on Account");
            }else if(info.attachmentUri.contains("welcome-paid") || info.attachmentUri.contains("welcome-free-no-vm2t") || info.attachmentUri.contains("welcome-free-vm2t")) {
                Log.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Welcome message opened");
                FlurryAgent.logEvent("Welcome message opened");
            }
        }


        // Passes the row position together with the same order string the list was loaded with.
        MessageViewActivity.actionViewMessage(getActivity(), position, getQuerySortOrder());
        mRefreshDataOnResume = true;
    }

    /* Context Menu support */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The helper gets the first chance; the superclass handles the item only when the helper
        // returns false.
        boolean rval = mContextMenuHelper.onContextItemSelected(item);
        if (!rval) {
            rval = super.onContextItemSelected(item);
        }
        return rval;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        mContextMenuHelper.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        String orderString = getQuerySortOrder();
        Log.d(TAG, "Create new loader, sort " + orderString);
        // Null projection and selection request all columns of all inbox rows, ordered by the
        // clause for the current sort mode.
        return new CursorLoader(getActivity(), MESSAGE_URI, null, null, null, orderString);
    }

    private void updateTextNoVoicemails() {
        // While MainActivity reports a sync in progress, the current text is left unchanged.
        boolean mTranscriptionStatus = ((MainActivity)getActivity()).isSyncing();
        if(!mTranscriptionStatus) {
            mDefaultText.setText(R.string.noVoicemails);
        }
    }

    /**
     * Handles only message 100, the delayed switch from "loading" to the empty-inbox text.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                updateTextNoVoicemails();
                Log.d(TAG, "handleMessage(): Processed delayed text update");
                break;
            default:
                super.handleMessage(msg);
            }
        };
    };

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Swap the new cursor in.  (The framework will take care of closing the
        // old
        // cursor once we return.)
        Log.d(TAG, "onLoadFinished(): cursor load finished");
        mAdapter.swapCursor(cursor);
        // An empty result with no pending message shows "loading" and queues the update for 1000
        // ms. In the else branch, a second empty load inside that second removes the pending
        // message and updates the text at once, and a non-empty load does the same.
        if ((cursor == null || cursor.getCount() == 0) && !mHandler.hasMessages(100)) {
            mDefaultText.setText(R.string.loading);
            Message m = Message.obtain();
            m.what = 100;
            Log.d(TAG, "onLoadFinished(): Queue delayed text update");
            mHandler.sendMessageDelayed(m, 1000);
        } else {
            mHandler.removeMessages(100);
            updateTextNoVoicemails();
            Log.d(TAG, "onLoadFinished(): Updated text");
        }

        // Runs after swapCursor so the adapter count reflects the new cursor.
        setUpInboxActionItems();
    }

    /*
     * Enables/disables the action items in the actionbar menu according to number of messages
     * in inbox.
     */
    private void setUpInboxActionItems() {
        View playAll = null;
        View delete = null;
        View v = null;
        // If the helper or its action bar view is missing, the buttons are left as they are.
        ActionBarHelper helper = ((MainActivity)getActivity()).getActionBarHelper();
        if (helper != null) {
            v = helper.getActionBar();
        }
        if (v != null) {
            playAll = v.findViewById(R.id.playAllButton);
            delete = v.findViewById(R.id.deleteButton);
        }

        if (playAll != null && delete != null) {
            // only enable play all if # of msgs is >=1
            playAll.setEnabled(getListAdapter().getCount() != 0);

            // only enable delete if # of msgs is >=1
            delete.setEnabled(getListAdapter().getCount() != 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);

    }

    /**
     * Returns an SQL ORDER BY clause for the provider query, picked by mSortOrder.
     */
    protected String getQuerySortOrder() {
        String sortOrder = null;
        switch (mSortOrder) {
            /* Date */
            case 0:
                sortOrder = "DATE DESC";
                break;
            /* Sender */
            case 1:
                // Sorts by NO_NAME first, then by sender name without regard to case through
                // UPPER, then newest first for each sender.
                sortOrder = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, DATE DESC";
                break;
            /* Size */
            case 2:
                sortOrder = "LENGTH DESC, DATE DESC";
                break;
            /* read status */
            case 3:
                // Sorts by READ ascending, with ties ordered newest first.
                sortOrder = "READ ASC, DATE DESC";
                break;
            /* By default we sort by date. */
            default:
                sortOrder = "DATE DESC";
                break;
        }
        return sortOrder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void syncStarted() {
        // May be called before onCreateView has set mDefaultText, hence the null check.
        if(mDefaultText != null)
            mDefaultText.setText(R.string.loading);
    }
    
    void syncCompleted() {
        if(mDefaultText != null)
            mDefaultText.setText(R.string.noVoicemails);
    }
}
