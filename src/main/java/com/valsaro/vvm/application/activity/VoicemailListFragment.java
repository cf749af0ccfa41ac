/*
 * Shows the voicemail list from the content provider through a CursorLoader, filtered by the
 * active inbox mode (main or restored) and ordered by the saved sort choice. onAttach takes two
 * callbacks from the host, onCreate registers a messaging listener, onCreateView builds the views
 * and selector tabs, and onActivityCreated loads the sort preference, starts loader 0 and attaches
 * the adapter. Each finished load swaps the cursor, scrolls to the first row when the count grows,
 * schedules or sets the empty-list text, and refreshes the action bar buttons and tabs. Delete and
 * restore events from the messaging controller pass through a listener to a nested Handler that
 * shows a progress dialog, applies a timeout and posts toasts.
 */
package com.valsaro.vvm.application.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ContactCache;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionHandler;

/**
 * This is the Main Voicemail messages list fragment that displays the Inbox.
 * It uses a list view to display messages from the voicemails table,
 * A cursor adapter is used to load the data from the table
 */
public class VoicemailListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> , SwipeRefreshLayout.OnRefreshListener{
    private final String TAG = "VoicemailListFragment";



    private VoicemailsCursorAdapterV2 mAdapter;

    /**
     * Used both as the SharedPreferences file name and as the key inside it; the stored int is
     * mapped through VVMConstants.SortType in getQuerySortOrder, and 0 is used when nothing is
     * stored.
     */
    private static final String SORT_ORDER_KEY = "sortOrder";

    private TextView mDefaultText = null;

    private int mSortOrder;

    /**
     * Every load queries this provider path; the main and restored views read the same URI and
     * differ only in the IMPORTED selection argument.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");;

    private ContextMenuHelper mContextMenuHelper;

    /**
     * Set after a row is opened so the list reloads once when the fragment resumes, picking up
     * changes made on the message screen; it is cleared before that reload.
     */
    private boolean mRefreshDataOnResume = false;

    /**
     * Contacts permission state captured in onPause and compared in onResume. It starts false, so
     * the first resume with the permission already granted also refreshes the contact cache and
     * the list.
     */
    private boolean mReadContactsGranted;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Button inboxViewButton = null;
    private Button restoredViewButton = null;
    private View inboxViewLine, restoredViewLine;
    private View inboxTypeSelectorsView = null;

    interface OnPullDownRefreshListener {
        void onPullDownRefreshStart();

    }

    /**
     * Host activity cast in onAttach; it receives the pull-to-refresh gesture.
     */
    private OnPullDownRefreshListener mCallback;

    interface OnInboxModeChangeListener {
        void onInboxMode( InboxMode mode);

    }
    // Reference to the InboxMode modifying callback
    private OnInboxModeChangeListener mInboxModeListener;
    //Keep track of the last message count
    private int lastMesssageCount = 0;

    //Defines the current active inbox view
    private InboxMode inboxMode = InboxMode.INBOX_TYPE_MAIN ;

