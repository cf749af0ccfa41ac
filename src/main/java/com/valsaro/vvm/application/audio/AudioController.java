/*
 * Keeps one controller per process that routes audio among speakerphone, Bluetooth SCO headset,
 * wired headset and earpiece while the app holds audio focus. A registered activity supplies the
 * context for the SCO and headset-plug broadcast receivers and for call-state listening. Those
 * events, Bluetooth connection callbacks and AudioManager focus changes relayed through a
 * main-looper handler all update shared flags, which updateAudioMode turns into an AudioManager
 * mode and one of the AUDIO_MODE constants. requestAudioFocus saves the ringer mode, the audio
 * mode and the outside speakerphone state, and abandonAudioFocus restores them. Listeners kept in
 * four copy-on-write lists are told of focus, mode, Bluetooth, wired headset and speakerphone
 * changes.
 */
package com.valsaro.vvm.application.audio;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.bluetooth.BluetoothHelper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only reachable through getInstance, because the constructor is private. Most methods synchronize
 * on the single instance, so receivers, the handler and callers all change the flags below under
 * one lock.
 */
public class AudioController {
    private static final String TAG = "AudioController";
    // Constants
    public static final int AUDIO_MODE_INVALID = -1;
    /**
     * updateAudioMode picks DEFAULT whenever focus is not held. INVALID (-1) is only the value
     * before the first update, and the volume-stream logic treats both the same way.
     */
    public static final int AUDIO_MODE_DEFAULT = 0;
    public static final int AUDIO_MODE_EARPIECE = 1;
    public static final int AUDIO_MODE_SPEAKER = 2;
    public static final int AUDIO_MODE_WIRED_HEADSET = 3;
    public static final int AUDIO_MODE_BLUETOOTH_HEADSET = 4;
    /**
     * Message codes handled by AudioControllerHandler. When the SCO timeout message arrives it is
     * only logged.
     */
    public static final int MSG_BT_SCO_CONNECTION_TIMEOUT = 1;
    public static final int MSG_AUDIO_MANAGER_FOCUS_CHANGED = 2;
    /**
     * Delay in milliseconds (10 seconds) between an SCO CONNECTING broadcast and the timeout
     * message. A CONNECTED broadcast or a repeated startBluetoothSco call cancels it.
     */
    public static final int BT_SCO_CONNECTION_TIMEOUT = 10000;
    /**
     * The stream used both for the focus request and as the activity's volume stream in the
     * speaker, wired and earpiece modes.
     */
    public static final int AUDIO_FOCUS_MAIN_STEAM_TYPE = AudioManager.STREAM_VOICE_CALL;
    /**
     * Used only to check notification policy access in isDoNotDisturbPermissionNeeded.
     */
    private NotificationManager notificationManager;
    // Downstream interfaces
    public interface AudioFocusChangeListener {
        /**
         * Called on each focus transition and again after every relayed AudioManager focus event,
         * so a listener can receive the same value twice in a row.
         */
        void onAudioFocusChanged(boolean hasFocus);
        /**
         * Receives one of the AUDIO_MODE constants, and only when updateAudioMode ends on a
         * different value than it started with.
         */
        void onAudioModeChanged(int newMode);
    }

    public interface BluetoothHeadsetStatusListener {
        /**
         * Sent after the audio mode has already been updated for the new connection state.
         */
        void onBluetoothHeadsetConnectionChanged(boolean isConnected);
        /**
         * Fires from the delayed runnable right after AudioManager.startBluetoothSco is called,
         * which is before any SCO CONNECTED broadcast.
         */
        void onBluetoothScoStarted();
    }

    public interface WiredHeadsetStatusChangeListener {
        /**
         * Receives the raw plug extra, including -1 or unknown values, and also repeats of the
         * current state.
         */
        void onHeadsetStateChanged(int state);
    }

    public interface SpeakerphoneStateChangeListener {
        /**
         * Sent only when the stored speakerphone flag actually flips.
         */
        void onSpeakerphoneStateChanged(boolean isOn);
    }

    /**
     * Copy-on-write lists let a listener add or remove listeners from inside a callback, because
     * each loop iterates over a snapshot.
     */
    private CopyOnWriteArrayList<AudioFocusChangeListener> mAudioFocusListeners =
            new CopyOnWriteArrayList<AudioFocusChangeListener>();
    private CopyOnWriteArrayList<BluetoothHeadsetStatusListener> mBtHeadsetStatusListeners =
            new CopyOnWriteArrayList<BluetoothHeadsetStatusListener>();
    private CopyOnWriteArrayList<WiredHeadsetStatusChangeListener> mWiredHeadsetStatusListeners =
            new CopyOnWriteArrayList<WiredHeadsetStatusChangeListener>();
    private CopyOnWriteArrayList<SpeakerphoneStateChangeListener> mSpeakerphoneStateListeners =
            new CopyOnWriteArrayList<SpeakerphoneStateChangeListener>();

