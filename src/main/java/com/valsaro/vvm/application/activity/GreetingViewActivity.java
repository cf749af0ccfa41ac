/*
 * Shows one voicemail greeting, chosen by the label in the launching intent, and lets the user
 * play it, rename it, delete it or make it active. Greeting details come from the Greetings table
 * of the app's content provider. The default greeting is the exception: it is matched by label
 * against the device-config label, and it gets no player and no rename or delete buttons. Delete
 * and activate requests are written to the provider. Their results arrive through a
 * MessagingListener registered for the activity's lifetime, which forwards them to a Handler. That
 * Handler shows a progress dialog, arms a 90-second timeout and closes the screen after a success.
 * A proximity sensor, enabled only while audio plays, shows a screen-lock dialog when covered.
 */
package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.GreetingsActivity.GreetingInfo;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.activity.dialogs.ProgressDialog;
import com.valsaro.vvm.application.activity.dialogs.ScreenLockDialogManager;
import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.proximity.ProximitySensor;

import java.util.HashMap;
import java.util.Map;

/**
 * All per-greeting state hangs off greetingInfo. It is set in onCreate and replaced only when a
 * RESULT_OK rename result comes back in onActivityResult.
 */
public class GreetingViewActivity extends BaseVVMServiceProfileRetryActivity {
    private static final String TAG = GreetingViewActivity.class.getSimpleName();

    /**
     * Greetings table rows are keyed by MSG_ID and carry LABEL, ACTIVE (1 means active) and
     * CONTENT_URI, as the queries and updates below use them.
     */
    private static final Uri GREETING_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");

    /**
     * This extra carries the label both when launching this screen and when onActivityResult reads
     * the new label back.
     */
    public final static String EXTRA_INTENT_GREETING_LABEL = "com.valsaro.vvm.intent.extra.GREETING_LABEL";
    /**
     * Only the default greeting reads this flag; for custom greetings ACTIVE is read from the
     * provider row.
     */
    public final static String EXTRA_INTENT_GREETING_ACTIVE = "com.valsaro.vvm.intent.extra.GREETING_ACTIVE";

    private static final String ELLIPSIS = "\u2026";

    /**
     * Request code that onActivityResult matches before reloading the greeting under its new
     * label.
     */
    public final static int NEW_GREETING_NAME_RESULT = 0;

    /**
     * Passes only the label and active flag; the id and content URI are looked up again in
     * onCreate.
     */
    public static void actionViewGreeting(Context context, GreetingInfo greetingInfo) {
        Intent intent = new Intent(context, GreetingViewActivity.class);
        intent.putExtra(EXTRA_INTENT_GREETING_LABEL, greetingInfo.label);
        intent.putExtra(EXTRA_INTENT_GREETING_ACTIVE, greetingInfo.isActive);
        context.startActivity(intent);
    }

    /**
     * Never null after onCreate, because getGreetingInfo returns a new object on every path; its
     * fields can still be null.
     */
    private GreetingInfo greetingInfo = null;

    private TextView greetingTitleView = null;
    private View playerPanel = null;
    /**
     * Stays null for the default greeting and is set to null again by releasePlayer.
     */
    private VoicemailsPlayer greetingPlayer = null;
    private View renameGreetingButton;
    private View deleteGreetingButton;
    private View setGreetingActiveButton;
    /**
     * These three dialogs are kept in fields only so that onDestroy can dismiss whichever one is
     * still showing.
     */
    private Dialog disabledDeleteGreetingDialog;
    private Dialog disabledChangeActiveGreetingDialog;
    private Dialog disabledRenameGreetingDialog;
    /**
     * Both buttons of the confirmation dialog clear this reference.
     */
    private AlertDialog deleteGreetingDialog;
    private ProximitySensor proximitySensor;
    private ScreenLockDialogManager screenLockDialog = new ScreenLockDialogManager();

    /**
     * Listener callbacks are turned into messages on this Handler, so result handling, the timeout
     * and the progress dialog all run on its looper.
     */
    private final NetworkOperationHandler mHandler = new NetworkOperationHandler();
    private final NetworkOperationListener mMsgListener = new NetworkOperationListener();

