/*
 * Shows a dialog for recording a voicemail greeting, playing it back, naming it and passing it to
 * the hosting GreetingsActivity for upload. When the greetings provider already holds eight or
 * more entries, it shows a limit message dialog instead. onCreate reads a persisted recorded flag
 * and builds the proximity sensor. onCreateDialog builds the recorder view and wires AudioRecorder
 * and VoicemailsPlayer callbacks that switch buttons, a screen wake lock and the sensor. The
 * recorded flag and the label are kept in the activity's private SharedPreferences, so onResume
 * can reload a temp recording after the fragment is recreated. Lifecycle callbacks register and
 * release the sensor, player, wake lock and audio listener.
 */
package com.valsaro.vvm.application.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.audio.AudioManagerCompatibilityHelper;
import com.valsaro.vvm.application.proximity.ProximitySensor;

import java.io.File;

public class RecorderDialogFragment extends DialogFragment {
    protected static final String TAG = null;
    /**
     * getDefaultLabel returns null once the provider reports this many greetings or more.
     * createView then returns null, and onCreateDialog shows the limit message instead of the
     * recorder.
     */
    private final int MAX_GREETINGS_LIMIT = 8;
    /**
     * Non-null only while a proximity-triggered blocking dialog exists; showScreenLockDialog
     * relies on this to avoid stacking a second one.
     */
    private Dialog mScreenLockDialog;
    private ProximitySensor mProximitySensor;
    private Button mOkButton;
    private VoicemailsPlayer mGreetingPlayer;
    private AudioRecorder mAudioRecorder;
    /**
     * In-memory copy of whether the temp file holds an unsaved greeting. It is seeded from
     * preferences in onCreate and set by onRecord. It is cleared on a too-short recording, on save
     * and on cancel, and written back in onStop.
     */
    private boolean mGreetingRecorded;
    private TextView mCurrentPlayTime;
    private TextView mTotalPlayTime;
    private EditText mLabel;
    /**
     * Created in onCreateDialog, acquired when recording starts and released when recording stops,
     * on pause and on destroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Preference key for the recorded flag, stored as the int values 1 or 0 below rather than as a
     * boolean.
     */
    private final String GREETING_RECORDED_STATUS = "isGreetingRecorded";
    private final int GREETING_RECORDED = 1;
    private final int NO_GREETING_RECORDED = 0;
    /**
     * Preference key for the label text, saved together with the flag so a restored recording gets
     * its name back.
     */
    private final String GREETING_RECORDED_NAME = "greeting_name";
    /**
     * Greetings table of the app's content provider, queried by its LABEL column for the count
     * limit, default numbering and name uniqueness.
     */
    private static Uri GREETING_URI = Uri.withAppendedPath(
            VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");
    /**
     * Held in a field so onDestroy can unregister the same instance that onCreateDialog added.
     */
    private AudioController.AudioFocusChangeListener mAudioFocusChangeListener;
    /**
     * Last validation toast; it is canceled before a new one is shown, so repeated taps replace
     * the message instead of queueing toasts.
     */
    Toast incorrectNameMessage;

    /**
     * Plain factory that sets no arguments; all state comes from preferences and the provider.
     */
    public static RecorderDialogFragment getInstance() {
        return new RecorderDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the view is built, so createView can enable the play and speaker buttons for
        // a recording left from an earlier session.
        mGreetingRecorded = isGreetingRecorded();
        // The sensor is only constructed here. Its listener is registered in onStart, and it is
        // enabled only while the player reports playback.
        initProximitySensor();
    }

    private void initProximitySensor() {
        mProximitySensor = new ProximitySensor(getActivity(),
                new ProximitySensor.Callback() {
                    @Override
                    public void sensorActivated() {
                        // Blocks the screen only while the greeting is actually playing; a reading
                        // at any other time leaves the screen alone.
                        if (null != mGreetingPlayer
                                && mGreetingPlayer.isPlaying()) {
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
     * Dismisses the dialog only if it is showing, but always clears the field, so the next
     * activation creates a fresh one.
     */
    private void hideScreenLockDialog() {
        if (mScreenLockDialog != null && mScreenLockDialog.isShowing()) {
            VVMLog.d(TAG, "Dismiss block dialog");
            mScreenLockDialog.dismiss();
        }
        mScreenLockDialog = null;
    }

    /**
     * Covers the screen with an empty, non-cancelable AlertDialog, which absorbs touches and the
     * back key while the device is near the ear. A second call while one exists is logged and
     * ignored.
     */
    private void showScreenLockDialog() {
        VVMLog.d(TAG, "Create dialog to block keys");
        if (mScreenLockDialog != null) {
            VVMLog.e(TAG, "mPlaybackInProximityDialog not null, skipping!");
        } else {
            mScreenLockDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false).create();
            mScreenLockDialog.setOwnerActivity(getActivity());
            mScreenLockDialog.show();
            VVMLog.d(TAG, "Dialog shown");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VVMLog.d(TAG, "onCreateDialog");
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // createView returns null when the greeting limit is reached, and that result chooses
        // between the recorder dialog and the limit message dialog.
        View dialogView = createView(inflater);
        final AlertDialog dialog;
        if (dialogView != null) {
            dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                    .create();

            mOkButton = (Button) dialogView.findViewById(R.id.ok_button);
            // Save starts enabled only if preferences already mark a recording; the recorder's
            // onStop callback enables it later for a new recording that is long enough.
            mOkButton.setEnabled(isGreetingRecorded());
            final AlertDialog currentDialog = dialog;
            mOkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Checks run in order: first a blank label after trimming; then the reserved
                    // greetings label or a name already in the provider, both compared as typed;
                    // only then the save path.
                    if (TextUtils.isEmpty(mLabel.getText().toString().trim())) {
                        // Label name is empty
                        if (null != incorrectNameMessage) {
                            incorrectNameMessage.cancel();
                        }
                        incorrectNameMessage = Toast
                                .makeText(
                                        getActivity().getApplicationContext(),
                                        getString(
                                                R.string.empty_greeting_name_error_message,
                                                mLabel.getText().toString()),
                                        Toast.LENGTH_LONG);
                        incorrectNameMessage.setGravity(Gravity.CENTER, 0, 0);
                        // The toast's view can be null, so centering the message text is applied
                        // only when the view and its message TextView exist.
                        TextView textView = incorrectNameMessage.getView() == null ? null : (TextView) incorrectNameMessage
                                .getView().findViewById(
                                        android.R.id.message);
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                        }
                        incorrectNameMessage.show();
                        // Moves the cursor to the end of the name and asks for the keyboard, so
                        // the user can correct the name at once.
                        mLabel.setSelection(mLabel.getText().length());

                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mLabel,
                                InputMethodManager.SHOW_IMPLICIT);
                    } else if (mLabel
                            .getText()
                            .toString()
                            .equals(getString(R.string.greetings_label))
                            || !isGreetingNameAvailable(mLabel.getText()
                                    .toString())) {
                        // Invalid greeting name
                        if (null != incorrectNameMessage) {
                            incorrectNameMessage.cancel();
                        }
                        incorrectNameMessage = Toast
                                .makeText(
                                        getActivity().getApplicationContext(),
                                        getString(
                                                R.string.incorrect_greeting_name,
                                                mLabel.getText().toString()),
                                        Toast.LENGTH_LONG);
                        incorrectNameMessage.setGravity(Gravity.CENTER, 0, 0);
                        TextView textView = incorrectNameMessage.getView() == null ? null : (TextView) incorrectNameMessage
                                .getView().findViewById(
                                        android.R.id.message);
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                        }
                        incorrectNameMessage.show();
                        mLabel.setSelection(mLabel.getText().length());

                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mLabel,
                                InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        // The dialog is dismissed before the upload starts, and the trimmed label
                        // goes to GreetingsActivity, so the host must be that activity. The
                        // cleared flag reaches preferences when onStop runs.
                        currentDialog.dismiss();
                        VVMLog.d("VVM",
                                "Save pressed, upload greeting");
                        GreetingsActivity.GreetingInfo info = new GreetingsActivity.GreetingInfo();
                        info.label = mLabel.getText().toString().trim();
                        ((GreetingsActivity) getActivity()).startUpload(info);
                        mGreetingRecorded = false;
                    }
                }
            });
            Button mCancelButton = (Button) dialogView
                    .findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    VVMLog.d("VVM", "Cancelled");
                    currentDialog.dismiss();
                    // Deletes the temp recording only when the flag says one exists. Clearing the
                    // flag makes the following onStop persist the not-recorded state.
                    if (mGreetingRecorded) {
                        File recording = new File(
                                AudioRecorder.getTempAudioFileName(getActivity()));
                        if (recording.exists()) {
                            recording.delete();
                        }
                        mGreetingRecorded = false;
                    }
                }
            });

            final AudioController audioController = AudioController
                    .getInstance(getActivity());
            mAudioFocusChangeListener = new AudioController.AudioFocusChangeListener() {
                @Override
                public void onAudioFocusChanged(boolean isAudioFocusLost) {
                }

                @Override
                public void onAudioModeChanged(int state) {
                    // For mode value 4, the volume keys follow the Bluetooth SCO stream the helper
                    // reports. Normal or current mode restores the default stream, and every other
                    // mode sends volume keys to the voice-call stream.
                    if (state == 4) {
                        // Route the dialog's volume keys to the Bluetooth SCO stream
                        AudioManagerCompatibilityHelper audioHelper = AudioManagerCompatibilityHelper
                                .getInstance(getActivity());
                        currentDialog.setVolumeControlStream(audioHelper
                                .getBluetoothScoAudioStream());
                    } else if (state == AudioManager.MODE_NORMAL
                            || state == AudioManager.MODE_CURRENT) {
                        currentDialog
                                .setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    } else {
                        currentDialog
                                .setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    }
                }
            };
            // Added here and removed in onDestroy with the same instance.
            audioController.addAudioFocusChangeListener(mAudioFocusChangeListener);

            PowerManager powerMgr = (PowerManager) getActivity()
                    .getSystemService(Context.POWER_SERVICE);
            // Screen-bright lock with ON_AFTER_RELEASE, so the screen stays lit while recording
            // and its timeout restarts when the lock is released.
            mWakeLock = powerMgr.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE, "");
            // Kept so clickOnAlertTitle can find the title view; in the limit branch it stays null
            // and no focus is moved.
            mDialogView = dialogView;
        } else {
            // Reuses the generic dialog layout as a one-button message: the cancel button and its
            // divider are hidden, and OK only dismisses.
            View errorDialogView = inflater.inflate(R.layout.dialog_view,
                    null);
            dialog = new AlertDialog.Builder(getActivity())
                    .setView(errorDialogView).create();
            ((TextView) errorDialogView.findViewById(R.id.title))
                    .setText(R.string.record_greeting_title);
            ((TextView) errorDialogView.findViewById(R.id.message))
                    .setText(R.string.maximum_greetings_message);
            errorDialogView.findViewById(R.id.cancel_button)
                    .setVisibility(View.GONE);
            errorDialogView.findViewById(R.id.button_divider).setVisibility(
                    View.GONE);
            mOkButton = (Button) errorDialogView.findViewById(R.id.ok_button);
            final AlertDialog currentDialog = dialog;
            mOkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    currentDialog.dismiss();
                }
            });
        }
        return dialog;

    }

    /**
     * Returns null at or above the limit. Otherwise it returns the prefix, a space and one more
     * than the largest number found in labels of that form. For example, labels "<prefix> 1",
     * "<prefix> 3" and "Custom" give "<prefix> 4".
     */
    private String getDefaultLabel() {
        String label = null;
        String labelPrefix = getActivity().getResources().getString(
                R.string.greetings_default_label);
        Cursor greetingCursor = getActivity().getContentResolver().query(
                GREETING_URI, new String[] { "LABEL" }, null, null, null);

        if (greetingCursor != null
                && greetingCursor.getCount() >= MAX_GREETINGS_LIMIT) {
            greetingCursor.close();
        } else {
            // A null cursor skips the loop and the limit check, so the result is "<prefix> 1".
            int maxGreetingNumber = 0;
            int greetingNumber;
            while (greetingCursor != null && greetingCursor.moveToNext()) {
                String currentGreeting = greetingCursor.getString(0);
                // The whole label must match, so "<prefix> 2 copy" is ignored. The number is
                // parsed from the text after the last space.
                if (currentGreeting.matches(labelPrefix + " \\d+")) {
                    greetingNumber = Integer.parseInt(currentGreeting
                            .substring(currentGreeting.lastIndexOf(" ") + 1));
                    if (greetingNumber > maxGreetingNumber) {
                        maxGreetingNumber = greetingNumber;
                    }
                }
            }
            label = labelPrefix + " " + (maxGreetingNumber + 1);
            if (greetingCursor != null) {
                greetingCursor.close();
            }
        }

        return label;
    }

    private View createView(LayoutInflater inflater) {
        View recorderPanel = inflater.inflate(R.layout.record_greeting_dialog,
                null);
        final View playerPanel = recorderPanel
                .findViewById(R.id.recorder_player_panel);
        final ImageButton playPauseButton = (ImageButton) recorderPanel
                .findViewById(R.id.playPauseButton);
        final ToggleButton speakerButton = (ToggleButton) recorderPanel
                .findViewById(R.id.speakerButton);
        final SeekBar progressBar = (SeekBar) recorderPanel
                .findViewById(R.id.progress);
        final View recordButton = recorderPanel.findViewById(R.id.recordButton);
        mLabel = (EditText) recorderPanel.findViewById(R.id.greeting_name);
        mCurrentPlayTime = (TextView) recorderPanel
                .findViewById(R.id.currenttime);
        mTotalPlayTime = (TextView) recorderPanel.findViewById(R.id.totaltime);
        // The default label is looked up before the player or recorder is created, so at the limit
        // nothing beyond the inflated views is set up and null is returned.
        String defaultLabel = getDefaultLabel();
        if (defaultLabel == null) {
            VVMLog.e(TAG, "Too many greetings");
            return null;
        }
        mLabel.setText(defaultLabel);
        // Player callbacks enable the proximity sensor only when playback starts; stop, pause,
        // completion and failure all disable it again.
        mGreetingPlayer = new VoicemailsPlayer(getActivity(), null, playerPanel);
        mGreetingPlayer
                .setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener() {
                    @Override
                    public void onPlayStart() {
                        if (mProximitySensor != null) {
                            mProximitySensor.enable();
                        }
                    }

                    @Override
                    public void onPlayStop() {
                        if (mProximitySensor != null) {
                            mProximitySensor.disable();
                        }
                    }

                    @Override
                    public void onPlayPause() {
                        if (mProximitySensor != null) {
                            mProximitySensor.disable();
                        }
                    }

                    @Override
                    public void onPlayCompleted() {
                        if (mProximitySensor != null) {
                            mProximitySensor.disable();
                        }
                    }

                    @Override
                    public void onPlayFailed() {
                        if (mProximitySensor != null) {
                            mProximitySensor.disable();
                        }
                    }
                });

        final VoicemailsHandler handler = mGreetingPlayer.getHandler();
        // The recorder receives the player, its handler and the same panel and play button, so
        // recording and playback share these controls.
        mAudioRecorder = new AudioRecorder(getActivity(), playerPanel,
                playPauseButton, recordButton, handler, mGreetingPlayer);
        mAudioRecorder.setAudioStopListener(new AudioRecorder.AudioRecorderListener() {

            @Override
            public void onStop() {
                // A recording that is long enough enables save, play and speaker. A too-short one
                // is handled as no recording: the flag is cleared and persisted, save is disabled,
                // times and progress are reset, and a toast asks for a longer greeting.
                if (mAudioRecorder != null
                        && mAudioRecorder.isGreetingLongEnough()) {
                    if (null != mOkButton) {
                        mOkButton.setEnabled(true);
                    }
                    playPauseButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                    ((TextView) recordButton.findViewById(R.id.recordText))
                            .setText(R.string.record_a_greeting);
                    recordButton
                            .findViewById(R.id.recordIcon)
                            .setBackgroundResource(
                                    R.drawable.recorder_start_recording_icon_selector);
                } else {
                    mGreetingRecorded = false;
                    saveGreetingRecordedState(mGreetingRecorded);
                    if (null != mOkButton) {
                        mOkButton.setEnabled(false);
                    }
                    ((TextView) recordButton.findViewById(R.id.recordText))
                            .setText(R.string.record_a_greeting);
                    recordButton
                            .findViewById(R.id.recordIcon)
                            .setBackgroundResource(
                                    R.drawable.recorder_start_recording_icon_selector);
                    mCurrentPlayTime.setText(R.string.default_time);
                    mTotalPlayTime.setText(R.string.default_time);
                    playPauseButton.setEnabled(false);
                    speakerButton.setEnabled(false);
                    progressBar.setProgress(0);
                    progressBar.setEnabled(false);
                    makeGreetingLonger();
                }
                // Released on either outcome, because the lock is only meant to last while
                // recording.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                    VVMLog.d(TAG, "onStop releasing wakelock");
                }
            }

            @Override
            public void onRecord() {
                VVMLog.d(TAG, "onRecord");
                playPauseButton.setEnabled(false);
                speakerButton.setEnabled(false);
                progressBar.setEnabled(true);
                mGreetingRecorded = true;
                ((TextView) recordButton.findViewById(R.id.recordText))
                        .setText(R.string.account_setup_stop_greetings_message);
                recordButton.findViewById(R.id.recordIcon)
                        .setBackgroundResource(
                                R.drawable.recorder_stop_recording_icon_selector);
                if (null != mWakeLock && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                    VVMLog.d(TAG, "onRecord getting wakelock");
                }
                saveGreetingRecordedState(mGreetingRecorded);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAudioRecorder != null) {
                    mAudioRecorder.recordOrStop();
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGreetingPlayer.playOrPause();
            }
        });
        speakerButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        mGreetingPlayer.toggleSpeakerPhone();
                    }
                });

        // Initial enable state follows the flag read in onCreate, and the toast tells the user
        // that an earlier recording is waiting to be saved.
        playPauseButton.setEnabled(mGreetingRecorded);
        speakerButton.setEnabled(mGreetingRecorded);
        if (isGreetingRecorded()) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    getString(R.string.greetings_recorded_not_saved),
                    Toast.LENGTH_SHORT).show();
        }

        return recorderPanel;
    }

    /**
     * Set only in the recorder branch of onCreateDialog.
     */
    private View mDialogView = null;

    @Override
    public void onResume() {
        super.onResume();
        if (mGreetingPlayer != null) {
            VVMLog.d(TAG, "restoring media player resource");
            // mAudioRecorder is created together with mGreetingPlayer in createView, so it is
            // non-null here.
            mGreetingPlayer.restore();
            File file = new File(mAudioRecorder.getRecordingPath());
            // Reloads the temp file only if it exists, preferences mark it recorded and the player
            // has no source yet. It then sets duration -1, points the player at the file and
            // restores the saved label.
            if (file.exists() && isGreetingRecorded()
                    && !mGreetingPlayer.isInitialized()) {
                mGreetingPlayer.setDuration(-1);
                mGreetingPlayer.setContentUri("file://"
                        + mAudioRecorder.getRecordingPath());
                mLabel.setText(getGreetingRecordedName());
            }
        }

        // Runs on every resume, so the title focus is reapplied each time the dialog returns.
        clickOnAlertTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGreetingPlayer != null) {
            VVMLog.d(TAG, "releasing media player resource");
            // Frees the player while keeping what restore needs in onResume; releasing the wake
            // lock here keeps a paused dialog from holding the screen on.
            mGreetingPlayer.preservedRelease();
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mProximitySensor != null) {
            mProximitySensor.registerListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persists the flag and the current label before stopping any active recording, so a
        // recording in progress is saved as recorded.
        saveGreetingRecordedState(mGreetingRecorded);
        if (mProximitySensor != null) {
            mProximitySensor.unregisterListener();
        }
        if (null != mAudioRecorder && mAudioRecorder.isRecording())
            mAudioRecorder.stop();
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreateDialog, then releases and nulls the player and
        // frees a still-held wake lock.
        AudioController audioController = AudioController
                .getInstance(getActivity());
        audioController.removeAudioFocusChangeListener(mAudioFocusChangeListener);
        super.onDestroy();
        if (mGreetingPlayer != null) {
            mGreetingPlayer.release();
            mGreetingPlayer = null;
        }
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Reads the activity's private preferences (mode 0); a missing key counts as not recorded.
     */
    private boolean isGreetingRecorded() {
        // return true if greeting is recorded
        return getActivity().getPreferences(0).getInt(GREETING_RECORDED_STATUS,
                NO_GREETING_RECORDED) == GREETING_RECORDED;
    }

    /**
     * Writes the flag and the current label together with commit, which writes synchronously. It
     * reads mLabel, which createView assigns, so the dialog must have been created first.
     */
    private void saveGreetingRecordedState(boolean isGreetingRecorded) {
        SharedPreferences prefs = getActivity().getPreferences(0);
        SharedPreferences.Editor PrefsEd = prefs.edit();
        PrefsEd.putInt(GREETING_RECORDED_STATUS,
                isGreetingRecorded ? GREETING_RECORDED : NO_GREETING_RECORDED);
        PrefsEd.putString(GREETING_RECORDED_NAME, mLabel.getText().toString());
        PrefsEd.commit();
    }

    private String getGreetingRecordedName() {
        SharedPreferences prefs = getActivity().getPreferences(0);
        // Falls back to a freshly computed default label, which is null at the greeting limit.
        return prefs.getString(GREETING_RECORDED_NAME, getDefaultLabel());
    }

    /**
     * Formats the message with a minimum of 1 as a long, and skips the toast when the fragment has
     * no activity or context.
     */
    private void makeGreetingLonger() {
        // Show toast with the message to make greeting longer
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            if (context != null) {
                long minGreetingDuration = 1L;
                String greeting = context.getResources().getString(
                        R.string.make_greeting_longer);
                Toast.makeText(context,
                        String.format(greeting, minGreetingDuration),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts provider rows whose LABEL equals the name exactly. Zero rows, or a null cursor, mean
     * the name is available.
     */
    private boolean isGreetingNameAvailable(String currentGreetingName) {
        Cursor greetingCursor = getActivity()
                .getContentResolver()
                .query(GREETING_URI, new String[] { "LABEL" }, "LABEL" + "=?",
                        new String[] { currentGreetingName }, null);
        boolean isGreetingNameAvailable = true;
        if (null != greetingCursor) {
            isGreetingNameAvailable = (greetingCursor.getCount() == 0 ? true
                    : false);
            greetingCursor.close();
        }
        return isGreetingNameAvailable;
    }
    /**
     * When accessibility is on, a single one-second timer fires onFinish. onFinish makes the title
     * focusable and requests focus, clearing focus first if the title already has it so the
     * request counts as a new focus change.
     */
    private void clickOnAlertTitle() {
        if (isScreenReaderActive()) {
            new CountDownTimer(1000, 1000) {
                @Override
                public void onFinish() {
                    // Set focus on title of the alert, so that TalkBack will speak  alert title immediately.
                    View rootView = mDialogView;
                    if (null != rootView) {
                        View view = rootView.findViewById(R.id.title);
                        if (null != view) {
                            if (view.isFocused())
                                view.clearFocus();
                            view.setFocusable(true);
                            view.setFocusableInTouchMode(true);
                            view.requestFocus();
                        }
                    }
                }

                public void onTick(long millisUntilFinished) {
                }
            }.start();
        }
    }

    /**
     * AccessibilityManager.isEnabled is true when any accessibility service is running, not only a
     * screen reader.
     */
    private boolean isScreenReaderActive() {
        AccessibilityManager am = (AccessibilityManager) getActivity()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isEnabled();
    }
}