    /**
     * Both are set once in init and are used by nearly every method afterwards.
     */
    private AudioManager mAudioManager = null;
    private AudioManagerCompatibilityHelper mAudioCompatibilityHelper = null;
    /**
     * The single activity whose context owns the receivers. A non-null value also allows the
     * permission dialog and lets the end of a call turn SCO keep-alive back on.
     */
    private Activity mRegisteredActivity = null;

    /**
     * For each of these, null means not currently registered, which is how registerReceivers
     * avoids registering twice.
     */
    private BluetoothHeadsetConnectionStateReceiver.BluetoothHeadsetConnectionStateChangeListener
            mBtHeadsetConnectionStateChangeListener = null;
    private BluetoothSCOAudioStateChangeReceiver mBtScoStateChangedReceiver = null;
    private WiredHeadsetStateChangeReceiver mWiredHeadsetStateChangeReceiver = null;
    private AudioManager.OnAudioFocusChangeListener mAudioManagerFocusChangeListener = null;
    /**
     * Created once in init, then switched between LISTEN_CALL_STATE and LISTEN_NONE as activities
     * register and unregister.
     */
    private PhoneStateListener mPhoneStateListener = null;

    // -2 means no value has been saved.
    private int mRingerModeSavedValue = -2;
    /**
     * Unlike the ringer value, which keeps its last saved mode, this one goes back to -2 in
     * abandonAudioFocus so the next focus gain captures the system mode again.
     */
    private int mAudioModeSavedValue = -2;

    /** Whether the singleton instance was initialized. */
    private boolean mInitialized = false;
    /**
     * Together with the flags below, this is the input to updateAudioMode.
     */
    private boolean mHasAudioFocus = false;
    private boolean mIsSpeakerphoneOn = false;
    private boolean mIsWiredHeadsetConnected = false;
    private boolean mIsBtHeadsetConnected = false;
    /**
     * Set as soon as an SCO start is requested, before the link exists. mIsBtScoEstablished
     * becomes true only when the receiver sees SCO_AUDIO_STATE_CONNECTED.
     */
    private boolean mIsBtScoStarted = false;
    private boolean mIsBtScoEstablished = false;
    /**
     * While true, abandoning focus leaves the SCO link up. It is true while an activity is
     * registered and no call is ringing or active.
     */
    private boolean mKeepBtScoConnectionAlive = false;
    private int mMode = AUDIO_MODE_INVALID;

    private AudioControllerHandler mHandler = null;
    /**
     * The most recent delayed SCO start, kept so that stopBluetoothSco can cancel it if the stop
     * comes within 500 ms.
     */
    private Runnable mPendingBtScoStart = null;

    /**
     * Holds the speakerphone state found in AudioManager before this class first changed it.
     * abandonAudioFocus writes it back.
     */
    private boolean mSpeakerphoneExternalValueWasSaved = false;
    private boolean mIsSpeakerphoneOnExternalValue = false;

    /**
     * When true, plugging in a wired headset turns the speakerphone off before the mode is chosen.
     */
    private boolean mSetSpeakerOffWhenWiredHeadsetIsPlugged = true;

    /**
     * Only flips the flag and does not touch AudioManager or the pending start. It is
     * unsynchronized, unlike the other state changes.
     */
    public void setmIsBtScoStarted(boolean mIsBtScoStarted) {
        this.mIsBtScoStarted = mIsBtScoStarted;
    }

    private AudioController() {
    }

    /**
     * Returns an instance of this class.
     *
     * @param context a context.
     * @return an instance of this class.
     */
    public static AudioController getInstance(Context context) {
        // The holder class creates the instance on first use. init runs once under the class lock
        // and is given the application context rather than the caller's context.
        AudioController instance = AudioControllerHolder.sInstance;

        if (!instance.mInitialized) {
            synchronized (AudioController.class) {
                if (!instance.mInitialized) {
                    instance.init(context.getApplicationContext());
                    // Set only after init returns, so the second check inside the lock cannot skip
                    // an init that has not finished.
                    instance.mInitialized = true;
                }
            }
        }

        return instance;
    }

