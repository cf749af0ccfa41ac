/*
 * Shows one voicemail greeting and lets the user play it, rename it, delete it or make it the
 * active greeting, tracking each pending change with a progress dialog and a timeout. The activity
 * is started with only the greeting label and active flag. onCreate looks up the rest in the
 * greetings content provider by label and decides whether this is the built-in default greeting,
 * which gets no player, no rename or delete and no proximity handling. Delete and activate
 * requests first arm NetworkOperationHandler and then write to the provider. MessagingController
 * later reports the outcome through NetworkOperationListener, which posts it to the handler to
 * dismiss the dialog, show a toast and, on success, finish. Starting and stopping playback
 * switches a proximity sensor that covers the screen with a blocking dialog while the phone is
 * held close.
 */
package com.gardeza.service.vvm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.audio.AudioController;
import com.gardeza.service.vvm.proximity.ProximitySensor;

import java.util.HashMap;
import java.util.Map;

public class GreetingViewActivity extends ActionBarActivity {

    private static final String TAG = GreetingViewActivity.class.getSimpleName();
    /**
     * Content URI of the greetings table; the query, delete and update calls in this activity
     * address rows under it by the LABEL or MSG_ID columns.
     */
    private static final Uri GREETING_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,
            "Greetings");
    /**
     * Filled by getGreetingInfo, which never returns null; when no row matches, its label, ID and
     * content URI stay at their initial values.
     */
    private GreetingsActivity.GreetingInfo greetingInfo = null;
    /**
     * True when the loaded label equals the greetings_label string, ignoring case; set once in
     * onCreate and decides which controls are shown.
     */
    private boolean isDefaultGreeting = false;
    private TextView greetingTitleView = null;
    private View playerPanel = null;
    /**
     * Created only for non-default greetings, so it stays null for the default one and again after
     * releasePlayer runs in onDestroy.
     */
    private VoicemailsPlayer greetingPlayer = null;
    private View buttonsPanel;
    private ViewGroup renameGreetingButton;
    private ViewGroup deleteGreetingButton;
    private View setGreetingActiveButton;

    /**
     * Tracks the pending network operation and its progress dialog.
     */
    private final NetworkOperationHandler mHandler = new NetworkOperationHandler();
    /**
     * Receives operation outcomes from MessagingController and forwards them to mHandler; added in
     * onCreate and removed in onDestroy.
     */
    private final NetworkOperationListener mMsgListener = new NetworkOperationListener();

    private MessagingController msgController = null;

    /**
     * Stays null for the default greeting, which is why every lifecycle and player callback checks
     * it before use.
     */
    private ProximitySensor proximitySensor;

    /**
     * Non-cancelable empty dialog shown while the sensor reports the phone close during playback;
     * null whenever no such dialog is up.
     */
    private Dialog screenLockDialog;

    /**
     * Passes only the label and active flag; the receiving activity reloads the ID and content URI
     * from the provider by that label.
     */
    public static void actionViewGreeting(Context context, GreetingsActivity.GreetingInfo greetingInfo) {
        Intent intent = new Intent(context, GreetingViewActivity.class);
        intent.putExtra("com.valsaro.vvm.intent.extra.GREETING_LABEL", greetingInfo.label);
        intent.putExtra("com.valsaro.vvm.intent.extra.GREETING_ACTIVE", greetingInfo.isActive);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.greeting_view);
        String greetingName = getIntent().getStringExtra("com.valsaro.vvm.intent.extra.GREETING_LABEL");
        setTitle(greetingName);
        // get respective greeting info (we don't have it in the intent)
        greetingInfo = getGreetingInfo(greetingName);
        // Must follow getGreetingInfo because it reads the loaded label; the layout setup below
        // and in onResume branches on its result.
        checkIfDefaultGreeting();
        // continue with layout init
        greetingTitleView = (TextView) findViewById(R.id.greeting_title);
        if (greetingInfo != null) {
            greetingTitleView.setText(greetingInfo.label);
        }
        playerPanel = findViewById(R.id.greeting_player);
        buttonsPanel = findViewById(R.id.greeting_button_panel);
        if (!isDefaultGreeting) {
            greetingPlayer = new VoicemailsPlayer(GreetingViewActivity.this, null,
                    playerPanel);
            // Set player listener
            greetingPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener() {
                @Override
                public void onPlayStart() {
                    if (proximitySensor != null) {
                        proximitySensor.enable();
                    }
                }
                @Override
                public void onPlayStop() {
                    if (proximitySensor != null) {
                        proximitySensor.disable();
                    }
                }
                @Override
                public void onPlayPause() {
                    if (proximitySensor != null) {
                        proximitySensor.disable();
                    }
                }
                @Override
                public void onPlayCompleted() {
                    if (proximitySensor != null) {
                        proximitySensor.disable();
                    }
                }
                @Override
                public void onPlayFailed() {
                    if (proximitySensor != null) {
                        proximitySensor.disable();
                    }
                }
            });
            // Set uri
            if (greetingInfo.contentUri != null) {
                greetingPlayer.setContentUri(greetingInfo.contentUri);
            }
        }

        // The controller is obtained with the application context and outlives this activity, so
        // the listener added here must be removed in onDestroy.
        msgController = MessagingController.getInstance(getApplicationContext());
        msgController.addListener(mMsgListener);

        setupProximitySensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All view wiring runs on each resume, so button listeners and the player URI are assigned
        // again whenever the activity returns to the front.
        setupSetGreetingActiveButton();

        setupActionButtons();
        setupGreetingPlayer();
        setupActionBar();
        if (!isDefaultGreeting) {
            Log.d(TAG, "onResume(): restoring player resource in activity");
            if(greetingPlayer != null){
                // Restores the player state kept by preservedRelease in onPause.
                greetingPlayer.restore();
            }
            // register this activity with the audio controller
            AudioController audioController = AudioController.getInstance(this);
            // Registration here is paired with unregisterActivity in onPause, but only non-default
            // greetings register.
            audioController.registerActivity(this);
            // we use preferences to make sure that headset status is set
            boolean isBTHeadsetConnected = Preferences.getPreferences(this).getBTHeadsetConnected();
            audioController.setBluetoothHeadsetConnected(isBTHeadsetConnected);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save player state in a manner that it's not destroyed by releasing the audio focus to controller
        if(greetingPlayer != null){
            Log.d(TAG , "onPause(): releasing player resource in activity");
            greetingPlayer.preservedRelease();
       }

        // Runs for the default greeting too, even though that greeting never registered in
        // onResume.
        AudioController.getInstance(this).unregisterActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (proximitySensor != null) {
            // Sensor listening follows visibility, registered here and removed in onStop, while
            // enable and disable follow playback.
            proximitySensor.registerListener();
        }
        Log.d("VVM_Analytics", "GreetingViewActivity.java:onStart start session");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (proximitySensor != null) {
            proximitySensor.unregisterListener();
        }
        Log.d("VVM_Analytics", "GreetingViewActivity.java:onStop end session");
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Removing the listener stops the shared controller from calling into this activity; clean
        // then dismisses any progress dialog and cancels a pending timeout so no delayed message
        // arrives after destruction.
        if (msgController != null) {
            msgController.removeListener(mMsgListener);
        }
        mHandler.clean();
    }


    // result from rename activity received
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one handled here from the rename screen; the returned new label is
        // looked up again so the ID and content URI match the renamed row.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
                    greetingInfo = getGreetingInfo(data.getStringExtra("com.valsaro.vvm.intent.extra.GREETING_LABEL"));
                    setTitle(greetingInfo.label);
                    if (greetingInfo != null) {
                        greetingTitleView.setText(greetingInfo.label);
                    }
        }

    }

    /**
     * Ensure action bar is setup properly.
     */
    private void setupActionBar() {
        Log.d(TAG, "setUpActionBar");
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.clearActionButtons();
        actionBarHelper.setupDefaultActionBar();
    }


    private void setupGreetingPlayer() {
        Log.d(TAG, "setUpGreetingPlayer");
        if (playerPanel != null) {
            // The default greeting has nothing to play, so the panel and its separator are hidden;
            // otherwise the URI is refreshed on the existing player.
            if (isDefaultGreeting) {
                playerPanel.setVisibility(View.GONE);
                View playerSeparator = findViewById(R.id.player_separator);
                if (playerSeparator != null) {
                    playerSeparator.setVisibility(View.GONE);
                }
            } else if (greetingInfo != null) {
                greetingPlayer.setContentUri(greetingInfo.contentUri);
            }
        }
    }

    private void setupActionButtons() {
        Log.d(TAG, "setupActionButtons");
        if (buttonsPanel != null) {
            renameGreetingButton = (ViewGroup) buttonsPanel.findViewById(R.id.renameButton);
            deleteGreetingButton = (ViewGroup) buttonsPanel.findViewById(R.id.deleteButton);

            // The default greeting cannot be renamed or deleted, so both buttons are disabled and
            // receive no click listeners.
            if (isDefaultGreeting) {
                if (renameGreetingButton != null) {
                    renameGreetingButton.setEnabled(false);
                }
                if (deleteGreetingButton != null) {
                    deleteGreetingButton.setEnabled(false);
                }
            } else {
                if (renameGreetingButton != null) {
                    renameGreetingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            renameGreeting();
                        }
                    });

                }

                if (deleteGreetingButton != null) {
                    deleteGreetingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            doDeleteGreeting();
                        }
                    });
                }
            }

        }

    }


    private void setupSetGreetingActiveButton() {
        Log.d(TAG, "setupSetGreetingActiveButton");
        setGreetingActiveButton = findViewById(R.id.set_active);
        // An already active greeting leaves the button disabled; otherwise a click runs
        // markGreetingActive.
        if (greetingInfo.isActive && setGreetingActiveButton != null) {
            setGreetingActiveButton.setEnabled(false);
        } else {
            setGreetingActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markGreetingActive();
                }
            });
        }
    }


    private void doDeleteGreeting() {
        if (greetingInfo != null) {
            // Playback is paused before any dialog appears so audio does not continue behind it.
            if (greetingPlayer != null && greetingPlayer.isPlaying()) {
                greetingPlayer.pause();
            }
            // With VVM disabled, the factory's explanation dialog takes the place of the
            // confirmation; a null dialog is only logged and nothing else happens.
            if (!Preferences.getPreferences(this).isVVMEnabled()) {
                    final Dialog originalDialog = VVMDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_delete_greeting));
                    if (originalDialog != null) {
                        originalDialog.show();
                    } else {
                                Log.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
                    }
            } else {
                    showDeleteConfirmationDialog();
            }
        }
    }

    private void showDeleteConfirmationDialog() {

        final String msg = getString(R.string.deleteGreetingDialog_text, greetingInfo.label);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.deleteGreetingDialog_title);
        ((TextView) dialogView.findViewById(R.id.message)).setText(msg);

        dialogView.findViewById(R.id.cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialogView.findViewById(R.id.ok_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation is dismissed first because deleteGreeting immediately
                        // shows the progress dialog in its place.
                        dialog.dismiss();
                        if (greetingInfo != null) {
                            deleteGreeting(GREETING_URI, greetingInfo);
                        }
                    }
                });

        dialog.show();
    }

    /**
     * Delete the given greeting and show progress until the operation completes.
     */
    private void deleteGreeting(Uri uri, GreetingsActivity.GreetingInfo greeting) {

            Log.d(TAG, "delete: " + greeting.greetingId + " " + greeting.label);
            // The handler is armed before the provider call so mCurrentNetworkOpType already reads
            // delete when the completion is handled; a completion handled before this point would
            // fail the type check and be ignored.
            mHandler.deleteGreetingOperationStarted(greeting.label);
            // Deletes the row whose MSG_ID equals this greeting's ID; the returned count is not
            // used, because success or failure arrives later through NetworkOperationListener.
            getContentResolver().delete(uri, "MSG_ID = ?", new String[]{greeting.greetingId});

    }

    private void renameGreeting() {
        Log.d(TAG, "renameGreeting");
        if (greetingPlayer != null && greetingPlayer.isPlaying()) {
            // Rename stops playback with softStop, while delete and activate only pause it.
            greetingPlayer.softStop();
        }
        if (!Preferences.getPreferences(this).isVVMEnabled()) {
                final Dialog originalDialog = VVMDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_rename_greeting));
                if (originalDialog != null) {
                    originalDialog.show();
                } else {
                            Log.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
                }
        } else {
                // Opens the rename screen with the ID and current label; its result comes back
                // through onActivityResult.
                RenameGreetingActivity.actionRenameGreeting(this, greetingInfo.greetingId, greetingInfo.label);
        }

    }


    /**
     * Mark the current greeting as the active one.
     */
    private void markGreetingActive() {
        Log.d(TAG, "mark greeting active " + greetingInfo.label);
        if (greetingPlayer != null && greetingPlayer.isPlaying()) {
            greetingPlayer.pause();
        }
        if (!Preferences.getPreferences(this).isVVMEnabled()) {
            final Dialog originalDialog = VVMDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_change_active_greeting));
            if (originalDialog != null) {
                originalDialog.show();
            } else {
                Log.d("GreetingViewActivity markGreetingActive()", "Error - VVMDisabledDialogFactory.getDialog returned null");
            }
        } else if (isDefaultGreeting) {
            setDefaultGreetingActive();
        } else {
            setCustomGreetingActive();
        }
    }

    private void setCustomGreetingActive() {
        if (greetingInfo != null) {
            mHandler.toggleActiveGreetingOperationStarted();
            Uri uri = Uri.withAppendedPath(
                    VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");

            ContentValues activeValues = new ContentValues();
            // Sets ACTIVE to 1 on the row with this greeting's MSG_ID; Short.decode turns the text
            // into the short value that is stored.
            activeValues.put("ACTIVE", Short.decode("1"));
            getContentResolver().update(uri, activeValues, "MSG_ID = ?", new String[]{greetingInfo.greetingId});
        }
    }

    private void setDefaultGreetingActive() {
        // Activating the default greeting clears ACTIVE on whichever row currently holds it, and
        // writes no row for the default itself.
        mHandler.toggleActiveGreetingOperationStarted();
        Uri uri = Uri.withAppendedPath(
                VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");
        // we need to find the current active greeting and disable it
        ContentValues activeValues = new ContentValues();
        activeValues.put("ACTIVE", Short.decode("0"));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String activeGreetingID = "";
        if (cursor != null) {
            boolean active = false;
            // Scans rows in order and stops at the first whose ACTIVE is 1; for example, with rows
            // A (0), B (1) and C (1), only B's MSG_ID is kept.
            while (cursor.moveToNext()) {
                int activeColumnColumnIndex = cursor.getColumnIndex("ACTIVE");
                active = (cursor.getShort(activeColumnColumnIndex) == 1);
                if (active) {
                    int uidColumnColumnIndex = cursor.getColumnIndex("MSG_ID");
                    activeGreetingID = cursor.getString(uidColumnColumnIndex);
                    break;
                }
            }
            cursor.close();
        }
        // The update runs even when no active row was found, with the ID left at its initial
        // value.
        getContentResolver().update(uri, activeValues, "MSG_ID = ?", new String[]{activeGreetingID});
    }


    private GreetingsActivity.GreetingInfo getGreetingInfo(String label) {
        GreetingsActivity.GreetingInfo result = new GreetingsActivity.GreetingInfo();
        // An empty or null label returns a blank info object rather than null, so callers can read
        // its fields without a null check.
        if (TextUtils.isEmpty(label)) {
            return result;
        }

        // The default greeting has no provider row to read, so only its label and the active flag
        // from the intent are set, and the ID and content URI stay unset.
        if (label.equalsIgnoreCase(getString(R.string.greetings_label))) {
            result.label = label;
            result.isActive = getIntent().getBooleanExtra("com.valsaro.vvm.intent.extra.GREETING_ACTIVE", false);
        } else {
            Cursor cursor = getContentResolver().query(GREETING_URI, null,
                    "LABEL=?", new String[]{label}, null);
            if (cursor != null) {
                // Only the first matching row is read; if several rows share the label, the rest
                // are ignored.
                if (cursor.moveToNext()) {
                    int contentURIColumnColumnIndex = cursor.getColumnIndex("CONTENT_URI");
                    int activeColumnColumnIndex = cursor.getColumnIndex("ACTIVE");
                    int uidColumnColumnIndex = cursor.getColumnIndex("MSG_ID");
                    result.contentUri = cursor.getString(contentURIColumnColumnIndex);
                    result.greetingId = cursor.getString(uidColumnColumnIndex);
                    result.label = label;
                    // Only the stored value 1 counts as active; any other number reads as
                    // inactive.
                    result.isActive = (cursor.getShort(activeColumnColumnIndex) == 1);
                }
                cursor.close();
            }
        }
        return result;
    }

    private void releasePlayer() {
        if (greetingPlayer != null) {
            greetingPlayer.release();
            greetingPlayer = null;
        }
    }

    /**
     * Each callback only posts to mHandler, so the dialog and toast work runs on the handler's
     * thread whatever thread the controller reports on.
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


    /**
     * Tracks at most one pending operation in mCurrentNetworkOpType: 0 for none, 1 for delete, 2
     * for toggle active. Message what -1 is the timeout and carries the operation type in arg1;
     * what 1 and 2 are the delete and toggle completions, with arg1 set to 1 for success and 0 for
     * failure.
     */
    private class NetworkOperationHandler extends Handler {
        private ProgressDialog mProgressDialog;
        private final String TAG = NetworkOperationHandler.class.getSimpleName();
        private int mCurrentNetworkOpType = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    int type = msg.arg1;
                    onNetworkOperationTimeout(type);
                    break;
                }
                case 1: {
                    onDeleteGreetingOperationCompleted(msg.arg1 != 0);
                    break;
                }
                case 2: {
                    onToggleActiveGreetingOperationCompleted(msg.arg1 != 0);
                    break;
                }
                default:
                    Log.w(TAG, "Unknown message received: " + msg.what);
            }
        }

        public void deleteGreetingOperationStarted(String greetingLabel) {
            Log.d(TAG, "deleteGreetingOperationStarted");
            // Starting an operation cancels any earlier timeout and replaces the tracked type, so
            // only the latest operation is watched; its timeout fires after 90000 ms.
            removeMessages(-1);
            Message msg = this.obtainMessage(-1);
            mCurrentNetworkOpType = 1;
            msg.arg1 = mCurrentNetworkOpType;
            sendMessageDelayed(msg, 90000L);
            StringBuilder sb = new StringBuilder(getString(R.string.delete_greeting));
            sb.append(" ").append(greetingLabel);
            showDialog(sb.toString());
        }

        public void deleteGreetingOperationCompleted(boolean successful) {
            // Completions are posted rather than handled at once, so the type check and the UI
            // work both happen in handleMessage.
            Message msg = this.obtainMessage(1);
            msg.arg1 = successful ? 1 : 0;
            sendMessage(msg);
        }

        public void toggleActiveGreetingOperationStarted() {
            Log.d(TAG, "toggleActiveGreetingOperationStarted");
            removeMessages(-1);
            Message msg = this.obtainMessage(-1);
            mCurrentNetworkOpType = 2;
            msg.arg1 = mCurrentNetworkOpType;
            sendMessageDelayed(msg, 90000L);
            showDialog(getString(R.string.change_greeting_status));
        }

        public void toggleActiveGreetingOperationCompleted(boolean successful) {
            Message msg = this.obtainMessage(2);
            msg.arg1 = successful ? 1 : 0;
            sendMessage(msg);
        }

        private void onDeleteGreetingOperationCompleted(boolean successful) {
            Log.d(TAG, "onDeleteGreetingOperationCompleted: " + successful);
            // Example: a delete is started (type 1) and success arrives five seconds later; the
            // 90-second timeout is removed, the type resets to 0, and onNetworkOperationSuccess
            // shows a toast and finishes. A delete result that arrives while a toggle is pending
            // is ignored.
            if (mCurrentNetworkOpType == 1) {
                removeMessages(-1);
                mCurrentNetworkOpType = 0;
                if (successful) {
                    onNetworkOperationSuccess(R.string.delete_greeting);
                } else {
                    onNetworkOperationFail(R.string.delete_greeting_failed);
                }
            }
        }

        private void onToggleActiveGreetingOperationCompleted(boolean successful) {
            Log.d(TAG, "onToggleActiveGreetingCompleted: " + successful);
            if (mCurrentNetworkOpType == 2) {
                removeMessages(-1);
                mCurrentNetworkOpType = 0;
                if (successful) {
                    onNetworkOperationSuccess(R.string.change_greeting_status);
                } else {
                    onNetworkOperationFail(R.string.change_greeting_status_failed);
                }
            }
            // The analytics event is logged on every call, including results that did not match
            // the pending operation and timeouts routed here as failures.
            Map<String, String> logParams = new HashMap<String, String>();
            logParams.put("action", "Activate");
            logParams.put("result", successful ? "Success" : "Fail");
            FlurryAgent.logEvent("Update greeting", logParams);
            Log.d("VVM_Analytics", "GreetingViewActivity.java: toggleActiveGreetingCompleted Update greeting " + logParams);
        }

        private void onNetworkOperationTimeout(int type) {
            Log.d(TAG, "onNetworkOperationTimeout");
            // A timeout for an operation that already finished or was replaced is ignored; a
            // matching timeout is treated as a failure of that operation.
            if (mCurrentNetworkOpType != type) {
                Log.d(TAG, "Ignoring. Network operation type received: " + type + " current: " + mCurrentNetworkOpType);
            } else {
                switch (type) {
                    case 1:
                        onDeleteGreetingOperationCompleted(false);
                        break;

                    case 2:
                        onToggleActiveGreetingOperationCompleted(false);
                        break;

                    default:
                        Log.d(TAG, "DATA_CONNECT_TIMEOUT_MSG received with unknown type=" + type);
                        break;
                }
                // Resetting here also covers the default branch, where no completion handler ran.
                mCurrentNetworkOpType = 0;
            }
        }

        private void onNetworkOperationSuccess(int actionTypeId) {
            // Nothing happens without a progress dialog, so a result handled after clean or after
            // an earlier result shows no toast; on success the activity finishes.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(actionTypeId) + " " + getString(R.string.complete), Toast.LENGTH_LONG).show();
                mProgressDialog = null;
                finish();
            }
        }

        private void onNetworkOperationFail(int actionTypeId) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                // Failure only shows the given message and leaves the activity open.
                Toast.makeText(getApplicationContext(), getString(actionTypeId), Toast.LENGTH_LONG).show();
                mProgressDialog = null;
            }
        }

        private void showDialog(CharSequence message) {
            StringBuilder sb = new StringBuilder(message);
            // Appends an ellipsis character to the message; any earlier dialog is dismissed first,
            // so this handler never shows two at once.
            sb.append("\u2026");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Indeterminate and not cancelable, so it stays up until success, failure or the
            // timeout dismisses it.
            mProgressDialog = ProgressDialog.show(GreetingViewActivity.this, "", sb.toString(), true, false, null);
        }

        /**
         * Called from onDestroy so that neither the dialog nor the delayed timeout outlives the
         * activity.
         */
        private void clean() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mCurrentNetworkOpType = 0;
            removeMessages(-1);
        }
    }

    /**
     * Setup proximity sensor for playback
     */
    private void setupProximitySensor() {
        // Don't handle proximity sensor for the default greeting type
        if ((greetingInfo.label != null) && greetingInfo.label.equalsIgnoreCase(getString(R.string.greetings_label))) {
            return;
        }
        // The callback covers the screen only when the sensor triggers during playback; moving
        // away always hides the dialog, which does nothing when none is shown.
        proximitySensor = new ProximitySensor(this, new ProximitySensor.Callback() {
            @Override
            public void sensorActivated() {
                if (greetingPlayer != null && greetingPlayer.isPlaying()) {
                    // If playing, switch screen to locked mode.
                    showScreenLockDialog();
                }
            }

            @Override
            public void sensorDeactivated() {
                hideScreenLockDialog();
            }
        });
    }

    /**
     * Hide screen lock dialog.
     */
    private void hideScreenLockDialog() {
        if (screenLockDialog != null && screenLockDialog.isShowing()) {
            Log.d(TAG, "Dismiss block dialog");
            screenLockDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next activation creates a fresh
        // one.
        screenLockDialog = null;
    }

    /**
     * Show screen lock dialog.
     */
    private void showScreenLockDialog() {
        Log.d(TAG, "Create dialog to block keys");
        // A second activation while a dialog exists is skipped, keeping at most one blocking
        // dialog.
        if(screenLockDialog != null){
            Log.e(TAG, "mPlaybackInProximityDialog not null, skipping!");
        } else {
            // An empty dialog that cannot be cancelled covers the activity and blocks input to it,
            // including the back key, until hideScreenLockDialog dismisses it.
            screenLockDialog = new AlertDialog.Builder(this).setCancelable(false).create();
            screenLockDialog.setOwnerActivity(this);
            screenLockDialog.show();
            Log.d(TAG, "Dialog shown");
        }
    }

    /*
     * Method to verify if the current greeting is the default greeting type. The default greeting is
     * recognized by its label matching the greetings_label string; a null label is not the default.
    */
    private void checkIfDefaultGreeting()
    {
        if (greetingInfo.label != null) {
            isDefaultGreeting = greetingInfo.label.equalsIgnoreCase(getString(R.string.greetings_label));
        } else {
            isDefaultGreeting = false;
        }
    }
}