    /**
     * The what code and delay in milliseconds for the deferred empty-list text; onLoadFinished
     * queues it, while onStop and non-empty loads cancel it.
     */
    private static final int INBOX_TEXT_UPDATE_MESSAGE_ID = 100;
    private static final int INBOX_TEXT_UPDATE_DELAY = 1000; // 1 second

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread
     * constructing the fragment; it acts only on the deferred empty-text message and hands
     * anything else to default handling.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INBOX_TEXT_UPDATE_MESSAGE_ID:
                    updateTextNoVoicemails();
                    VVMLog.d(TAG, "handleMessage(): Processed delayed text update");
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };



    /**
     * Registered with MessagingControllerListeners in onCreate and removed in onDestroy; it
     * forwards delete and restore callbacks to messageHandler.
     */
    private final NetworkOperationListener messageListener = new NetworkOperationListener();
    /**
     * Built at construction with a reference to this fragment, so its dialogs and toasts use
     * whatever activity the fragment is attached to when each step runs.
     */
    private final NetworkOperationResult messageHandler = new NetworkOperationResult(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = getActivity()
                .getSharedPreferences(SORT_ORDER_KEY, Context.MODE_PRIVATE);
        mSortOrder = prefs.getInt(SORT_ORDER_KEY, 0);

        mContextMenuHelper = new ContextMenuHelper(getActivity());

        VVMLog.d(TAG, "Fragment.onActivityCreate");
        // Initialise the query loader
        getLoaderManager().initLoader(0, null, this);

        // Populate list item row with the data from database.
        mAdapter = new VoicemailsCursorAdapterV2(getActivity(), null);

        // The adapter starts without a cursor; onLoadFinished swaps in each result of loader 0
        // initialised above, and onLoaderReset swaps it back to null.
        setListAdapter(mAdapter);
        registerForContextMenu(getListView());

        // Needs onAttach to have set the listener; tells the host the starting mode, which is
        // INBOX_TYPE_MAIN unless setInboxTypeView ran earlier.
        mInboxModeListener.onInboxMode(inboxMode);

    }

    /**
     * Only the in-memory index changes here; the restarted loader picks it up through
     * getQuerySortOrder in onCreateLoader.
     */
    public void setSortOrder(int sortOrder) {
        this.mSortOrder = sortOrder;

        VVMLog.d(TAG, "restart loader");
        refreshData();
    }

    /**
     * Restarting loader 0 runs onCreateLoader again with the current sort order and inbox mode;
     * the shown cursor is replaced when onLoadFinished delivers the new one.
     */
    public void refreshData() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /*
     *  Event to fragment view created
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ViewGroup parent;
        // Inflated without a parent because the fragment machinery attaches the returned view
        // itself.
        parent = (ViewGroup) inflater.inflate(R.layout.voicemails, null);

        // android.R.id.empty is the id ListFragment uses as the list's empty view, so this text
        // shows whenever the adapter has no rows; it reads loading until a load decides otherwise.
        mDefaultText = (TextView) parent.findViewById(android.R.id.empty);

        if (mDefaultText != null) {
            mDefaultText.setText(R.string.loading);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) parent
                .findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.heading_color,
                R.color.actionbar_title_color,
                R.color.tmus_magenta);

        // All five views must be found before configureInboxTypeSelectors runs, since it
        // dereferences each of them.
        inboxViewButton = (Button) parent.findViewById(R.id.inboxView);
        restoredViewButton = (Button) parent.findViewById(R.id.restoredView);
        inboxTypeSelectorsView = parent.findViewById(R.id.buttonViews);
        inboxViewLine = parent.findViewById(R.id.inboxViewLine);
        restoredViewLine = parent.findViewById(R.id.restoredViewLine);
        configureInboxTypeSelectors();

        // Each tab click switches the inbox mode, restyles the tabs and reloads the list through
        // setInboxTypeView.
        InstrumentationCallbacks.setOnClickListenerCalled(inboxViewButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInboxTypeView(InboxMode.INBOX_TYPE_MAIN);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(restoredViewButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInboxTypeView(InboxMode.INBOX_TYPE_RESTORED);
            }
        });

        return parent;
    }

    /**
     * Set the inbox type as the active inbox type
     * Refresh the contents of the new active inbox view
     * @param  inboxMode
     */
    public void setInboxTypeView(InboxMode inboxMode){
        // The mode is stored first so the host callback, the tab styling and the restarted
        // loader's selection all see the new value.
        this.inboxMode = inboxMode;
        mInboxModeListener.onInboxMode( this.inboxMode);
        configureInboxTypeSelectors();
        refreshData();
    }

    /**
     * Show or hide the inbox type selector tabs
     * based on the restored messages in inbox
     */

    private void configureInboxTypeSelectors(){
        // The tabs show only when the controller reports at least one restored message. If none
        // remain while the restored view is active, it falls back to the main inbox; that call
        // re-enters this method in main mode and styles the tabs there, so the return skips doing
        // it twice.
        int restoredMessages = MessagingController.getInstance(getActivity()).getMessagesCount().getRestoredMessagesCount();
        VVMLog.d("VVM_IMPORT" ,"restored messages count in VM list fragment: " + restoredMessages);
        if(restoredMessages > 0){
            inboxTypeSelectorsView.setVisibility(View.VISIBLE);
        }
        else{
            inboxTypeSelectorsView.setVisibility(View.GONE);
            if(InboxMode.INBOX_TYPE_RESTORED.equals( inboxMode) ){
                setInboxTypeView(InboxMode.INBOX_TYPE_MAIN);
                return;
            }
        }

        // The active tab gets a bold label and a visible underline, the other a plain label and an
        // invisible line that still keeps its space in the layout.
        if(InboxMode.INBOX_TYPE_RESTORED.equals( inboxMode) ) {
            inboxViewButton.setTypeface(Typeface.DEFAULT);
            restoredViewButton.setTypeface(Typeface.DEFAULT_BOLD);

            inboxViewLine.setVisibility(View.INVISIBLE);
            restoredViewLine.setVisibility(View.VISIBLE);

        }
        else {
            inboxViewButton.setTypeface(Typeface.DEFAULT_BOLD);
            restoredViewButton.setTypeface(Typeface.DEFAULT);

            inboxViewLine.setVisibility(View.VISIBLE);
            restoredViewLine.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so delete and restore events reach the
        // fragment for its whole life, including while it is stopped.
        MessagingControllerListeners.addListener(messageListener);

    }

    @Override
    public void onResume() {
        VVMLog.d(TAG, "onResume()");
        super.onResume();

        // Example: contacts permission off at pause and granted in settings before returning makes
        // cached contact lookups stale, so the cache is rebuilt and the rows reloaded to show
        // names.
        if (mReadContactsGranted != PermissionHandler.getInstance()
                .isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            ContactCache.getInstance(getActivity()).refresh();
            refreshData();
        }
        if (mRefreshDataOnResume) {
            mRefreshDataOnResume = false;
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mReadContactsGranted = PermissionHandler.getInstance()
                .isPermissionGranted(Manifest.permission.READ_CONTACTS);
    }

    @Override public void onStop() {
        super.onStop();
        // Drops any pending empty-text update so it cannot change the view while the fragment is
        // stopped; the next empty load queues a new one.
        mHandler.removeMessages(INBOX_TEXT_UPDATE_MESSAGE_ID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog and cancels the delete timeout before unregistering the
        // listener, then drops loader 0.
        messageHandler.clean();
        MessagingControllerListeners.removeListener(messageListener);
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The row view's tag carries its MessageInfo; when it is absent no analytics event is
        // logged but the message still opens.
        MessageInfo holder = (MessageInfo) v.getTag();

        if (holder != null) {
            VVMLog.d("VVM_Analytics", "Click message " + holder.messageUid
                    + " from " + holder.phoneNumber);

            // The branches test attachmentUri substrings in order and only the first match logs an
            // event; a message matching none logs nothing.
            if(holder.attachmentUri.contains("trial-vm2t-congrats")){
                VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent "  + "Trial start message opened");
                ExternalLogger.logEvent("Trial start message opened");
            }else if(holder.attachmentUri.contains("trial-vm2t-ending")){
                VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent "  + "Trial 1st reminder opened");
                ExternalLogger.logEvent("Trial 1st reminder opened");
            }else if(holder.attachmentUri.contains("trial-vm2t-ended")){
                VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent"  + "Trial expired reminder opened");
                ExternalLogger.logEvent("Trial expired reminder opened");
            }
            else if (holder.attachmentUri.contains("welcome-upsell-multiline")) {
                VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent" + "Multiline Upsell Display : No PAH on Account");
                ExternalLogger.logEvent("Multiline Upsell Display : No PAH on Account");
            }
            else if((holder.attachmentUri.contains("welcome-paid")) ||
                    (holder.attachmentUri.contains("welcome-free-no-vm2t") ||
                    (holder.attachmentUri.contains("welcome-free-vm2t")))){
                VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent "  + "Welcome message opened");
                ExternalLogger.logEvent("Welcome message opened");
            }
        }

        // The position goes out together with the same sort clause and inbox mode this list was
        // queried with.
        MessageViewActivity.actionViewMessage(getActivity(), position,
                getQuerySortOrder(),inboxMode);

        mRefreshDataOnResume = true;

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The helper gets the first chance at the item; the default ListFragment handling runs
        // only if it declines.
        boolean result = mContextMenuHelper.onContextItemSelected(item);
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mContextMenuHelper.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = getQuerySortOrder();
        VVMLog.d(TAG, "Create new loader, sort " + sortOrder);

        // A null projection returns all columns; the single IMPORTED placeholder is filled from
        // the inbox mode, which splits the main and restored views within one table, and sortOrder
        // becomes the ORDER BY clause.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                MESSAGE_URI, null, "IMPORTED = ?",
                VoiceMailInboxHelper.getSelectionArguments(inboxMode),
                sortOrder);

        return cursorLoader;
    }

    private void updateTextNoVoicemails() {
        // Casts the host to MainActivity. During a sync the text is left as is, so loading stays
        // until syncCompleted or a later load sets it.
        if (! ((MainActivity)getActivity()).isSyncing()) {
            mDefaultText.setText(R.string.noVoicemails);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> v, Cursor cursor) {
        VVMLog.d(TAG, "onLoadFinished(): cursor load finished");
        // The cursor is swapped before any counting so the list shows current rows even when the
        // cursor is null or closed.
        mAdapter.swapCursor(cursor);
        if ((cursor != null) && !cursor.isClosed()) {
            // Example: the last load had 3 rows and this one has 5, so the list scrolls to the
            // first row; an equal or smaller count leaves the scroll position alone.
            if (cursor.getCount() > lastMesssageCount) {
                // Previous cursor has less number of messages than this latest cursor, this means
                // we have new messages received/fetched. Lets scroll the ListView to display the
                // newly fetched/received message.
                VVMLog.v(TAG, "onLoadFinished(): new messages available, scroll to top");
                getListView().smoothScrollToPosition(0);
            }
            // A null or closed cursor keeps the previous count, so the empty-text decision below
            // uses the last good count.
            lastMesssageCount = cursor.getCount();
            VVMLog.d("VVM_IMPORT", "onLoadFinished(): cursor count: " + lastMesssageCount);
        }
        // Handle handling of the empty view text message
        if (lastMesssageCount == 0 && !mHandler.hasMessages(INBOX_TEXT_UPDATE_MESSAGE_ID)) {
            // We have not received any new messages but there are no apparent messages in the
            // inbox. Display "Loading" text on the inbox view and wait for a delay time. In case
            // we receive any new message, we will process it first and update the "No voice mail"
            // text after we cancel this message. If at all, we don't receive any new message,
            // the below delay time gives holds the "Loading" text on display for at least a
            // specified duration.
            mDefaultText.setText(R.string.loading);
            // The hasMessages check above keeps a single pending update, so repeated empty loads
            // within the second do not push the loading text further out.
            Message msg = Message.obtain();
            msg.what = INBOX_TEXT_UPDATE_MESSAGE_ID;
            VVMLog.d(TAG, "onLoadFinished(): Queue delayed text update");
            mHandler.sendMessageDelayed(msg, INBOX_TEXT_UPDATE_DELAY);
        } else {
            // We got new messages, so let's show "No voice mail" text.
            mHandler.removeMessages(INBOX_TEXT_UPDATE_MESSAGE_ID);
            // A non-empty load cancels the pending update and sets the text at once; the text is
            // seen only when the adapter is empty, and updateTextNoVoicemails still skips it
            // during a sync.
            updateTextNoVoicemails();
            VVMLog.d(TAG, "onLoadFinished(): Updated text");
        }
        // Handle display of action bar options as per the inbox content.
        setUpInboxActionItems();
        // Handle display of inbox type selector tabs.
        configureInboxTypeSelectors();
    }

    /**
     * This function will enable/ disable the action items in the action bar as per the
     * messages present in the inbox.
     */
    private void setUpInboxActionItems() {
        View actionView = null;
        View playAllButton = null, deleteButton = null;

        // Each lookup may come back empty; a missing helper, action bar view or button leaves both
        // buttons in their current state.
        ActionBarHelper actionBarHelper = ((MainActivity) getActivity()).getActionBarHelper();
        if (actionBarHelper != null) {
            actionView = actionBarHelper.getActionBar();
        }

        if (actionView != null) {
            playAllButton = actionView.findViewById(R.id.playAllButton);
            deleteButton = actionView.findViewById(R.id.deleteButton);
        }

        if (playAllButton != null && deleteButton != null) {
            // If there is a playable message in the inbox, enable the playAllButton
            // If there is some message in the inbox, enable the deleteButton
            playAllButton.setEnabled(hasPlayableMessage());
            // Delete needs only a non-empty list, while play-all asks the adapter whether any row
            // is playable.
            deleteButton.setEnabled((getListAdapter().getCount() != 0));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Releases the adapter's hold on the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    protected String getQuerySortOrder() {
        String orderBy;

        // Maps the stored index to an SQL ORDER BY clause; every option other than plain date ends
        // with DATE DESC as a tiebreaker, and unknown values fall back to date order.
        switch (VVMConstants.SortType.fromValue(mSortOrder)) {
            case SORT_BY_NEW_IDX:
                orderBy = "READ ASC, DATE DESC";
                break;
            case SORT_BY_SIZE_IDX:
                orderBy = "LENGTH DESC, DATE DESC";
                break;
            case SORT_BY_DATE_IDX:
                orderBy = "DATE DESC";
                break;
            case SORT_BY_SENDER_IDX:
                // Orders by NO_NAME ascending first, then by sender name compared
                // case-insensitively through UPPER, then newest first within the same name.
                orderBy = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, DATE DESC";
                break;
            default:
                orderBy = "DATE DESC";
                break;
        }
        return orderBy;
    }

    /**
     * Shows loading and starts the spinner, checking isRefreshing so a sync begun by the swipe
     * gesture, whose spinner is already running, is not set again.
     */
    void syncStarted() {
        if (mDefaultText != null) {
            mDefaultText.setText(R.string.loading);

        }
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            VVMLog.d(TAG, "Pull down refresh started");
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Unlike updateTextNoVoicemails, this sets the empty text without checking the sync flag, and
     * it stops the spinner whenever the layout exists.
     */
    void syncCompleted() {
        if (mDefaultText != null) {
            mDefaultText.setText(R.string.noVoicemails);
        }
        if (mSwipeRefreshLayout != null) {
            VVMLog.d(TAG, "Pull down refresh finished");
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        VVMLog.d(TAG, "Pull down refresh started");
        // The swipe only asks the host to start a sync; the spinner keeps running until
        // syncCompleted turns it off.
        mCallback.onPullDownRefreshStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // Both casts must succeed, so the host has to implement both interfaces or attaching
            // fails with the rethrown ClassCastException.
            mCallback = (OnPullDownRefreshListener) context;
            mInboxModeListener = (OnInboxModeChangeListener) context;
        } catch (ClassCastException e) {
            VVMLog.d(TAG, "Class cast failed!", e);
            throw new ClassCastException(context.toString()
                    + " must implement OnPullDownRefreshListener");
        }
    }


    public boolean  hasPlayableMessage(){
        boolean hasPlayable = false;
        // Before onActivityCreated creates the adapter, this reports no playable message.
        if (mAdapter != null){
            hasPlayable = mAdapter.hasPlayableMessage();
        }
        return hasPlayable;
    }

    /**
     * This receives callbacks from the remote operations and updates the UI as needed.
     */
    private static class NetworkOperationResult extends Handler {
        private final String TAG = NetworkOperationResult.class.getSimpleName();

        private static final String ELLIPSIS = "\u2026";

        /**
         * The timeout code is handled exactly like a failed delete.
         */
        private static final int MSG_DATA_CONNECT_TIMEOUT = -1;
        private static final int MSG_DELETE_MESSAGE_COMPLETED = 1;
        private static final int MSG_MESSAGES_RESTORED = 2;

        /**
         * Set only from showDialog's posted runnable and cleared by success, failure or clean;
         * success and failure show a toast only while it is set.
         */
        private ProgressDialog mProgressDialog;

        private final VoicemailListFragment fragment;

        /**
         * Constructor
         */
        public NetworkOperationResult(VoicemailListFragment fragment){
            this.fragment = fragment;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_MESSAGE_COMPLETED:
                    // arg1 carries the result as 1 or 0, as packed by
                    // deleteMessageOperationCompleted.
                    onDeleteMessageOperationCompleted(msg.arg1 != 0);
                    break;
                case MSG_MESSAGES_RESTORED:
                    onMessagesRestored();
                    break;
                case MSG_DATA_CONNECT_TIMEOUT:
                    onNetworkOperationTimeout();
                    break;
                default:
                    VVMLog.w(TAG, "Unknown message received: " + msg.what);
                    break;
            }
        }

        /**
         * Cancels any earlier timeout, shows the progress dialog when attached and arms a fresh
         * timeout of 90000 ms; if no completion arrives within those 90 seconds the delete is
         * reported as failed.
         */
        public void deleteMessageOperationStarted() {
            VVMLog.d(TAG, "deleteMessageOperationStarted");

            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
            if (getActivity() != null) {
                showDialog(getActivity().getString(R.string.delete_message));
            }
            sendMessageDelayed(obtainMessage(MSG_DATA_CONNECT_TIMEOUT), 90000L);
        }

        /**
         * Packs the result into a message so handling happens on this handler's looper whatever
         * thread reports completion.
         */
        public void deleteMessageOperationCompleted(boolean result) {
            final Message message = obtainMessage(MSG_DELETE_MESSAGE_COMPLETED);
            message.arg1 = result ? 1 : 0;
            sendMessage(message);
        }

        public void messagesRestored() {
            final Message message = obtainMessage(MSG_MESSAGES_RESTORED);
            sendMessage(message);
        }

        private void onMessagesRestored() {
            // Switching to the restored view re-checks the restored count in
            // configureInboxTypeSelectors, which falls back to the main inbox if none is reported.
            post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        if(fragment != null){
                            fragment.setInboxTypeView(InboxMode.INBOX_TYPE_RESTORED);
                        }
                    }
                }
            });
        }
        private void onDeleteMessageOperationCompleted(boolean result) {
            VVMLog.d(TAG, "onDeleteMessageOperationCompleted: " + result);

            // Cancelling the timeout here stops it from firing later as a second, failed
            // completion.
            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
            if (result) {
                onNetworkOperationSuccess(R.string.delete_message);
            } else {
                onNetworkOperationFail(R.string.delete_message_failed);
            }
        }

        private void onNetworkOperationTimeout() {
            VVMLog.d(TAG, "onNetworkOperationTimeout");
            onDeleteMessageOperationCompleted(false);
        }

        private void onNetworkOperationSuccess(int messageId) {
            final int messageIdFinal = messageId;

            // Without a dialog nothing is shown; the toast joins the operation label and the
            // complete string with a space.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(messageIdFinal) + " "
                                            + getActivity().getString(R.string.complete),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

                mProgressDialog = null;
            }
        }

        private void onNetworkOperationFail(int messageId) {
            final int messageIdFinal = messageId;
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(messageIdFinal),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

                mProgressDialog = null;
            }
        }

        private void showDialog(CharSequence message) {
            // Appends an ellipsis character to the given label for the dialog text.
            final CharSequence messageFinal = new StringBuilder(message).append(ELLIPSIS);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // The dialog is created in a posted runnable, with an empty title, an indeterminate
            // indicator and no user cancel.
            post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        mProgressDialog = ProgressDialog.show(getActivity(), "",
                                messageFinal.toString(), true, false, null);
                    }
                }
            });
        }

        /**
         * Called from onDestroy so neither the dialog nor the pending timeout outlives the
         * fragment.
         */
        private void clean() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
        }

        /**
         * May return null once the fragment is detached, which is why each UI step checks it
         * first.
         */
        private FragmentActivity getActivity() {
            return fragment.getActivity();
        }
    }

    /**
     * Non-static so it can reach messageHandler; each callback only forwards to it, and the
     * handler does the UI work.
     */
    private class NetworkOperationListener extends MessagingListener {
        @Override
        public void deleteMessagesStarted(Account account, String folderName) {
            messageHandler.deleteMessageOperationStarted();
        }

        @Override
        public void deleteMessagesCompleted(Account account, String folderName, boolean result) {
            messageHandler.deleteMessageOperationCompleted(result);
        }

        @Override public void messagesRestored() {
            messageHandler.messagesRestored();
        }
    }
}