    private void init(Context context) {
        VVMLog.d(TAG, "Build.MODEL: \"" + Build.MODEL + "\"; Build.DEVICE: \"" + Build.DEVICE + "\"");
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioCompatibilityHelper = AudioManagerCompatibilityHelper.getInstance(context);

        // Initialize the audio controller handler.
        Looper mainLooper = Looper.getMainLooper();
        // Handler on the main looper, so relayed focus changes and the delayed SCO start run on
        // the main thread whatever thread triggered them.
        mHandler = new AudioControllerHandler(mainLooper);

        mAudioManagerFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                VVMLog.d(TAG, "onAudioFocusChange (from AudioManager): " + focusChange);
                // The focus change code travels as arg1 and is handled in handleMessage.
                mHandler.obtainMessage(MSG_AUDIO_MANAGER_FOCUS_CHANGED, focusChange, 0)
                        .sendToTarget();
            }
        };

        // When a call rings or goes off-hook, keep-alive is cleared and focus abandoned.
        // abandonAudioFocus then stops SCO, because keep-alive is already false. When the call
        // goes idle, keep-alive comes back only if an activity is still registered, matching
        // registerActivity.
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                VVMLog.d(TAG, "onCallStateChanged: " + state);

                switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING: //intended flow of code
                    keepBluetoothScoConnectionAlive(false);
                    abandonAudioFocus();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mRegisteredActivity != null) {
                        keepBluetoothScoConnectionAlive(true);
                    }

                    break;
                default:
                    break;
                }
            }
        };

        // Register for Bluetooth headset state changes.
        BluetoothHelper bluetoothHelper = BluetoothHelper.getInstance();
        // Seeds the connection flag from BluetoothHelper. It is written directly, without
        // updateAudioMode or listener calls, unlike onBtHeadsetConnected.
        bluetoothHelper.listen(new BluetoothHelper.BluetoothHeadsetListener() {
            @Override
            public void onReady(boolean isConnected) {
                mIsBtHeadsetConnected = isConnected;
                VVMLog.d(TAG, "isBtHeadsetConnected: " + mIsBtHeadsetConnected);
            }
        });

        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Registers an activity used as the context for the broadcast receivers and for
     * setting the audio stream type (for setVolumeControlStream method).
     *
     * Note: only one activity can be register at a time, trying to register a new activity
     * without unregistering the previous one will result in a warning and the previous
     * activity will be automatically unregistered.
     *
     * @param activity a live instance of the activity.
     */
    public synchronized void registerActivity(Activity activity) {
        VVMLog.d(TAG, "registerActivity");
        // Registering the same activity twice is a no-op. A different activity first fully
        // unregisters the old one, including abandoning focus. Passing null only unregisters the
        // previous activity.
        if (mRegisteredActivity == activity) {
            VVMLog.d(TAG, "Activity is already registered.");
            return;
        }
        if (mRegisteredActivity != null) {
            VVMLog.w(TAG, "Trying to register a new activity " +
                    "before unregistering a previous registered activity!");
            VVMLog.i(TAG, "Previous registered activity will now be unregistered.");
            unregisterActivity(mRegisteredActivity);
        }
        if (activity != null) {
            mRegisteredActivity = activity;
            registerReceivers(activity);
            // Keep-alive is turned on only after the receivers exist, so SCO state broadcasts are
            // observed while the link stays up.
            keepBluetoothScoConnectionAlive(true);
        }
    }

    /**
     * Unregisters a previously registered activity.
     */
    public synchronized void unregisterActivity(Activity activity) {
        VVMLog.d(TAG, "unregisterActivity");
        if (activity != null) {
            if (mRegisteredActivity == activity) {
                // Order matters here. Receivers come off first, keep-alive is cleared so
                // abandonAudioFocus stops SCO, and the activity reference is cleared last, so the
                // final mode change can still reset its volume stream to the default.
                unregisterReceivers(activity);
                keepBluetoothScoConnectionAlive(false);
                abandonAudioFocus();
                mRegisteredActivity = null;
            } else {
                VVMLog.d(TAG, "Activity not registered.");
            }
        }
    }

    private synchronized void registerReceivers(Context context) {
        VVMLog.d(TAG, "registerReceivers");

        // Each receiver is registered on the given activity context and must be unregistered with
        // that same context. Android throws if unregisterReceiver is called with a receiver it
        // does not hold.
        if (mBtScoStateChangedReceiver == null) {
            mBtScoStateChangedReceiver = new BluetoothSCOAudioStateChangeReceiver();
            context.registerReceiver(mBtScoStateChangedReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }

        if (mWiredHeadsetStateChangeReceiver == null) {
            mWiredHeadsetStateChangeReceiver = new WiredHeadsetStateChangeReceiver();
            context.registerReceiver(mWiredHeadsetStateChangeReceiver,
                    new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        // Only CONNECTED and DISCONNECTED are acted on. Connecting and disconnecting states are
        // ignored.
        if (mBtHeadsetConnectionStateChangeListener == null) {
            mBtHeadsetConnectionStateChangeListener = new BluetoothHeadsetConnectionStateReceiver
                    .BluetoothHeadsetConnectionStateChangeListener() {
                @Override
                public void onConnectionStateChanged(int state) {
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        onBtHeadsetConnected();
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                        onBtHeadsetDisconnected();
                    }
                }
            };
            BluetoothHeadsetConnectionStateReceiver
                    .registerConnectionStateChangeListener(mBtHeadsetConnectionStateChangeListener);
        }
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state listening is tied to activity registration, so call handling in
        // mPhoneStateListener is inactive without a registered activity.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private synchronized void unregisterReceivers(Context context) {
        VVMLog.d(TAG, "unregisterReceivers");

        if (mBtScoStateChangedReceiver != null) {
            context.unregisterReceiver(mBtScoStateChangedReceiver);
            mBtScoStateChangedReceiver = null;
        }

        if (mWiredHeadsetStateChangeReceiver != null) {
            context.unregisterReceiver(mWiredHeadsetStateChangeReceiver);
            mWiredHeadsetStateChangeReceiver = null;
        }

        if (mBtHeadsetConnectionStateChangeListener != null) {
            BluetoothHeadsetConnectionStateReceiver
                    .unregisterConnectionStateChangeListener(mBtHeadsetConnectionStateChangeListener);
            mBtHeadsetConnectionStateChangeListener = null;
        }
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops the call-state callbacks for this listener.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private synchronized void updateVolumeControlStreamForRegisteredActivity() {
        if (mRegisteredActivity != null) {
            VVMLog.d(TAG, "updateVolumeControlStream");

            // Bluetooth mode uses the helper's SCO stream, no-focus modes use the system default,
            // and all other modes use the voice call stream.
            if (mMode == AUDIO_MODE_BLUETOOTH_HEADSET) {
                // Set bluetooth stream type
                mRegisteredActivity.setVolumeControlStream(
                        mAudioCompatibilityHelper.getBluetoothScoAudioStream());
            } else if (mMode == AUDIO_MODE_INVALID || mMode == AUDIO_MODE_DEFAULT) {
                // Set volume change sound to default stream type.
                mRegisteredActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            } else {
                // Use specific audio stream type (based on the current context).
                mRegisteredActivity.setVolumeControlStream(AUDIO_FOCUS_MAIN_STEAM_TYPE);
            }
        }
    }

    private synchronized void updateAudioMode() {
        VVMLog.d(TAG, "updateAudioMode");

        // The mode is saved first so that listeners and the volume stream are updated only when
        // the result differs.
        int currentMode = mMode;

        // Priority with focus is speakerphone, then Bluetooth, then wired headset, then earpiece.
        // Without focus the mode is DEFAULT and AudioManager's mode is left alone, because
        // abandonAudioFocus restores the saved mode itself.
        if (mHasAudioFocus) {
            VVMLog.d(TAG, "updateAudioMode has focus");
            if (mIsSpeakerphoneOn) {
                VVMLog.d(TAG, "Mode: AUDIO_MODE_SPEAKER");
                mMode = AUDIO_MODE_SPEAKER;
                mAudioManager.setMode(mAudioCompatibilityHelper.getSpeakerphoneMode());
                VVMLog.d(TAG, "isSpeakerphoneOn: " + mIsSpeakerphoneOn);
            } else if (isBluetoothHeadsetAvailable() && startBluetoothSco()) {
                VVMLog.d(TAG, "BT Headset is CONNECTED and available off call");
                VVMLog.d(TAG, "Mode: AUDIO_MODE_BLUETOOTH_HEADSET");
                mMode = AUDIO_MODE_BLUETOOTH_HEADSET;
                mAudioManager.setMode(mAudioCompatibilityHelper.getBluetoothMode());
            } else if (mIsWiredHeadsetConnected) {
                VVMLog.d(TAG, "Mode: AUDIO_MODE_WIRED_HEADSET");
                mMode = AUDIO_MODE_WIRED_HEADSET;
                mAudioManager.setMode(mAudioCompatibilityHelper.getWiredHeadsetMode());
            } else {
                VVMLog.d(TAG, "Mode: AUDIO_MODE_EARPIECE");
                mMode = AUDIO_MODE_EARPIECE;
                mAudioManager.setMode(mAudioCompatibilityHelper.getEarpieceMode());
            }
        } else {
            VVMLog.d(TAG, "Mode: AUDIO_MODE_DEFAULT");
            mMode = AUDIO_MODE_DEFAULT;
        }

        if (mMode != currentMode) {
            onAudioModeChanged();
        }
    }

    /**
     * Requests audio focus.
     *
     * @return True if the request was successful.
     */
    public synchronized boolean requestAudioFocus() {
        VVMLog.d(TAG, "requestAudioFocus");
        // Stays true unless this call changes the focus state, so a repeated request while focus
        // is already held returns true without rechecking the ringer.
        boolean isDoNotDisturbOk = true;
        boolean granted = mAudioManager.requestAudioFocus(mAudioManagerFocusChangeListener,
                AUDIO_FOCUS_MAIN_STEAM_TYPE,
                AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        VVMLog.d(TAG, "granted: " + granted);

        // Saving and re-applying state happens only on a transition, so repeated grants do not
        // overwrite the saved ringer mode or audio mode.
        if (mHasAudioFocus != granted) {
            mHasAudioFocus = granted;
            // Inform downstream listeners.
            onInformListenersAboutFocusChange();
            // May show the do-not-disturb dialog, and must run before the check below so the saved
            // ringer value is current.
            saveCurrentRingerMode();
            isDoNotDisturbOk = !isDoNotDisturbPermissionNeeded();
            // The -2 check keeps the first saved system mode until abandonAudioFocus resets it.
            if (mAudioModeSavedValue == -2) {
                saveCurrentAudioMode();
            }
            // The internal path skips its own mode update, because updateAudioMode runs just
            // below. It also captures the outside speakerphone value before writing over it.
            setSpeakerphoneOnInternal(mIsSpeakerphoneOn);
        }

        updateAudioMode();

        // A grant still reports false when ringer changes would need do-not-disturb access that
        // has not been given.
        return mHasAudioFocus && isDoNotDisturbOk;
    }

    /**
     * Abandons audio focus.
     *
     * @return True if audio focus has been abandoned successfully.
     */
    public synchronized boolean abandonAudioFocus() {
        VVMLog.d(TAG, "abandonAudioFocus");

        // SCO is stopped before focus is released, unless keep-alive is set.
        stopUsingBluetoothSco();

        // The result reflects only AudioManager's answer, even if focus was not held.
        boolean result = (mAudioManager.abandonAudioFocus(mAudioManagerFocusChangeListener) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        // The saved ringer mode, audio mode and speakerphone value are restored only when focus
        // was actually held, so extra abandon calls do not reapply old values.
        if (mHasAudioFocus) {
            mHasAudioFocus = false;
            // Inform downstream listeners.
            onInformListenersAboutFocusChange();
            restoreSavedRingerMode();
            restoreSavedAudioMode();
            mAudioModeSavedValue = -2;
            // Restore the external speakerphone value.
            restoreExternalSpeakerphoneValue();
        }

        // With focus now false, this sets the mode to DEFAULT and notifies listeners if it
        // changed.
        updateAudioMode();

        return result;
    }

    /**
     * Returns whether the speakerphone is on.
     *
     * @return speakerphone status.
     */
    public synchronized boolean isSpeakerphoneOn() {
        VVMLog.d(TAG, "isSpeakerphoneOn: " + mIsSpeakerphoneOn);
        return mIsSpeakerphoneOn;
    }

    /**
     * Sets speakerphone on/off.
     * @param on whether to turn on speakerphone.
     */
    public synchronized void setSpeakerphoneOn(boolean on) {
        setSpeakerphoneOn(on, false);
    }

    private synchronized void setSpeakerphoneOnInternal(boolean on) {
        setSpeakerphoneOn(on, true);
    }

    // The internal flag skips the audio mode update.
    private synchronized void setSpeakerphoneOn(boolean on, boolean internal) {
        VVMLog.d(TAG, "setSpeakerphoneOn: " + on + " internal: " + internal);
        // Only the first call after a restore records the system value, so later calls in the same
        // focus period do not overwrite it.
        saveExternalSpeakerphoneValue();
        boolean oldValue = mIsSpeakerphoneOn;
        mIsSpeakerphoneOn = on;
        // Written to AudioManager even when the value is unchanged. External callers also get a
        // mode update, and internal callers do their own.
        mAudioManager.setSpeakerphoneOn(mIsSpeakerphoneOn);
        if (!internal) {
            updateAudioMode();
        }
        if (mIsSpeakerphoneOn != oldValue) {
            onInformListenersAboutSpeakerphoneStateChange(mIsSpeakerphoneOn);
        }
    }

    /**
     * Returns whether a Bluetooth headset is connected.
     *
     * @return Bluetooth headset connection status.
     */
    public synchronized boolean isBluetoothHeadsetConnected() {
        return mIsBtHeadsetConnected;
    }

    public synchronized boolean isBluetoothHeadsetAvailable() {
        // Requires both the connection flag and the device's support for SCO outside calls.
        boolean isBluetoothAvailable = mIsBtHeadsetConnected &&
                mAudioManager.isBluetoothScoAvailableOffCall();

        VVMLog.d(TAG, "isBluetoothHeadsetAvailable: connected: " + mIsBtHeadsetConnected +
                " available: " + isBluetoothAvailable);

        return isBluetoothAvailable;
    }

    private synchronized boolean startBluetoothSco() {
        // The first call sets the started flag, turns SCO routing on at once and posts the actual
        // start 500 ms later. The return value is whatever the receiver has recorded, which is
        // normally still false right after the first call.
        if (!mIsBtScoStarted) {
            VVMLog.d(TAG, "startBluetoothSco");
            mIsBtScoStarted = true;

            mAudioManager.setBluetoothScoOn(true);

            mPendingBtScoStart = new Runnable() {
                @Override
                public void run() {
                    mAudioManager.startBluetoothSco();
                    onInformListenersAboutBluetoothScoStarted();
                }
            };
            mHandler.postDelayed(mPendingBtScoStart, 500);
        } else {
            VVMLog.d(TAG, "BT SCO is already started.");

            if (!mAudioManager.isBluetoothScoOn()) {
                mAudioManager.setBluetoothScoOn(true);
            }

            // A repeat call cancels any pending timeout, because the link is already being used.
            mHandler.cancelScheduleBtScoTimeoutMessage();
        }
        VVMLog.d(TAG, "startBluetoothSco established: " + mIsBtScoEstablished);
        return mIsBtScoEstablished;
    }

    private synchronized void stopUsingBluetoothSco() {
        VVMLog.d(TAG, "stopUsingBluetoothSco");
        // If we want to keep the BT SCO connection alive, do not disconnect the SCO channel.
        if (mKeepBtScoConnectionAlive) {
            VVMLog.d(TAG, "stopUsingBluetoothSco: Keeping the BT SCO connection alive.");
        } else {
            // Disconnect SCO audio if it was started.
            if (mIsBtScoStarted) {
                stopBluetoothSco();
            }
        }
    }

    public synchronized void stopBluetoothSco() {
        if (mIsBtScoStarted) {
            VVMLog.d(TAG, "stopBluetoothSco");
            // Resets the mode and removes the pending start before stopping, so a start still
            // waiting in its 500 ms delay never runs. mIsBtScoEstablished is left to the SCO
            // receiver to clear.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mHandler.removeCallbacks(mPendingBtScoStart);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mIsBtScoStarted = false;
            mHandler.cancelScheduleBtScoTimeoutMessage();
            // Re-apply the current speakerphone state.
            setSpeakerphoneOnInternal(mIsSpeakerphoneOn);
        } else {
            VVMLog.d(TAG, "BT SCO is already stopped.");
        }
    }

    public synchronized void keepBluetoothScoConnectionAlive(boolean keepAlive) {
        mKeepBtScoConnectionAlive = keepAlive;

        // Stop the BT SCO connection if necessary.
        if (!keepAlive && !mHasAudioFocus) {
            stopBluetoothSco();
        }
    }

    /**
     * Goes through the same paths as the broadcast listener, without checking for duplicates, so
     * two connected calls notify listeners twice.
     */
    public synchronized void setBluetoothHeadsetConnected(boolean isConnected) {
        if (isConnected) {
            onBtHeadsetConnected();
        } else {
            onBtHeadsetDisconnected();
        }
    }

    /**
     * Returns whether a wired headset is connected.
     *
     * @return wired headset connection status.
     */
    public synchronized boolean isWiredHeadsetConnected() {
        return mIsWiredHeadsetConnected;
    }

    public synchronized int getCurrentAudioMode() {
        return mMode;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public synchronized void saveCurrentAudioMode() {
        VVMLog.d(TAG, "saveCurrentAudioMode: " + mAudioManager.getMode());
        mAudioModeSavedValue = mAudioManager.getMode();
    }

    public synchronized void restoreSavedAudioMode() {
        VVMLog.d(TAG, "restoreSavedAudioMode: " + mAudioModeSavedValue);
        // With nothing saved (-2), MODE_NORMAL is used instead.
        if (mAudioModeSavedValue != -2) {
            mAudioManager.setMode(mAudioModeSavedValue);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public synchronized void saveCurrentRingerMode() {
        mRingerModeSavedValue = mAudioManager.getRingerMode();
        // The dialog check runs after the save, because isDoNotDisturbPermissionNeeded reads the
        // saved value.
        requestPermissionIfNeeded();
    }

    public synchronized void restoreSavedRingerMode() {
        if (mRingerModeSavedValue != -2) {
            // The saved ringer mode is not applied while do-not-disturb access is missing for a
            // silent ringer, so the ringer stays as it is.
            if(!isDoNotDisturbPermissionNeeded()) {
                mAudioManager.setRingerMode(mRingerModeSavedValue);
            }
        }
    }

    /**
     * Saves speaker phone external value.
     */
    public synchronized void saveExternalSpeakerphoneValue() {
        // The WasSaved flag makes this a one-time capture per focus cycle.
        // restoreExternalSpeakerphoneValue clears it.
        if (!mSpeakerphoneExternalValueWasSaved) {
            mIsSpeakerphoneOnExternalValue = mAudioManager.isSpeakerphoneOn();
            mSpeakerphoneExternalValueWasSaved = true;
        }
    }

    /**
     * Restores saved speaker phone external value.
     */
    public synchronized void restoreExternalSpeakerphoneValue() {
        if (mSpeakerphoneExternalValueWasSaved) {
            mAudioManager.setSpeakerphoneOn(mIsSpeakerphoneOnExternalValue);
            mSpeakerphoneExternalValueWasSaved = false;
        }

    }
    // Event Callbacks
    private synchronized void onAudioModeChanged() {
        // The volume stream is updated before listeners run, so listeners already see the new
        // stream in effect.
        updateVolumeControlStreamForRegisteredActivity();

        // Inform downstream listeners.
        onInformListenersAboutAudioModeChange();
    }

    private synchronized void onBtHeadsetConnected() {
        VVMLog.d(TAG, "onBtHeadsetConnected");
        // The flag is set before updateAudioMode so the new headset is considered at once. If
        // focus is held, this starts SCO.
        mIsBtHeadsetConnected = true;
        updateAudioMode();
        // Inform downstream listeners.
        onInformListenersAboutBluetoothHeadsetConnectionChange(true);
    }

    private synchronized void onBtHeadsetDisconnected() {
        VVMLog.d(TAG, "onBtHeadsetDisconnected");
        mIsBtHeadsetConnected = false;
        // SCO is stopped even when keep-alive is set, because the headset is gone.
        stopBluetoothSco();
        updateAudioMode();
        // Inform downstream listeners.
        onInformListenersAboutBluetoothHeadsetConnectionChange(false);
    }

    private synchronized void onWiredHeadsetConnected() {
        // Repeated plug broadcasts, such as the current state delivered when the receiver
        // registers, do not change anything.
        if (!mIsWiredHeadsetConnected) {
            VVMLog.d(TAG, "onWiredHeadsetConnected");
            mIsWiredHeadsetConnected = true;
            // Turn the speakerphone off when a wired headset is plugged in, if configured.
            if (mSetSpeakerOffWhenWiredHeadsetIsPlugged) {
                // The speakerphone goes off before the mode update, so the update can pick the
                // wired headset over the speaker.
                setSpeakerphoneOnInternal(false);
            }
            updateAudioMode();
        }
    }

    private synchronized void onWiredHeadsetDisconnected() {
        if (mIsWiredHeadsetConnected) {
            VVMLog.d(TAG, "onWiredHeadsetDisconnected");
            mIsWiredHeadsetConnected = false;
            updateAudioMode();
        }
    }

    public void setSpeakerOffWhenWiredHeadsetIsPlugged(boolean setSpeakerOffWhenWiredHeadsetIsPlugged) {
        mSetSpeakerOffWhenWiredHeadsetIsPlugged = setSpeakerOffWhenWiredHeadsetIsPlugged;
    }

    // Downstream listeners

    public void addAudioFocusChangeListener(AudioFocusChangeListener listener) {
        // No duplicate check, so adding a listener twice gives two callbacks per event.
        mAudioFocusListeners.add(listener);
    }

    public void removeAudioFocusChangeListener(AudioFocusChangeListener listener) {
        mAudioFocusListeners.remove(listener);
    }

    public void addBluetoothHeadsetStatusListener(BluetoothHeadsetStatusListener listener) {
        mBtHeadsetStatusListeners.add(listener);
    }

    public void addWiredHeadsetStatusChangeListener(WiredHeadsetStatusChangeListener listener) {
        mWiredHeadsetStatusListeners.add(listener);
    }

    public void addSpeakerphoneStateChangeListener(SpeakerphoneStateChangeListener listener) {
        mSpeakerphoneStateListeners.add(listener);
    }

    public void removeSpeakerphoneStateChangeListener(SpeakerphoneStateChangeListener listener) {
        mSpeakerphoneStateListeners.remove(listener);
    }

    /**
     * The notify methods call listeners synchronously on the current thread, often while the
     * instance lock is held.
     */
    private void onInformListenersAboutAudioModeChange() {
        for (AudioFocusChangeListener listener : mAudioFocusListeners) {
            listener.onAudioModeChanged(mMode);
        }
    }

    private void onInformListenersAboutFocusChange() {
        for (AudioFocusChangeListener listener : mAudioFocusListeners) {
            listener.onAudioFocusChanged(mHasAudioFocus);
        }
    }

    private void onInformListenersAboutBluetoothScoStarted() {
        for (BluetoothHeadsetStatusListener listener : mBtHeadsetStatusListeners) {
            listener.onBluetoothScoStarted();
        }
    }

    private void onInformListenersAboutBluetoothHeadsetConnectionChange(boolean isConnected) {
        for (BluetoothHeadsetStatusListener listener : mBtHeadsetStatusListeners) {
            listener.onBluetoothHeadsetConnectionChanged(isConnected);
        }
    }

    private void onInformListenersAboutWiredHeadsetStatusChange(int state) {
        for (WiredHeadsetStatusChangeListener listener : mWiredHeadsetStatusListeners) {
            listener.onHeadsetStateChanged(state);
        }
    }

    private void onInformListenersAboutSpeakerphoneStateChange(boolean isOn) {
        for (SpeakerphoneStateChangeListener listener : mSpeakerphoneStateListeners) {
            listener.onSpeakerphoneStateChanged(isOn);
        }
    }

    /**
     * The JVM initializes this holder class lazily and in a thread-safe way on first access.
     */
    private static class AudioControllerHolder {
        private static AudioController sInstance = new AudioController();
    }

    private class BluetoothSCOAudioStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            VVMLog.d(TAG, "BluetoothSCOAudioStateChangeReceiver: " + intent.getAction());

            // -1 stands for a missing extra and falls into the final branch.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                VVMLog.d(TAG, "SCO_AUDIO_STATE_CONNECTED");

                // Marking SCO established and updating lets updateAudioMode switch to
                // BLUETOOTH_HEADSET when focus is held.
                mIsBtScoEstablished = true;
                mHandler.cancelScheduleBtScoTimeoutMessage();
                updateAudioMode();
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                VVMLog.d(TAG, "SCO_AUDIO_STATE_DISCONNECTED");

                // The mode is recomputed only if SCO was established, so repeated DISCONNECTED
                // broadcasts cause no extra work.
                if (mIsBtScoEstablished) {
                    mIsBtScoEstablished = false;
                    updateAudioMode();
                }
            } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                VVMLog.d(TAG, "SCO_AUDIO_STATE_CONNECTING");

                if (mIsBtScoEstablished) {
                    mIsBtScoEstablished = false;
                    updateAudioMode();
                }

                // Each CONNECTING broadcast restarts the 10-second timeout window.
                mHandler.scheduleBtScoTimeoutMessage();
            } else {
                // Any other state, such as an error or a missing extra, drops the established flag
                // the same way DISCONNECTED does.
                if (mIsBtScoEstablished) {
                    mIsBtScoEstablished = false;
                    updateAudioMode();
                }

                VVMLog.d(TAG, "SCO_AUDIO_STATE: " + state);
            }
        }
    }

    private class WiredHeadsetStateChangeReceiver extends BroadcastReceiver {

        private static final String STATE = "state";

        private static final int STATE_UNPLUGGED = 0;
        private static final int STATE_PLUGGED = 1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The plug intent carries 1 for plugged and 0 for unplugged in its "state" extra.
            int state = intent.getIntExtra(STATE, -1);

            if (state == STATE_PLUGGED) {
                VVMLog.d(TAG, "WiredHeadsetStateChangeReceiver: STATE_PLUGGED");

                onWiredHeadsetConnected();
            } else if (state == STATE_UNPLUGGED) {
                VVMLog.d(TAG, "WiredHeadsetStateChangeReceiver: STATE_UNPLUGGED");

                onWiredHeadsetDisconnected();
            } else {
                VVMLog.d(TAG, "WiredHeadsetStateChangeReceiver state: " + state);
            }

            // Listeners are notified for every broadcast, including repeats and unknown values.
            onInformListenersAboutWiredHeadsetStatusChange(state);
        }
    }

    private class AudioControllerHandler extends Handler {
        public AudioControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_MANAGER_FOCUS_CHANGED:
                    // The focus change code arrives through the message built in the audio focus
                    // listener; a loss ends in abandonAudioFocus and a gain takes focus again,
                    // while transient losses leave focus and mode untouched.
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            abandonAudioFocus();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            requestAudioFocus();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        default:
                            break;
                    }

                    // After the switch, listeners get the current focus flag again. After a LOSS
                    // or GAIN that changed focus, they have already been told once.
                    onInformListenersAboutFocusChange();
                    break;
                // The timeout only logs. The mode stays whatever updateAudioMode last chose.
                case MSG_BT_SCO_CONNECTION_TIMEOUT:
                    VVMLog.d(TAG, "MSG_BT_SCO_CONNECTION_TIMEOUT");
                    break;
                default:
                    break;
            }
        }

        /**
         * Schedules a delayed message to check if the bluetooth SCO connection has timed out.
         */
        public void scheduleBtScoTimeoutMessage() {
            // Since we want to reschedule this event, we must cancel if it is still pending.
            removeMessages(MSG_BT_SCO_CONNECTION_TIMEOUT);
            sendEmptyMessageDelayed(MSG_BT_SCO_CONNECTION_TIMEOUT, BT_SCO_CONNECTION_TIMEOUT);
        }

        /**
         * Cancels the delayed message to check if the bluetooth SCO connection has timed out.
         */
        public void cancelScheduleBtScoTimeoutMessage() {
            removeMessages(MSG_BT_SCO_CONNECTION_TIMEOUT);
        }
    }

    /**
     * Changing the ringer mode may require the do not disturb permission.
     * This will request permission if unable to change the ringer.
     */
    private void requestPermissionIfNeeded() {
        // Reached from saveCurrentRingerMode during a focus request. Without a registered activity
        // there is no dialog and no other prompt.
        if (isDoNotDisturbPermissionNeeded() && registerActivityIsAlive()) {
            new ConfirmationDialogBuilder(mRegisteredActivity)
                    .setMessage(mRegisteredActivity.getText(R.string.do_not_disturb_permission_dialog))
                    .setPrimaryButtonClickListener(() -> requestDoNotDisturbPermission())
                    .setShowSecondaryButton(false)
                    .create()
                    .show();
        }
    }

    /**
     * Opens the system screen for notification policy access, using the activity registered when
     * the button is pressed.
     */
    private void requestDoNotDisturbPermission() {
        Intent dndSettingsIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        mRegisteredActivity.startActivity(dndSettingsIntent);
    }

    private boolean registerActivityIsAlive() {
        return mRegisteredActivity != null;
    }

    /**
     * True on API 23 or later when access is not granted and either the saved or the current
     * ringer mode is silent. For example, a silent ringer saved at focus time still needs access
     * even after the user switches to normal.
     */
    private boolean isDoNotDisturbPermissionNeeded() {
        return (mRingerModeSavedValue == AudioManager.RINGER_MODE_SILENT
                    || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Stops the Bluetooth SCO connection and marks it as not started.
     */
    public void refreshBluetoothState(){
        // Unlike stopBluetoothSco, this leaves the mode, SCO routing and any pending start
        // untouched. Only the flag is cleared, so the next startBluetoothSco takes the first-start
        // path again.
        getAudioManager().stopBluetoothSco();
        setmIsBtScoStarted(false);
    }
}