    /**
     * Set once by checkIfDefaultGreeting. It decides whether the player, the rename and delete
     * buttons, and the audio routing setup exist.
     */
    private boolean isDefaultGreeting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.greeting_view);

        // The label may be missing; getGreetingInfo then returns a blank GreetingInfo whose label
        // is null.
        String label = getIntent().getStringExtra(EXTRA_INTENT_GREETING_LABEL);
        greetingInfo = getGreetingInfo(label);
        // Must run after greetingInfo is assigned, because it reads greetingInfo.label.
        checkIfDefaultGreeting();

        greetingTitleView = (TextView) findViewById(R.id.greeting_title);
        if (greetingInfo != null) {
            greetingTitleView.setText(greetingInfo.label);
        }

        playerPanel = findViewById(R.id.greeting_player);
        // The default greeting gets no player, so every later use of greetingPlayer checks for
        // null or for isDefaultGreeting.
        if(!isDefaultGreeting) {
            greetingPlayer = new VoicemailsPlayer(this, null, playerPanel, R.drawable.play_greeting_button_selector, R.drawable.pause_greeting_button_selector);
            // Ties the sensor to playback: only onPlayStart enables it, and every stop, pause,
            // completion or failure disables it again.
            greetingPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener() {

                @Override
                public void onPlayStart() {
                    if (proximitySensor != null)
                        proximitySensor.enable();
                }

                @Override
                public void onPlayStop() {
                    if (proximitySensor != null)
                        proximitySensor.disable();
                }

                @Override
                public void onPlayPause() {
                    if (proximitySensor != null)
                        proximitySensor.disable();
                }

                @Override
                public void onPlayCompleted() {
                    if (proximitySensor != null)
                        proximitySensor.disable();
                }

                @Override
                public void onPlayFailed() {
                    if (proximitySensor != null)
                        proximitySensor.disable();
                }
            });

            // A label with no matching row leaves contentUri null, and the player is then given no
            // source here.
            if (greetingInfo.contentUri != null) {
                greetingPlayer.setContentUri(greetingInfo.contentUri);
            }
        }
        // Registered once here and removed in onDestroy.
        MessagingControllerListeners.addListener(mMsgListener);
        // Runs after the player is built because the sensor callback reads greetingPlayer.
        setupProximitySensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons are rebound on every resume, so they match greetingInfo after a rename has
        // replaced it.
        setupSetGreetingActiveButton();
        setupActionButtons();
        setupGreetingPlayer();
        if(!isDefaultGreeting) {
            VVMLog.d(TAG, "onResume(): restoring player resource in activity");
            // Pairs with preservedRelease in onPause.
            if (null != greetingPlayer)
                greetingPlayer.restore();
            AudioController audioController = AudioController.getInstance(this);
            // Registration here pairs with unregisterActivity in onPause.
            audioController.registerActivity(this);
            // Seeds audio routing with the last Bluetooth headset state stored in preferences.
            audioController.setBluetoothHeadsetConnected(Preferences.getPreferences(this).getBTHeadsetConnected());

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (greetingPlayer != null) {
            VVMLog.d(TAG, "onPause(): releasing player resource in activity");
            greetingPlayer.preservedRelease();
        }
        AudioController audioController = AudioController.getInstance(this);
        audioController.unregisterActivity(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        if (proximitySensor != null) {
            // Listener registration follows onStart and onStop, while enable and disable follow
            // playback.
            proximitySensor.registerListener();
        }
        VVMLog.d("VVM_Analytics", "GreetingViewActivity.java:onStart start session");
        // The analytics session opened here is closed in onStop.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);

    }

    @Override
    public void onStop() {
        super.onStop();
        if (proximitySensor != null) {
            proximitySensor.unregisterListener();
        }
        VVMLog.d("VVM_Analytics", "GreetingViewActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        MessagingControllerListeners.removeListener(mMsgListener);
        // Dismisses the progress dialog, cancels the pending timeout and resets the operation
        // type. Any completion message still queued is then ignored, because it no longer matches
        // the current operation.
        mHandler.clean();
        if(disabledDeleteGreetingDialog != null){
            disabledDeleteGreetingDialog.dismiss();
            disabledDeleteGreetingDialog = null;
        }
        if(disabledChangeActiveGreetingDialog != null){
            disabledChangeActiveGreetingDialog.dismiss();
            disabledChangeActiveGreetingDialog = null;
        }
        if(disabledRenameGreetingDialog != null){
            disabledRenameGreetingDialog.dismiss();
            disabledRenameGreetingDialog = null;
        }
        // Removes the screen-lock dialog in case the sensor left it showing.
        screenLockDialog.hideScreenLockDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_GREETING_NAME_RESULT) {
                String label = data.getStringExtra(EXTRA_INTENT_GREETING_LABEL);
                // Looks the row up again by the new label, so the id, content URI and active flag
                // are re-read as well.
                greetingInfo = getGreetingInfo(label);
                if (greetingInfo != null) {
                    greetingTitleView.setText(greetingInfo.label);
                }
            }
        }
    }

    private void setupGreetingPlayer() {
        VVMLog.d(TAG, "setUpGreetingPlayer");
        // playerPanel is null only when the layout lacks the greeting_player view.
        if (playerPanel == null)
            return;
        // Hides the panel for the default greeting. For a custom greeting it reapplies the content
        // URI on each resume, which picks up a greetingInfo replaced after a rename.
        if (isDefaultGreeting) {
            playerPanel.setVisibility(View.GONE);
        } else {
            if (greetingInfo != null) {
                greetingPlayer.setContentUri(greetingInfo.contentUri);
            }
        }
    }

    private void setupActionButtons() {
        VVMLog.d(TAG, "setupActionButtons");
        renameGreetingButton = findViewById(R.id.renameButton);
        deleteGreetingButton = findViewById(R.id.deleteButton);

        if (renameGreetingButton != null) {
            // The rename button is a composite row with title and summary children: the title gets
            // the rename text and the summary is hidden.
            TextView button = (TextView) renameGreetingButton.findViewById(android.R.id.title);
            button.setText(getString(R.string.rename_greeting_button));
            ((TextView) renameGreetingButton.findViewById(android.R.id.summary)).setVisibility(View
                    .GONE);
        }


        // The default greeting can be neither renamed nor deleted, so both buttons are hidden and
        // get no click listeners.
        if (isDefaultGreeting) {
            if(renameGreetingButton !=null) {
                renameGreetingButton.setVisibility(View.GONE);
            }
            if(deleteGreetingButton != null ){
                deleteGreetingButton.setVisibility(View.GONE);
            }
        } else {
            if(renameGreetingButton !=null) {
                renameGreetingButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        renameGreeting();
                    }
                });
            }
            if(deleteGreetingButton != null) {
                deleteGreetingButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        doDeleteGreeting();
                    }
                });
            }
        }
    }

    private void setupSetGreetingActiveButton() {
        VVMLog.d(TAG, "setupSetGreetingActiveButton");
        setGreetingActiveButton = findViewById(R.id.set_active);
        if (setGreetingActiveButton == null)
            return;

        // An already active greeting hides the button. For the default greeting, isActive comes
        // from the intent extra rather than from the provider.
        if (greetingInfo.isActive) {
            setGreetingActiveButton.setVisibility(View.GONE);
        } else {
            setGreetingActiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    markGreetingActive();
                }
            });
        }
    }

    private void doDeleteGreeting() {
        if (greetingInfo != null) {
            // Pauses playback before any dialog appears.
            if (greetingPlayer != null && greetingPlayer.isPlaying()) {
                greetingPlayer.pause();
            }
            // While VVM is disabled, an explanatory dialog replaces the delete. If the factory
            // returns null, only a debug line is logged.
            if(!Preferences.getPreferences(this).isVVMEnabled() ){
                VVMDisabledDialogFactory vvmDisabledDialogFactory = new VVMDisabledDialogFactory();
                disabledDeleteGreetingDialog = vvmDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_delete_greeting));
                if(disabledDeleteGreetingDialog != null) {
                    disabledDeleteGreetingDialog.show();
                }else{
                    VVMLog.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
                }

            }else {
                showDeleteConfirmationDialog();
            }
        }
    }

    private void showDeleteConfirmationDialog() {
        // The greeting label is formatted into the confirmation text.
        String text = getString(R.string.deleteGreetingDialog_text, greetingInfo.label);
        deleteGreetingDialog = new ConfirmationDialogBuilder(this)
                .setTitle(getText(R.string.deleteGreetingDialog_title))
                .setMessage(text)
                .setPrimaryButtonClickListener(() -> {
                    // Clears the dialog reference before deleting, and guards against greetingInfo
                    // being null.
                    deleteGreetingDialog = null;
                    if (greetingInfo != null) {
                        deleteGreeting(GREETING_URI, greetingInfo);
                    }
                })
                .setSecondaryButtonClickListener(() -> deleteGreetingDialog = null)
                .create();
        deleteGreetingDialog.show();
    }

    private void deleteGreeting(Uri greetingUri, GreetingInfo greetingInfo) {
        VVMLog.d(TAG, "delete: " + greetingInfo.greetingId + " " + greetingInfo.label);
        // Arms the timeout and sets the operation type before the provider call. A result handled
        // while the type is still unknown would be dropped by onDeleteGreetingOperationCompleted.
        mHandler.deleteGreetingOperationStarted(greetingInfo.label);
        // Deletes rows whose MSG_ID equals the greeting id. The outcome comes back through
        // mMsgListener's deleteGreetingCompleted or deleteGreetingFailed, or else through the
        // timeout.
        getContentResolver().delete(greetingUri, "MSG_ID = ?", new String[]{greetingInfo.greetingId});
    }

    private void renameGreeting() {
        VVMLog.d(TAG, "renameGreeting");
        if (greetingPlayer != null && greetingPlayer.isPlaying()) {
            // Stops playback with softStop, unlike the pause used before delete and activate.
            greetingPlayer.softStop();
        }
        if(!Preferences.getPreferences(this).isVVMEnabled() ){
            VVMDisabledDialogFactory vvmDisabledDialogFactory = new VVMDisabledDialogFactory();
            disabledRenameGreetingDialog = vvmDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_rename_greeting));
            if(disabledRenameGreetingDialog != null) {
                disabledRenameGreetingDialog.show();
            }else{
                VVMLog.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
            }

        }else {
            // Opens the rename screen with the id and current label; a RESULT_OK reply is handled
            // in onActivityResult.
            RenameGreetingActivity.actionRenameGreeting(this, greetingInfo.greetingId, greetingInfo.label);
        }
    }

    private void markGreetingActive() {
        VVMLog.d(TAG, "mark greeting active " + greetingInfo.label);
        if (greetingPlayer != null && greetingPlayer.isPlaying()) {
            greetingPlayer.pause();
        }

        if(!Preferences.getPreferences(this).isVVMEnabled() ){
            VVMDisabledDialogFactory vvmDisabledDialogFactory = new VVMDisabledDialogFactory();
            disabledChangeActiveGreetingDialog = vvmDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_change_active_greeting));
            if(disabledChangeActiveGreetingDialog != null) {
                disabledChangeActiveGreetingDialog.show();
            }else{
                VVMLog.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
            }
        }else {
            // The default greeting is made active by clearing ACTIVE on the currently active row;
            // a custom greeting by setting ACTIVE on its own row.
            if (isDefaultGreeting) {
                setDefaultGreetingActive();
            } else {
                setCustomGreetingActive();
            }
        }
    }

    private void setCustomGreetingActive() {

        if (greetingInfo != null) {
            // Started before the update for the same reason as in deleteGreeting: the operation
            // type must match when the result is handled.
            mHandler.toggleActiveGreetingOperationStarted();
            Uri greetingUri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,
                    "Greetings");

            ContentValues values = new ContentValues();
            // Short.decode("1") stores the short value 1, the value that reads compare with
            // getShort(...) == 1.
            values.put("ACTIVE", Short.decode("1"));
            getContentResolver().update(greetingUri, values, "MSG_ID = ?",
                    new String[]{greetingInfo.greetingId});
        }
    }

    private void setDefaultGreetingActive() {
        mHandler.toggleActiveGreetingOperationStarted();
        Uri greetingUri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,
                "Greetings");

        ContentValues values = new ContentValues();
        values.put("ACTIVE", Short.decode("0"));

        // Keeps its initial value when no row has ACTIVE == 1, and the update below then uses it
        // unchanged in the MSG_ID selection.
        String msgId = "";
        // Scans the whole table and stops at the first active row, so only that row's MSG_ID is
        // cleared.
        Cursor cursor = getContentResolver().query(greetingUri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                boolean active = cursor.getShort(cursor.getColumnIndex("ACTIVE")) == 1;
                if (active) {
                    msgId = cursor.getString(cursor.getColumnIndex("MSG_ID"));
                    break;
                }
            }
            cursor.close();
        }
        getContentResolver().update(greetingUri, values, "MSG_ID = ?",
                new String[]{msgId});
    }

    private GreetingInfo getGreetingInfo(String label) {
        GreetingInfo greetingInfo = new GreetingInfo();

        // A null or empty label gives a blank GreetingInfo. checkIfDefaultGreeting then yields
        // false, and setupProximitySensor still creates the sensor.
        if (TextUtils.isEmpty(label)) {
            return greetingInfo;
        }

        // The default greeting's label is obtained from the device config, which is given the
        // greetings_label resource string as its argument.
        String defaultGreetingLabel = ConfigProviderManager.getDeviceConfig().greetingsLabel(getString(R.string.greetings_label));
        if (label.equalsIgnoreCase(defaultGreetingLabel)) {
            greetingInfo.label = label;
            // The default greeting reads no provider row: greetingId and contentUri stay unset,
            // and isActive is taken from the intent extra.
            greetingInfo.isActive = getIntent().getBooleanExtra(EXTRA_INTENT_GREETING_ACTIVE, false);
        } else {
            Uri greetingUri = GREETING_URI;
            // Only the first row whose LABEL equals the label is used; if no row matches, the info
            // keeps its unset fields.
            Cursor cursor = getContentResolver().query(greetingUri, null, "LABEL=?", new String[]{label}, null);
            if (cursor != null && cursor.moveToNext()) {
                int columnIndexContentUri = cursor.getColumnIndex("CONTENT_URI");
                int columnIndexActive = cursor.getColumnIndex("ACTIVE");
                int columnIndexMsgId = cursor.getColumnIndex("MSG_ID");

                greetingInfo.contentUri = cursor.getString(columnIndexContentUri);
                greetingInfo.greetingId = cursor.getString(columnIndexMsgId);
                greetingInfo.label = label;
                // ACTIVE is stored as a short; only the value 1 counts as active.
                greetingInfo.isActive = cursor.getShort(columnIndexActive) == 1;

                cursor.close();
            }
        }
        return greetingInfo;
    }

    /**
     * Nulling the field after release makes the later null checks skip the player.
     */
    private void releasePlayer() {
        if (greetingPlayer != null) {
            greetingPlayer.release();
            greetingPlayer = null;
        }
    }

    /**
     * Tracks at most one network operation through mCurrentNetworkOpType. The start methods arm a
     * timeout and show progress, and the completed methods post result messages. handleMessage
     * routes those messages to handlers that ignore any result whose type does not match the
     * operation in flight.
     */
    private class NetworkOperationHandler extends Handler {

        private final String TAG = NetworkOperationHandler.class.getSimpleName();

        private static final int MSG_DELETE_GREETING_COMPLETED = 1;
        private static final int MSG_TOGGLE_ACTIVE_GREETING_COMPLETED = 2;
        /**
         * Timeout messages use what = -1 and carry the operation type in arg1, so a stale timeout
         * can be told apart from the current one.
         */
        private static final int MSG_DATA_CONNECT_TIMEOUT = -1;

        private static final int NETWORK_OP_TYPE_UNKNOWN = 0;
        private static final int NETWORK_OP_TYPE_DELETE_GREETING = 1;
        private static final int NETWORK_OP_TYPE_TOGGLE_GREETING = 2;

        /**
         * NETWORK_OP_TYPE_UNKNOWN means nothing is in flight, and any result or timeout arriving
         * then is ignored.
         */
        private int mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
        private ProgressDialog mProgressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_GREETING_COMPLETED: {
                    boolean success = (msg.arg1 != 0);
                    onDeleteGreetingOperationCompleted(success);
                    break;
                }
                case MSG_TOGGLE_ACTIVE_GREETING_COMPLETED: {
                    boolean success = (msg.arg1 != 0);
                    onToggleActiveGreetingOperationCompleted(success);
                    break;
                }
                case MSG_DATA_CONNECT_TIMEOUT: {
                    onNetworkOperationTimeout(msg.arg1);
                    break;
                }

                default:
                    VVMLog.w(TAG, "Unknown message received: " + msg.what);
                    break;

            }
        }

        public void deleteGreetingOperationStarted(String label) {
            VVMLog.d(TAG, "deleteGreetingOperationStarted");
            // remove the pending timeout message
            this.removeMessages(MSG_DATA_CONNECT_TIMEOUT);

            // create a new timeout message
            Message msg = obtainMessage(MSG_DATA_CONNECT_TIMEOUT);
            // Stores the operation type in the message so onNetworkOperationTimeout can compare it
            // with the current operation.
            msg.arg1 = NETWORK_OP_TYPE_DELETE_GREETING; // Record the operation type of data
            // connect in timeout message
            mCurrentNetworkOpType = NETWORK_OP_TYPE_DELETE_GREETING;
            // 90 * 1000 = 90000 ms: if no delete result arrives within 90 seconds, the delete is
            // treated as a failure.
            this.sendMessageDelayed(msg, 90 * 1000);

            // Show the dialog
            StringBuilder builder = new StringBuilder(getString(R.string.delete_greeting)).append(" ").append(label);
            // For example, the delete text followed by the label, then showDialog appends "…".
            showDialog(builder.toString());
        }

        /**
         * Called from the listener. A Message carries the boolean as arg1, 1 or 0.
         */
        public void deleteGreetingOperationCompleted(boolean success) {
            Message msg = obtainMessage(MSG_DELETE_GREETING_COMPLETED);
            msg.arg1 = (success) ? 1 : 0;
            // Queues the result so it is handled on the handler's looper rather than on the
            // calling thread.
            sendMessage(msg);
        }

        public void toggleActiveGreetingOperationStarted() {
            VVMLog.d(TAG, "toggleActiveGreetingOperationStarted");
            // remove the pending timeout message
            this.removeMessages(MSG_DATA_CONNECT_TIMEOUT);

            // create a new timeout message
            Message msg = obtainMessage(MSG_DATA_CONNECT_TIMEOUT);
            msg.arg1 = NETWORK_OP_TYPE_TOGGLE_GREETING; // Record the operation type of data
            // connect in timeout message
            mCurrentNetworkOpType = NETWORK_OP_TYPE_TOGGLE_GREETING;
            // Same 90-second (90000 ms) limit as for delete.
            this.sendMessageDelayed(msg, 90 * 1000);

            // Show the dialog
            showDialog(getString(R.string.change_greeting_status));

        }

        public void toggleActiveGreetingOperationCompleted(boolean success) {
            Message msg = obtainMessage(MSG_TOGGLE_ACTIVE_GREETING_COMPLETED);
            msg.arg1 = (success) ? 1 : 0;
            sendMessage(msg);
        }

        private void onDeleteGreetingOperationCompleted(boolean isSuccess) {
            VVMLog.d(TAG, "onDeleteGreetingOperationCompleted: " + isSuccess);

            // Drops results when no delete is pending, for example after a timeout or after clean
            // has reset the type.
            if (mCurrentNetworkOpType == NETWORK_OP_TYPE_DELETE_GREETING) {
                // reset the network operation type
                removeMessages(MSG_DATA_CONNECT_TIMEOUT);
                mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;

                // Only a successful delete lowers the greetings count kept in preferences.
                if (isSuccess) {
                    // Update greetings count in shared preferences.
                    Preferences.getPreferences(getApplicationContext()).decreaseGreetingsCount();

                    onNetworkOperationSuccess(R.string.delete_greeting);

                } else {
                    onNetworkOperationFail(R.string.delete_greeting_failed);
                }
            }

        }

        private void onToggleActiveGreetingOperationCompleted(boolean isSuccess) {
            VVMLog.d(TAG, "onToggleActiveGreetingCompleted: " + isSuccess);

            if (mCurrentNetworkOpType == NETWORK_OP_TYPE_TOGGLE_GREETING) {
                // reset the network operation type
                removeMessages(MSG_DATA_CONNECT_TIMEOUT);
                mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;

                if (isSuccess) {
                    onNetworkOperationSuccess(R.string.change_greeting_status);
                } else {
                    onNetworkOperationFail(R.string.change_greeting_status_failed);
                }
            }
            // The analytics event is logged for every toggle result, including ignored ones and
            // timeouts, because it sits outside the type check.
            Map<String, String> details = new HashMap<>();
            details.put("action", "Activate");
            details.put("result", isSuccess ? "Success" : "Fail");
            ExternalLogger.logEvent("Update greeting", details);
            VVMLog.d("VVM_Analytics", "GreetingViewActivity.java: toggleActiveGreetingCompleted " + "Update greeting" + " " + details);
        }

        private void onNetworkOperationTimeout(int networkOpType) {
            VVMLog.d(TAG, "onNetworkOperationTimeout");

            // Ignores a timeout whose recorded type differs from the operation now in flight.
            if (mCurrentNetworkOpType != networkOpType) {
                VVMLog.d(TAG, "Ignoring. Network operation type received: " + networkOpType +
                        " current: " + mCurrentNetworkOpType);
                return;
            }
            switch (networkOpType) {
                case NETWORK_OP_TYPE_DELETE_GREETING: {
                    // A timeout is handled as a failed completion; that method resets the type
                    // itself, and the reset below also covers unknown types.
                    onDeleteGreetingOperationCompleted(false);
                    break;
                }
                case NETWORK_OP_TYPE_TOGGLE_GREETING: {
                    onToggleActiveGreetingOperationCompleted(false);
                    break;
                }
                default:
                    VVMLog.d(TAG, "DATA_CONNECT_TIMEOUT_MSG received with unknown type=" + networkOpType);
            }

            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
        }

        private void onNetworkOperationSuccess(int resourceId) {
            // Dismiss progress dialog if showing
            if (mProgressDialog != null) {
                dismissProgressDialog();

                // Show a toast message
                Toast.makeText(getApplicationContext(), getString(resourceId) + " " + getString(R.string.complete), Toast.LENGTH_LONG).show();
                // Closes the screen once the greeting has been deleted or its active state
                // changed.
                finish();
            }
        }

        private void onNetworkOperationFail(int resourceId) {
            // Dismiss progress dialog if showing
            if (mProgressDialog != null) {
                dismissProgressDialog();

                // Show a toast message
                Toast.makeText(getApplicationContext(), getString(resourceId), Toast.LENGTH_LONG).show();
            }
        }

        void dismissProgressDialog() {
            if (mProgressDialog != null) {
                // The dialog is dismissed only when a fragment manager is available, but the field
                // is cleared either way.
                if (getSupportFragmentManager() != null)
                    mProgressDialog.dismissAllowingStateLoss();
                mProgressDialog = null;
            }
        }

        private void showDialog(CharSequence message) {
            // A message "X" is shown as "X…".
            StringBuilder builder = new StringBuilder(message).append(ELLIPSIS);
            // Replaces any dialog already showing, so only one progress dialog is tracked.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            mProgressDialog = new ProgressDialog();
            mProgressDialog.setMessage(builder.toString());
            mProgressDialog.show(getSupportFragmentManager(), mProgressDialog.getTag());

        }

        /**
         * Called from onDestroy.
         */
        private void clean() {
            dismissProgressDialog();
            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
        }
    }

    /**
     * Maps the four delete and toggle callbacks onto the handler's completed methods; the Account
     * argument is not used.
     */
    private class NetworkOperationListener extends MessagingListener {

        @Override
        public void toggleActiveGreetingCompleted(Account account) {
            mHandler.toggleActiveGreetingOperationCompleted(true);
        }

        @Override
        public void toggleActiveGreetingFailed(Account account) {
            mHandler.toggleActiveGreetingOperationCompleted(false);
        }

        @Override
        public void deleteGreetingCompleted(Account account) {
            mHandler.deleteGreetingOperationCompleted(true);
        }

        @Override
        public void deleteGreetingFailed(Account account) {
            mHandler.deleteGreetingOperationCompleted(false);
        }
    }

    private void setupProximitySensor() {
        // Skips the sensor when the label equals the greetings_label resource string, ignoring
        // case. checkIfDefaultGreeting compares against the device-config label instead.
        if (greetingInfo.label != null
            && greetingInfo.label.equalsIgnoreCase(getString(R.string.greetings_label))) {
            return;
        }
        proximitySensor = new ProximitySensor(this, new ProximitySensor.Callback() {
            @Override
            public void sensorActivated() {
                // Shows the lock dialog only while the greeting is actually playing.
                if (greetingPlayer != null && greetingPlayer.isPlaying()) {
                    screenLockDialog.showScreenLockDialog(GreetingViewActivity.this);
                }
            }

            @Override
            public void sensorDeactivated() {
                screenLockDialog.hideScreenLockDialog();
            }
        });
    }

    private void checkIfDefaultGreeting() {
        // A null label, from a missing intent label, counts as not the default greeting.
        if(greetingInfo.label != null) {
            isDefaultGreeting = greetingInfo.label.equalsIgnoreCase(ConfigProviderManager.getDeviceConfig().greetingsLabel(getString(R.string.greetings_label)));
        } else {
            isDefaultGreeting = false;
        }
    }
}
