/*
 * Shows the stored greetings from the VVM content provider through a cursor loader. A locally
 * built default-greeting row sits above the list and is checked whenever no loaded greeting is
 * active. Tapping a row opens its view screen, long-pressing offers rename, and the add button
 * opens a recorder dialog once audio permission is granted; while VVM is disabled, rename and add
 * show a disabled dialog instead. saveGreeting starts an upload through MailService, and the inner
 * handler shows a progress dialog with a 90-second timeout until a MessagingListener callback or
 * the timeout settles it. Broadcast receivers report failed syncs and 404 upload errors, and
 * onCreate starts a first sync when the stored sync time is zero.
 */
package com.valsaro.vvm.application.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.activity.dialogs.ProgressDialog;
import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.nms.NMSController;
import com.valsaro.vvm.application.permissions.PermissionManager;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.service.MailService;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity to show list of greetings
 *
 */
public class GreetingsActivity extends BaseVVMServiceProfileRetryActivity implements
    LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    protected static final String TAG = GreetingsActivity.class.getSimpleName();

    /**
     * The loader queries this URI. GreetingInfo.fromCursor reads the LABEL, CONTENT_URI, ACTIVE
     * and MSG_ID columns from its rows.
     */
    private static final Uri GREETING_URI = Uri.withAppendedPath(
        VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");

    /**
     * Greeting sync status. onCreate reads its LAST_SYNC_TIME column.
     */
    private static final Uri SYNC_STATUS_URI = Uri.withAppendedPath(
            VVMConstants.SYNC_STATUS_PROVIDER_URI, "Greetings");

    private static final int MENU_ITEM_RENAME_GREETING = 1;

    /**
     * Recomputed on every load. It is true when any loaded row has a nonzero ACTIVE value.
     */
    private boolean mCustomActive;
    private ViewGroup mDefaultItem;
    private GreetingsAdapter mAdapter;
    /**
     * Row view captured when the context menu opens and read when a menu item is chosen. It is not
     * cleared afterwards.
     */
    private View  mSelected;
    /**
     * The sync receiver stays registered from onCreate to onDestroy. The 404 receiver is
     * registered only between onResume and onPause.
     */
    private BroadcastReceiver mSyncReceiver, greetingUploadFailed404Receiver;
    /**
     * Created with the looper of the thread that constructs the activity, so its timeout and
     * completion messages run on that thread.
     */
    private final NetworkOperationHandler mHandler = new NetworkOperationHandler();
    private final NetworkOperationListener mMsgListener = new NetworkOperationListener();
    private Dialog disabledRecordGreetingDialog;
    private GreetingInfo defaultGreetingInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the NMSController implementation gets the empty-subject greeting handling.
        MessagingController msgController = NMSController.getInstance(this);
        if (msgController instanceof NMSController) {
            ((NMSController) msgController).handleGreetingsWithEmptySubject();
        }

        setContentView(R.layout.greeting_activity);

        new VoicemailsHandler(this);

        AdapterView.OnItemClickListener listener = this;

        ListView lv = (ListView) findViewById(android.R.id.list);
        // Starts with no cursor. The loader's result is swapped in by onLoadFinished.
        mAdapter = new GreetingsAdapter(this, null, 0 /* flags */);

        lv.setAdapter(mAdapter);

        InstrumentationCallbacks.setOnItemClickListenerCalled(lv, listener);
        // Single-choice mode lets at most one row be checked at a time.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setItemsCanFocus(true);

        // Loader id 0 with this activity as callbacks. onLoadFinished runs on each result,
        // including after provider changes.
        getSupportLoaderManager().initLoader(0 /* id */, null /* args */, this);

        setTitle(R.string.greetings_title);
        ViewGroup item = (ViewGroup) findViewById(R.id.default_greeting_item);
        TextView title = (TextView) item.findViewById(R.id.greeting_item_title);
        title.setText(ConfigProviderManager.getDeviceConfig().greetingsLabel(getString(R.string.greetings_label)));

        // The default greeting has no provider row. It is built here with id "0" and no content
        // URI, and markDefaultGreetingActive keeps its isActive in step with the loaded data.
        defaultGreetingInfo = new GreetingInfo();
        item.setTag(defaultGreetingInfo);
        mDefaultItem = item;

        defaultGreetingInfo.contentUri = null;
        defaultGreetingInfo.greetingId = "0";
        defaultGreetingInfo.id_ = 0;
        defaultGreetingInfo.label = ConfigProviderManager.getDeviceConfig().greetingsLabel(getString(R.string.greetings_label));
        defaultGreetingInfo.isActive = false;

        // The default row is outside the ListView, so it needs its own click handler to open the
        // view screen.
        InstrumentationCallbacks.setOnClickListenerCalled(item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchGreetingViewActivity(defaultGreetingInfo);
            }
        });

        // Only list rows get a context menu; the default row does not.
        registerForContextMenu(lv);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS");

        mSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as false, so the toast also appears when the broadcast
                // carries no result.
                boolean synced = intent.getBooleanExtra(
                        "com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
                if (!synced) {
                    Toast.makeText(GreetingsActivity.this, R.string.greeting_sync_failed_toast,
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        greetingUploadFailed404Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showGreetingUploadFailedDialog();
                Preferences prefs = Preferences.getPreferences(context);
                // Records the 404 error name with the server type, so the failure is stored in
                // preferences as well as shown.
                prefs.setLatestActivationErrorName(VVM.ErrorMessages.REST_GREETING_UPLOAD_ERROR_404, HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
            }
        };

        // Only the sync receiver is registered here. The 404 receiver is paired with onResume and
        // onPause.
        registerReceiver(mSyncReceiver, filter);


        Cursor c = null;

        try {
            c = getContentResolver().query(
                    SYNC_STATUS_URI,
                    null /* projection */,
                    null /* selection */,
                    null /* selection args */,
                    null /* sort order */);

            // A zero LAST_SYNC_TIME means greetings have never been synced, so a first sync is
            // started. The cursor is moved to its first row before it is read.
            if (c != null && !c.isClosed() && c.moveToFirst()) {
                int idx = c.getColumnIndex("LAST_SYNC_TIME");
                long lastSyncTime = c.getLong(idx);

                if (lastSyncTime == 0) {
                    MailService.actionSyncGreetings(this);
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading the column throws.
            if (c != null) {
                c.close();
            }
        }

        // Paired with removeListener in onDestroy, so upload callbacks stop once the activity is
        // gone.
        MessagingControllerListeners.addListener(mMsgListener);
    }

    private void showGreetingUploadFailedDialog() {
        final GreetingsActivity ref = this;
        // The customer-care button is shown only when Utility allows it. The secondary button is
        // labelled as a "maybe later" choice.
        new ConfirmationDialogBuilder(this).setMessage(getText(R.string.greeting_upload_error_404))
                .setPrimaryButton(getText(R.string.suzy_sheep_button_call_customer_care), () -> {VoicemailsUtility.callCustomerCare(ref);})
                .setShowPrimaryButton(Utility.shouldCustomerCareButtonFunction(this))
                .setSecondaryButtonText(getText(R.string.cyd_maybe_later))
                .create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Each row's tag is expected to hold a GreetingInfo. The label and id are logged before
        // the view screen opens.
        GreetingInfo info = (GreetingInfo) view.getTag();
        VVMLog.d(TAG, "Show greeting " + info.label + "; id " + info.greetingId);
        launchGreetingViewActivity(info);
    }

    private void launchGreetingViewActivity(GreetingInfo info) {
        GreetingViewActivity.actionViewGreeting(this, info );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MessagingControllerListeners.removeListener(mMsgListener);

        if (mSyncReceiver != null) {
            this.unregisterReceiver(mSyncReceiver);
        }
        // Dismisses any progress dialog and drops a pending timeout, so no handler message acts
        // after destruction.
        mHandler.clean();

        // The dialog is dismissed before the activity goes away so its window is not left
        // attached.
        if (this.disabledRecordGreetingDialog != null) {
            this.disabledRecordGreetingDialog.dismiss();
            this.disabledRecordGreetingDialog = null;
        }
    }

    private void newGreeting() {
        VVMLog.v(TAG, "new greeting pressed");
        Context context = this;

        // While VVM is disabled, only the explanatory dialog is shown and no permission is
        // requested.
        if(!Preferences.getPreferences(context).isVVMEnabled()) {
            this.disabledRecordGreetingDialog = new VVMDisabledDialogFactory().getDialog(this, this.getResources().getString(R.string.vvm_disabled_record_new_greeting));
            if(this.disabledRecordGreetingDialog != null) {
                this.disabledRecordGreetingDialog.show();
            } else {
                VVMLog.d("GreetingsActivity newGreeting()", "Error - VVMDisabledDialogFactory.getDialog returned null");
            }
        }
        else {
            PermissionManager.checkPermissions("android.permission.RECORD_AUDIO", new ResultListener<Boolean>() {
                @Override
                public void onResult(Boolean granted) {
                    // A denied permission, or an exception, leaves the screen unchanged.
                    if (granted) {
                        FragmentManager manager = GreetingsActivity.this.getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        // Any earlier recorder fragment is removed in the same transaction, so
                        // only one recorder dialog is ever shown at a time.
                        Fragment prev = manager.findFragmentByTag("recorder");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        // Added to the back stack so that Back pops the recorder dialog.
                        ft.addToBackStack(null);

                        RecorderDialogFragment dialogFragment = RecorderDialogFragment.getInstance();
                        dialogFragment.setCancelable(true);
                        dialogFragment.show(ft, "recorder");
                    }
                }

                @Override
                public void onException(Exception exception) {
                    // NO-OP
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only adapter-backed views, meaning list rows, get the rename item. The pressed row is
        // kept for onContextItemSelected.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mSelected = info.targetView;
            menu.add(0, MENU_ITEM_RENAME_GREETING, 0, R.string.renameGreeting_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no row captured, the choice goes to the superclass.
        if (mSelected == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case MENU_ITEM_RENAME_GREETING: {
                if (!Preferences.getPreferences(this).isVVMEnabled()) {
                    // Stored in the same field as the record dialog, so onDestroy also dismisses
                    // it.
                    this.disabledRecordGreetingDialog = new VVMDisabledDialogFactory().getDialog(this, this.getResources().getString(R.string.vvm_disabled_rename_greeting));
                    if(this.disabledRecordGreetingDialog != null) {
                        this.disabledRecordGreetingDialog.show();
                    }
                    else {
                        VVMLog.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
                    }
                }
                else {
                    // Uses the GreetingInfo tag of the long-pressed row.
                    GreetingInfo info = (GreetingInfo) mSelected.getTag();
                    renameGreeting(info);
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        // Runs from the base class and again after each load, so the add button's listener is set
        // again each time.
        View addBtn = findViewById(R.id.addNewButton);
        addBtn.setContentDescription(getString(R.string.add_a_greeting_title));
        InstrumentationCallbacks.setOnClickListenerCalled(addBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGreeting();
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        AudioController audioController = AudioController.getInstance(this);

        audioController.unregisterActivity(this);
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(greetingUploadFailed404Receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioController audioController = AudioController.getInstance(this);
        audioController.registerActivity(this);
        // The headset state comes from preferences, so the audio controller starts with the last
        // recorded Bluetooth connection.
        audioController.setBluetoothHeadsetConnected(Preferences.getPreferences(this).getBTHeadsetConnected());

        registerReceiver(greetingUploadFailed404Receiver, new IntentFilter("GreetingUploadFailed404Broadcast"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        VVMLog.d("VVM_Analytics", "GreetingsActivity.java:onStop end session");
        // Ends the analytics session that onStart begins.
        ExternalLogger.onEndSession(this);
    }

    public void startUpload(GreetingInfo info) {
        saveGreeting(info);
    }

    /**
     * A null info does nothing. The handler starts the timeout and progress dialog before the
     * service is asked to upload the recorded temp file under the greeting's label.
     */
    public void saveGreeting(GreetingInfo greetingInfo) {
        if (greetingInfo != null) {
            mHandler.uploadGreetingOperationStarted();
            MailService.actionUploadGreeting(
                    getApplicationContext(),
                    AudioRecorder.getTempAudioFileName(this),
                    greetingInfo.label,
                    false /* newGreetings */);
        }
    }

    public void renameGreeting(GreetingInfo info) {
        VVMLog.d(TAG, "renameGreeting " + info.label);
        // Rename gets the greeting id and current label. The default row is never a list row, so
        // it can't reach this path.
        RenameGreetingActivity.actionRenameGreeting(this, info.greetingId, info.label);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, GREETING_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The scan stops at the first nonzero ACTIVE. For example, ACTIVE values 0, 1, 0 stop on
        // the second row, so mCustomActive is true and the default row is unchecked. An empty
        // cursor fails moveToFirst, leaving the default row checked.
        mCustomActive = false;
        if (data != null && !data.isClosed()) {
            if (data.moveToFirst()) {
                int activeColIdx = data.getColumnIndex("ACTIVE");
                do {
                    if (data.getShort(activeColIdx) != 0) {
                        mCustomActive = true;
                        break;
                    }
                } while (data.moveToNext());
            }
            markDefaultGreetingActive(!mCustomActive);

            // Rewinds the cursor after the scan before the adapter takes it.
            data.moveToFirst();
            mAdapter.swapCursor(data);
        }
        // Runs even when data is null or closed, so the add button is always set up after a load.
        setupActionBar();
    }

    private void markDefaultGreetingActive(boolean active) {
        if (mDefaultItem != null) {
            RadioButton rb = (RadioButton) mDefaultItem.findViewById(R.id.greeting_tickradio);
            if (rb != null) {
                rb.setChecked(active);
                // The radio only shows state; taps go to the row's click listener.
                rb.setClickable(false);
            }
            defaultGreetingInfo.isActive = active;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the old data is no longer read.
        mAdapter.swapCursor(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VVMLog.d("VVM_Analytics", "GreetingsActivity.java:onStart start session");
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }


    /**
     * Turns MessagingListener callbacks into handler messages, so the completion work runs on the
     * handler's thread.
     */
    private class NetworkOperationListener extends MessagingListener {

        @Override
        public void setActiveGreetingCompleted(Account account) {
            mHandler.uploadGreetingOperationCompleted(true /* success */);
        }

        @Override
        public void setActiveGreetingFailed(Account account) {
            mHandler.uploadGreetingOperationCompleted(false /* success */);
        }
    }

    /**
     * Tracks at most one network operation at a time, with a timeout message that stands in for a
     * failure.
     */
    private class NetworkOperationHandler extends Handler {
        private final String TAG = NetworkOperationHandler.class.getSimpleName();

        private static final int NETWORK_OP_TYPE_UNKNOWN = 0;
        private static final int NETWORK_OP_TYPE_UPLOAD_GREETING = 1;

        /**
         * arg1 carries the operation type that was current when the timeout was posted.
         */
        private static final int MSG_DATA_CONNECT_TIMEOUT = -1;
        private static final int MSG_UPLOAD_GREETING_COMPLETED = 1;

        /**
         * UNKNOWN means nothing is pending. A completion that arrives then skips the dialog and
         * counter handling but is still logged.
         */
        private int mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;

        private ProgressDialog mProgressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_CONNECT_TIMEOUT: {
                    onNetworkOperationTimeout(msg.arg1);
                    break;
                }

                case MSG_UPLOAD_GREETING_COMPLETED: {
                    // Completion messages carry 1 for success and 0 for failure in arg1.
                    boolean success = (msg.arg1 != 0);
                    onUploadGreetingOperationCompleted(success);
                    break;
                }

                default: {
                    VVMLog.w(TAG, "Unknown message received: " + msg.what);
                }
            }
        }

        public void uploadGreetingOperationStarted() {
            VVMLog.d(TAG, "uploadGreetingOperationStarted");
            // Any earlier timeout is removed, so only the newest upload can time out. The delay of
            // 90000 ms is 90 seconds.
            removeMessages(MSG_DATA_CONNECT_TIMEOUT);

            Message msg = obtainMessage(MSG_DATA_CONNECT_TIMEOUT);
            mCurrentNetworkOpType = NETWORK_OP_TYPE_UPLOAD_GREETING;

            msg.arg1 = mCurrentNetworkOpType;
            sendMessageDelayed(msg, 90000L);

            showDialog(getString(R.string.rerecording));
        }

        public void uploadGreetingOperationCompleted(boolean success) {
            Message msg = obtainMessage(MSG_UPLOAD_GREETING_COMPLETED);
            msg.arg1 = success ? 1 : 0;
            sendMessage(msg);
        }

        private void onUploadGreetingOperationCompleted(boolean success) {
            VVMLog.d(TAG, "onUploadGreetingOperationCompleted: " + success);
            // Clears the timeout and the pending state before the dialog is handled, so a late
            // timeout message finds nothing pending.
            if (mCurrentNetworkOpType == NETWORK_OP_TYPE_UPLOAD_GREETING) {
                removeMessages(MSG_DATA_CONNECT_TIMEOUT);
                mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;

                if (success) {
                    // Count the successfully uploaded greeting in the device preferences.
                    Preferences prefs = Preferences.getPreferences(GreetingsActivity.this.getApplicationContext());
                    prefs.increaseGreetingsCount();

                    onNetworkOperationSuccess(R.string.rerecording);
                }
                else {
                    onNetworkOperationFail();
                }
            }

            // The analytics event is logged for every completion, including ones that arrive with
            // no upload pending.
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("action", "Upload");
            eventParams.put("result", success ? "Success" : "Fail");
            ExternalLogger.logEvent("Update greeting", eventParams);
            VVMLog.d("VVM_Analytics", "GreetingsActivity.java: setActiveGreetingCompleted " + "Update greeting" + " " +
                    eventParams);
        }

        private void onNetworkOperationTimeout(int networkOpType) {
            VVMLog.d(TAG, "onNetworkOperationTimeout");
            // A timeout whose type no longer matches the current operation is dropped. For
            // example, if one is posted with arg1 1 but the state has since reset to 0, it is
            // ignored.
            if (mCurrentNetworkOpType != networkOpType) {
                VVMLog.d(TAG, "Ignoring. Network operation type received: " + networkOpType +
                                " current: " + mCurrentNetworkOpType);
                return;
            }
            switch (networkOpType) {
                case NETWORK_OP_TYPE_UPLOAD_GREETING : {
                    // A timeout counts as a failed upload, so the failure dialog appears.
                    onUploadGreetingOperationCompleted(false);
                    break;
                }
                default: {
                    VVMLog.d(TAG, "DATA_CONNECT_TIMEOUT_MSG received with unknown type="
                            + networkOpType);
                }
            }
            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
        }

        private void onNetworkOperationSuccess(int resId) {
            // The toast is shown only while a progress dialog is still open, so a completion after
            // clean shows nothing.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                String text = getString(resId) + " " + getString(R.string.complete);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                mProgressDialog = null;
            }
        }

        private void onNetworkOperationFail() {
            if (mProgressDialog!= null) {
                mProgressDialog.dismiss();
                // The failure dialog follows only if a progress dialog was open.
                showGreetingUploadFailedDialog();
                mProgressDialog = null;
            }
        }

        private void showDialog(CharSequence msg) {
            // Any open progress dialog is replaced, never stacked. The message gets a trailing
            // ellipsis.
            StringBuilder sb = new StringBuilder(msg).append(ELLIPSIS);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = new ProgressDialog();
            mProgressDialog.setMessage(sb.toString());
            mProgressDialog.show(getSupportFragmentManager(), mProgressDialog.getTag());
        }
        /**
         * Called from onDestroy. It dismisses the dialog, clears the pending state and drops any
         * queued timeout.
         */
        private void clean() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
        }
    }

    /**
     * Holds one greeting as the screen passes it around. The default greeting uses greetingId "0"
     * and a null contentUri.
     */
    public static class GreetingInfo {
        public String  contentUri;
        public String  greetingId;
        public int     id_;
        public String  label;
        public boolean isActive;

        /**
         * Reads the cursor's current row and leaves id_ at 0. isActive is true only when ACTIVE is
         * exactly 1.
         */
        public static GreetingInfo fromCursor(Cursor cursor) {
            GreetingInfo info = new GreetingInfo();
            int labelIdx      = cursor.getColumnIndex("LABEL");
            int contentUriIdx = cursor.getColumnIndex("CONTENT_URI");
            int activeIdx     = cursor.getColumnIndex("ACTIVE");
            int greetingIdIdx = cursor.getColumnIndex("MSG_ID");
            info.contentUri =  cursor.getString(contentUriIdx);
            info.greetingId = cursor.getString(greetingIdIdx);
            info.label = cursor.getString(labelIdx);
            info.isActive = (cursor.getShort(activeIdx) == 1);
            return info;
        }
    }

    /**
     * A single ellipsis character, appended to progress dialog messages.
     */
    private static final String ELLIPSIS = "\u2026";
}
