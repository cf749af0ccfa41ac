/*
 * Keeps one process-wide audio routing state for voice playback and moves output between speaker,
 * Bluetooth SCO headset, wired headset and earpiece as focus and accessories change. Callers get
 * the singleton through getInstance and register the foreground activity, which attaches the
 * headset receivers and makes the volume keys follow the current stream. They then request focus
 * before playing and abandon it afterwards. Focus callbacks posted to the main-thread handler,
 * call-state changes and headset broadcasts mostly end in updateAudioMode, which picks the route
 * from the shared flags and notifies listeners. The system audio mode and speakerphone values
 * found before the controller changed them are saved and put back when focus is given up.
 */
package com.gardeza.service.vvm.audio;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gardeza.service.vvm.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class regulates how, when and on what volume its audio will be played.
 *
 */
public class AudioController {

    /**
     * Receives both focus changes and route changes; the mode value passed is mMode after
     * updateAudioMode, so it is one of the AUDIO_MODE constants 0 to 4.
     */
    public interface AudioFocusChangeListener {
        void onAudioFocusChanged(boolean gainedFocus);

        void onAudioModeChanged(int newAudioModel);
    }

    /**
     * Told when a Bluetooth headset connects or disconnects, when the delayed SCO start has run,
     * and whether the SCO link reached the connected state or timed out.
     */
    public interface BluetoothHeadsetStatusListener {
        void onBluetoothHeadsetConnectionChanged(boolean connected);

        void onBluetoothScoStarted();

        void onBluetoothScoCompleted(boolean success);
    }

    /**
     * Receives the raw "state" extra of each headset plug broadcast, including values other than 0
     * and 1.
     */
    public interface WiredHeadsetStatusChangeListener {
        void onHeadsetStateChanged(int state);
    }

    /**
     * Called only when the stored speakerphone flag actually flips, not on every set call.
     */
    public interface SpeakerphoneStateChangeListener {
        void onSpeakerphoneStateChanged(boolean isSpeakerphoneOn);
    }

    private static final String TAG = AudioController.class.getSimpleName();

    // Audio modes tracked in mMode (-1 means not yet determined)
    private static final int AUDIO_MODE_DEFAULT             = 0;
    /**
     * The values 1 to 4 are the routes chosen while focus is held, in the priority order of
     * updateAudioMode; 0 means focus is not held.
     */
    private static final int AUDIO_MODE_EARPIECE            = 1;
    private static final int AUDIO_MODE_SPEAKER             = 2;
    private static final int AUDIO_MODE_WIRED_HEADSET       = 3;
    private static final int AUDIO_MODE_BLUETOOTH_HEADSET   = 4;

    /**
     * Copy-on-write lists let the notify loops iterate over a snapshot, so a listener may add or
     * remove listeners from inside its callback without breaking the loop.
     */
    private CopyOnWriteArrayList<AudioFocusChangeListener>          mAudioFocusListeners =
            new CopyOnWriteArrayList<AudioFocusChangeListener>();
    private CopyOnWriteArrayList<BluetoothHeadsetStatusListener>    mBtHeadsetStatusListeners =
            new CopyOnWriteArrayList<BluetoothHeadsetStatusListener>();
    private CopyOnWriteArrayList<WiredHeadsetStatusChangeListener>  mWiredHeadsetStatusListeners =
            new CopyOnWriteArrayList<WiredHeadsetStatusChangeListener>();
    private CopyOnWriteArrayList<SpeakerphoneStateChangeListener>   mSpeakerphoneStateListeners =
            new CopyOnWriteArrayList<SpeakerphoneStateChangeListener>();

    /**
     * Set once in init; every method below assumes init has run, which getInstance guarantees
     * before handing out the instance.
     */
    private AudioManager                       mAudioManager       = null;
    private AudioManagerCompatibilityHelper    mAudioCompatibilityHelper = null;
    /**
     * The receivers are registered on this activity, so unregistering must use the same object,
     * which is why unregisterActivity passes this field rather than its argument.
     */
    private Activity                           mRegisteredActivity = null;
    private BluetoothHeadsetConnectionStateReceiver.BluetoothHeadsetConnectionStateChangeListener   mBtHeadsetConnectionStateChangeListener = null;
    private BluetoothSCOAudioStateChangeReceiver            mBtScoStateChangedReceiver            = null;
    private WiredHeadsetStateChangeReceiver                 mWiredHeadsetStateChangeReceiver      = null;
    private AudioManager.OnAudioFocusChangeListener         mAudioManagerFocusChangeListener  = null;

    private int                                mRingerModeSavedValue = -2;
    /**
     * -2 marks that no system mode is saved; requestAudioFocus saves only when the value is -2, so
     * the mode from before the first grant is the one restored.
     */
    private int                                mAudioModeSavedValue  = -2;

    private boolean                            mInitialized                    = false;
    private boolean                            mHasAudioFocus                  = false;
    private boolean                            mIsSpeakerphoneOn               = false;
    private boolean                            mIsWiredHeadsetConnected        = false;
    private boolean                            mIsBtHeadsetConnected           = false;
    private boolean                            mIsBtScoStarted                 = false;
    /**
     * When true, abandoning focus leaves an open SCO link running; it is true exactly while an
     * activity is registered.
     */
    private boolean                            mKeepBtScoConnectionAlive       = false;
    /**
     * Stays -1 until the first updateAudioMode call;
     * updateVolumeControlStreamForRegisteredActivity treats -1 like the default mode.
     */
    private int                                mMode                           = -1;

    private AudioControllerHandler             mHandler = null;

    /**
     * Kept so stopBluetoothSco can cancel a start that is still waiting on its 500 ms delay.
     */
    private Runnable                           mPendingBtScoStart = null;

    /**
     * Set true once the system speakerphone value has been captured, so later set calls do not
     * overwrite the saved value with the controller's own setting.
     */
    private boolean                            mSpeakerphoneExternalValueWasSaved = false;
    private boolean                            mIsSpeakerphoneOnExternalValue     = false;

    /**
     * When true, plugging a wired headset turns the speaker off so routing falls through to the
     * wired headset branch.
     */
    private boolean                            mSetSpeakerOffWhenWiredHeadsetIsPlugged = true;

    private boolean                            mSetSpeakerOffWhenBtHeadsetBecomesAvailable = false;

    private AudioController() {

    }

    private static class AudioControllerHolder {
        /**
         * The holder idiom creates the instance when AudioControllerHolder is first loaded, which
         * is on the first getInstance call.
         */
        private static AudioController sInstance = new AudioController();
    }

    /**
     * Only the first caller's context matters; init receives the application context, so the
     * singleton never holds on to an activity through it.
     */
    public static AudioController getInstance(Context context) {
        AudioController instance = AudioControllerHolder.sInstance;

        // The flag is checked again inside the lock so two threads racing past the first check
        // still run init only once.
        if (!instance.mInitialized) {
            synchronized (AudioController.class) {
                if (!instance.mInitialized) {
                    instance.init(context.getApplicationContext());
                    instance.mInitialized = true;
                }
            }
        }

        return instance;
    }

    private void init(Context context) {

        Log.d(TAG, "Build.MODEL: \"" + Build.MODEL + "\"; Build.DEVICE: \"" + Build.DEVICE + "\"");

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioCompatibilityHelper = AudioManagerCompatibilityHelper.getInstance(context);
        // Binding the handler to the main looper makes focus messages, the delayed SCO start and
        // the SCO timeout all run on the main thread, one after another.
        mHandler = new AudioControllerHandler(Looper.getMainLooper());
        mAudioManagerFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "onAudioFocusChange (from AudioManager): " + focusChange);
                // The focus change is not handled here but posted, so handleMessage processes it
                // on the main thread under the same locking as the other calls.
                mHandler.obtainMessage(AudioControllerHandler.MSG_AUDIO_FOCUS_CHANGED, focusChange, 0).sendToTarget();
            }
        };

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        PhoneStateListener callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.d(TAG, "onCallStateChanged: " + state);
                // Both a ringing phone and an active call drop focus; CALL_STATE_IDLE does not
                // take focus back, so playback must request it again.
                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // Telephony events take precedence over the foreground application.
                    abandonAudioFocus();
                }
            }
        };
        telephonyManager.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Registering the same activity twice is a no-op; a different activity first unregisters the
     * previous one, which also abandons focus; passing null only unregisters the previous one.
     */
    public synchronized void registerActivity(Activity activity) {
        Log.d(TAG, "registerActivity");

        if (mRegisteredActivity == activity) {
            Log.d(TAG, "Activity is already registered.");
            return;
        }

        if (mRegisteredActivity != null) {
            Log.w(TAG, "Trying to register a new activity before unregistering a previous registered activity!");
            Log.i(TAG, "Previous registered activity will now be unregistered.");
            unregisterActivity(mRegisteredActivity);
        }

        if (activity != null) {
            mRegisteredActivity = activity;
            registerReceivers(mRegisteredActivity);
            // While an activity is registered the SCO link is kept open across focus losses, which
            // avoids the SCO start delay each time playback restarts.
            keepBluetoothScoConnectionAlive(true);
        }
    }

    /**
     * Does nothing for null or for an activity other than the registered one, so a late call from
     * an old activity cannot tear down a newer registration.
     */
    public synchronized void unregisterActivity(Activity activity) {
        Log.d(TAG, "unregisterActivity");

        if (activity == null) {
            return;
        }

        if (mRegisteredActivity != activity) {
            Log.d(TAG, "Activity not registered.");
            return;
        }

        unregisterReceivers(mRegisteredActivity);
        keepBluetoothScoConnectionAlive(false);
        // Focus is abandoned after keep-alive is switched off, so abandonAudioFocus also stops any
        // open SCO link.
        abandonAudioFocus();
        mRegisteredActivity = null;
    }

    private synchronized void registerReceivers(Context context) {
        Log.d(TAG, "registerReceivers");

        // The SCO receiver is attached only when the helper reports an action name for SCO state
        // changes; without it, SCO progress is not tracked and no timeout is ever scheduled.
        if (mAudioCompatibilityHelper.isSCOAudioStateChangedActionSupported() && mBtScoStateChangedReceiver == null) {
            mBtScoStateChangedReceiver = new BluetoothSCOAudioStateChangeReceiver();
            context.registerReceiver(mBtScoStateChangedReceiver,
                    new IntentFilter(mAudioCompatibilityHelper.getSCOAudioStateChangedAction()));
        }

        // Each null check keeps a receiver from being registered twice if this runs again before
        // unregisterReceivers.
        if (mWiredHeadsetStateChangeReceiver == null) {
            mWiredHeadsetStateChangeReceiver = new WiredHeadsetStateChangeReceiver();
            context.registerReceiver(mWiredHeadsetStateChangeReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        if (mBtHeadsetConnectionStateChangeListener == null) {
            mBtHeadsetConnectionStateChangeListener = new BluetoothHeadsetConnectionStateReceiver.BluetoothHeadsetConnectionStateChangeListener() {
                @Override
                public void onConnectionStateChanged(int state) {
                    // Only fully connected and fully disconnected states change anything;
                    // intermediate states such as connecting are ignored.
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        AudioController.this.onBtHeadsetConnected();
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        AudioController.this.onBtHeadsetDisconnected();
                    }
                }
            };
            BluetoothHeadsetConnectionStateReceiver.registerConnectionStateChangeListener(
                    mBtHeadsetConnectionStateChangeListener);
        }
    }

    private synchronized void unregisterReceivers(Context context) {
        Log.d(TAG, "unregisterReceivers");

        if (mBtScoStateChangedReceiver != null) {
            context.unregisterReceiver(mBtScoStateChangedReceiver);
            mBtScoStateChangedReceiver = null;
        }

        if (mWiredHeadsetStateChangeReceiver != null) {
            context.unregisterReceiver(mWiredHeadsetStateChangeReceiver);
            mWiredHeadsetStateChangeReceiver = null;
        }

        if (mBtHeadsetConnectionStateChangeListener != null) {
            BluetoothHeadsetConnectionStateReceiver.unregisterConnectionStateChangeListener(
                    mBtHeadsetConnectionStateChangeListener);
            mBtHeadsetConnectionStateChangeListener = null;
        }
    }

    /**
     * Example: mode 4 makes the volume keys control the helper's SCO stream, mode -1 or 0 leaves
     * the system default, and modes 1 to 3 use STREAM_VOICE_CALL.
     */
    private synchronized void updateVolumeControlStreamForRegisteredActivity() {
        if (mRegisteredActivity != null) {
            Log.d(TAG, "updateVolumeControlStream");

            if (mMode == AUDIO_MODE_BLUETOOTH_HEADSET) {
                mRegisteredActivity.setVolumeControlStream(
                        mAudioCompatibilityHelper.getBluetoothScoAudioStream());
            } else if (mMode == -1 || mMode == AUDIO_MODE_DEFAULT) {
                mRegisteredActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            } else {
                mRegisteredActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
        }
    }

    /**
     * Picks the route in priority order while focus is held: speaker, then an available Bluetooth
     * headset, then a wired headset, then earpiece. Example: speaker off, Bluetooth connected but
     * not usable off call, and a wired headset plugged gives mode 3. Without focus the mode is 0
     * and the system mode is left untouched.
     */
    private synchronized void updateAudioMode() {
        Log.d(TAG, "updateAudioMode");

        int oldMode = mMode;

        if (mHasAudioFocus) {
            Log.d(TAG, "updateAudioMode has focus");
            if (mIsSpeakerphoneOn) {
                Log.d(TAG, "Mode: AUDIO_MODE_SPEAKER");
                mMode = AUDIO_MODE_SPEAKER;
                mAudioManager.setMode(mAudioCompatibilityHelper.getSpeakerphoneMode());
                Log.d(TAG, "isSpeakerphoneOn: " + mIsSpeakerphoneOn);
            } else if (isBluetoothHeadsetAvailable()) {
                Log.d(TAG, "BT Headset is CONNECTED and available off call");
                Log.d(TAG, "Mode: AUDIO_MODE_BLUETOOTH_HEADSET");
                mMode = AUDIO_MODE_BLUETOOTH_HEADSET;
                // The system mode for Bluetooth is set inside startBluetoothSco, not in this
                // branch.
                startBluetoothSco();
            } else if (mIsWiredHeadsetConnected) {
                Log.d(TAG, "Mode: AUDIO_MODE_WIRED_HEADSET");
                mMode = AUDIO_MODE_WIRED_HEADSET;
                mAudioManager.setMode(mAudioCompatibilityHelper.getWiredHeadsetMode());
            } else {
                Log.d(TAG, "Mode: AUDIO_MODE_EARPIECE");
                mMode = AUDIO_MODE_EARPIECE;
                mAudioManager.setMode(mAudioCompatibilityHelper.getEarpieceMode());
                // Notifications are muted only when entering earpiece from another mode;
                // onAudioModeChanged unmutes them as soon as the mode leaves earpiece.
                if (oldMode != AUDIO_MODE_EARPIECE) {
                    mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                }
            }
        } else {
            Log.d(TAG, "Mode: AUDIO_MODE_DEFAULT");
            mMode = AUDIO_MODE_DEFAULT;
        }

        // Listeners and the volume stream are updated only when the route actually changes, so
        // repeated calls with the same inputs stay silent.
        if (mMode != oldMode) {
            onAudioModeChanged();
        }
    }

    /***********************************************************************************************
     *                              Requesting and abandoning focus                                *
     **********************************************************************************************/

    public synchronized boolean requestAudioFocus() {
        // Returns whether focus is held after the call. Only a change in the granted value
        // triggers the listener call, the mode save and the re-applying of the speakerphone state;
        // the route is re-evaluated every time.
        Log.d(TAG, "requestAudioFocus");

        boolean audioFocusGranted = mAudioCompatibilityHelper.requestAudioFocus(mAudioManagerFocusChangeListener,
                                                                                AudioManager.STREAM_VOICE_CALL);

        Log.d(TAG, "granted: " + audioFocusGranted);

        if (mHasAudioFocus != audioFocusGranted) {
            mHasAudioFocus = audioFocusGranted;
            onInformListenersAboutFocusChange();
            if (mAudioModeSavedValue == -2) {
                // The mode is saved before any setMode call in updateAudioMode, so
                // restoreSavedAudioMode later puts back what the system had before.
                saveCurrentAudioMode();
            }
            // The internal variant pushes the stored speaker flag to AudioManager without its own
            // updateAudioMode, leaving the single route update to the next step.
            setSpeakerphoneOnInternal(mIsSpeakerphoneOn);
        }

        updateAudioMode();

        return mHasAudioFocus;
    }

    /**
     * Returns the system's answer to the abandon request, not whether focus was held before. The
     * order matters: the SCO link is stopped first, then the saved mode and external speaker value
     * are restored, and the final updateAudioMode sets mode 0 because focus is now false.
     */
    public synchronized boolean abandonAudioFocus() {
        Log.d(TAG, "abandonAudioFocus");

        if (!mKeepBtScoConnectionAlive) {
            stopBluetoothSco();
        } else if (mIsBtScoStarted) {
            Log.d(TAG, "abandonAudioFocus: Keeping the BT SCO connection alive.");
        }

        boolean audioFocusAbandoned = mAudioCompatibilityHelper.abandonAudioFocus(mAudioManagerFocusChangeListener);

        if (mHasAudioFocus) {
            mHasAudioFocus = false;
            onInformListenersAboutFocusChange();
            restoreSavedAudioMode();
            // Clearing the sentinel after restoring lets the next grant save a fresh system mode.
            mAudioModeSavedValue = -2;
            restoreExternalSpeakerphoneValue();
        }

        updateAudioMode();

        return audioFocusAbandoned;
    }

    public synchronized boolean isSpeakerphoneOn() {
        Log.d(TAG, "isSpeakerphoneOn: " + mIsSpeakerphoneOn);
        return mIsSpeakerphoneOn;
    }

    /**
     * Public calls re-evaluate the route straight away; internal calls skip that because their
     * callers run updateAudioMode themselves.
     */
    public synchronized void setSpeakerphoneOn(boolean setOn) {
        setSpeakerphoneOn(setOn, false);
    }

    private synchronized void setSpeakerphoneOnInternal(boolean setOn) {
        setSpeakerphoneOn(setOn, true);
    }

    /**
     * Set the value of the speakerphone. We keep a flag in this method about the state of the speakerphone
     * that the AudioController wants to set independently of the AudioManager value. The external code
     * that uses AudioController may change the AudioManager state values.
     *
     * The first time this is called, the previous AudioManager speakerphone state is stored so it can
     * be restored later.
     */
    private synchronized void setSpeakerphoneOn(boolean setOn, boolean internal) {
        Log.d(TAG, "setSpeakerphoneOn: " + setOn + " internal: " + internal);

        // Saving happens before the new value is written, so the first call captures the system
        // value that was there before the controller touched it.
        saveExternalSpeakerphoneValue();

        boolean wasOn = mIsSpeakerphoneOn;
        mIsSpeakerphoneOn = setOn;
        mAudioManager.setSpeakerphoneOn(mIsSpeakerphoneOn);

        if (!internal) {
            updateAudioMode();
        }

        if (mIsSpeakerphoneOn != wasOn) {
            onInformListenersAboutSpeakerphoneStateChange(mIsSpeakerphoneOn);
        }
    }

    /**
     * True only when a headset is connected and the helper reports SCO usable outside a phone
     * call; either one alone does not select the Bluetooth route.
     */
    public synchronized boolean isBluetoothHeadsetAvailable() {
        boolean isBtAvailable = mIsBtHeadsetConnected &&
                                mAudioCompatibilityHelper.isBluetoothScoAvailableOffCall();

        Log.d(TAG, "isBluetoothHeadsetAvailable: connected: " + mIsBtHeadsetConnected +
                " available: " + isBtAvailable);

        return isBtAvailable;
    }

    private synchronized void startBluetoothSco() {
        // If SCO is already on, only the mode is set again and any pending timeout is cancelled,
        // since the link needs no new start.
        if (!mAudioManager.isBluetoothScoOn()) {
            Log.d(TAG, "startBluetoothSco");

            mIsBtScoStarted = true;

            // Focus is requested again on the voice call stream before routing changes; the result
            // is not checked here.
            mAudioCompatibilityHelper.requestAudioFocus(mAudioManagerFocusChangeListener,
                                                        AudioManager.STREAM_VOICE_CALL);

            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.setMode(mAudioCompatibilityHelper.getBluetoothMode());

            // Start BT SCO after a short delay
            mPendingBtScoStart = new Runnable() {
                @Override
                public void run () {
                    AudioController.this.mAudioCompatibilityHelper.startBluetoothSco();
                    AudioController.this.onInformListenersAboutBluetoothScoStarted();
                }
            };
            // The actual SCO start and the started notification run 500 ms after the route and
            // mode are set, on the main-thread handler.
            mHandler.postDelayed(mPendingBtScoStart, 500);
        } else {
            Log.d(TAG, "BT SCO is already started.");
            mAudioManager.setMode(mAudioCompatibilityHelper.getBluetoothMode());
            mHandler.cancelScheduleBtScoTimeoutMessage();
        }
    }

    /**
     * Runs when either the controller started SCO or the system reports it on, so a link opened
     * elsewhere is also shut down.
     */
    private synchronized void stopBluetoothSco() {
        if (!mIsBtScoStarted && !mAudioManager.isBluetoothScoOn()) {
            Log.d(TAG, "BT SCO is already stopped.");
        } else {
            Log.d(TAG, "stopBluetoothSco");
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Removing the delayed start keeps a pending start from reopening SCO after this stop.
            mHandler.removeCallbacks(mPendingBtScoStart);
            mAudioCompatibilityHelper.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mIsBtScoStarted = false;
            mHandler.cancelScheduleBtScoTimeoutMessage();
            // Re-applying the stored speaker flag puts speaker routing back after the SCO route is
            // torn down.
            setSpeakerphoneOnInternal(mIsSpeakerphoneOn);
        }
    }

    /**
     * Turning keep-alive off stops SCO only while focus is not held; with focus, SCO stays open
     * until abandonAudioFocus.
     */
    public synchronized void keepBluetoothScoConnectionAlive(boolean keepBtScoAlive) {
        mKeepBtScoConnectionAlive = keepBtScoAlive;

        if (!keepBtScoAlive && !mHasAudioFocus) {
            stopBluetoothSco();
        }
    }

    /**
     * Lets callers report Bluetooth headset state directly, taking the same path as the connection
     * listener.
     */
    public synchronized void setBluetoothHeadsetConnected(boolean connected) {
        if (connected) {
            onBtHeadsetConnected();
        } else {
            onBtHeadsetDisconnected();
        }
    }

    /**
     * Returns -1 before any route has been chosen, otherwise a value from 0 to 4.
     */
    public synchronized int getCurrentAudioMode() {
        return mMode;
    }

    public synchronized void saveCurrentAudioMode() {
        mAudioModeSavedValue = mAudioManager.getMode();
    }

    /**
     * Does nothing when no mode is saved, so calling it twice or before any focus grant leaves the
     * system mode alone.
     */
    public synchronized void restoreSavedAudioMode() {
        if (mAudioModeSavedValue != -2) {
            mAudioManager.setMode(mAudioModeSavedValue);
        }
    }

    public synchronized void saveExternalSpeakerphoneValue() {
        if (!mSpeakerphoneExternalValueWasSaved) {
            mIsSpeakerphoneOnExternalValue = mAudioManager.isSpeakerphoneOn();
            mSpeakerphoneExternalValueWasSaved = true;
        }
    }

    /**
     * After restoring, the saved flag is cleared so the next speakerphone set captures the system
     * value again.
     */
    public synchronized void restoreExternalSpeakerphoneValue() {
        if (mSpeakerphoneExternalValueWasSaved) {
            mAudioManager.setSpeakerphoneOn(mIsSpeakerphoneOnExternalValue);
            mSpeakerphoneExternalValueWasSaved = false;
        }
    }

    private synchronized void onAudioModeChanged() {
        // Undoes the notification mute that updateAudioMode applies on entering earpiece mode.
        if (mMode != AUDIO_MODE_EARPIECE) {
            mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        }

        updateVolumeControlStreamForRegisteredActivity();
        onInformListenersAboutAudioModeChange();
    }

    private synchronized void onBtHeadsetConnected() {
        Log.d(TAG, "onBtHeadsetConnected");
        mIsBtHeadsetConnected = true;

        updateAudioMode();
        onInformListenersAboutBluetoothHeadsetConnectionChange(true);
    }

    private synchronized void onBtHeadsetDisconnected() {
        Log.d(TAG, "onBtHeadsetDisconnected");
        mIsBtHeadsetConnected = false;

        // SCO is stopped before the route is re-evaluated, and the connected flag is already
        // false, so updateAudioMode falls back to wired headset or earpiece.
        stopBluetoothSco();
        updateAudioMode();
        onInformListenersAboutBluetoothHeadsetConnectionChange(false);
    }

    private synchronized void onWiredHeadsetConnected() {
        // The guard makes a repeated plug broadcast a no-op, so the speaker is not switched off
        // again and listeners get no duplicate route change.
        if (!mIsWiredHeadsetConnected) {
            Log.d(TAG, "onWiredHeadsetConnected");
            mIsWiredHeadsetConnected = true;

            if (mSetSpeakerOffWhenWiredHeadsetIsPlugged) {
                boolean mIsSpeakerphoneOn = this.mIsSpeakerphoneOn;
                // The internal variant flips the speaker without a route update of its own, so
                // updateAudioMode below runs once with both flags current.
                setSpeakerphoneOnInternal(false);
            }

            updateAudioMode();
        }
    }

    private synchronized void onWiredHeadsetDisconnected() {
        if (mIsWiredHeadsetConnected) {
            Log.d(TAG, "onWiredHeadsetDisconnected");
            mIsWiredHeadsetConnected = false;

            updateAudioMode();
        }
    }

    /***********************************************************************************************
     *                                     Listener helpers                                        *
     **********************************************************************************************/

    public void addAudioFocusChangeListener(AudioFocusChangeListener listener) {
        mAudioFocusListeners.add(listener);
    }

    public void removeAudioFocusChangeListener(AudioFocusChangeListener listener) {
        mAudioFocusListeners.remove(listener);
    }

    public void addSpeakerphoneStateChangeListener(SpeakerphoneStateChangeListener listener) {
        mSpeakerphoneStateListeners.add(listener);
    }

    public void removeSpeakerphoneStateChangeListener(SpeakerphoneStateChangeListener listener) {
        mSpeakerphoneStateListeners.remove(listener);
    }

    /**
     * Reports mMode as it is when called, so listeners see the route chosen by the latest
     * updateAudioMode.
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

    private void onInformListenersAboutBluetoothScoCompletion(boolean successful) {
        for (BluetoothHeadsetStatusListener listener : mBtHeadsetStatusListeners) {
            listener.onBluetoothScoCompleted(successful);
        }
    }

    private void onInformListenersAboutBluetoothHeadsetConnectionChange(boolean connected) {
        for (BluetoothHeadsetStatusListener listener : mBtHeadsetStatusListeners) {
            listener.onBluetoothHeadsetConnectionChanged(connected);
        }
    }

    private void onInformListenersAboutWiredHeadsetStatusChange(int state) {
        for (WiredHeadsetStatusChangeListener listener : mWiredHeadsetStatusListeners) {
            listener.onHeadsetStateChanged(state);
        }
    }

    private void onInformListenersAboutSpeakerphoneStateChange(boolean isSpeakerphoneOn) {
        for (SpeakerphoneStateChangeListener listener : mSpeakerphoneStateListeners) {
            listener.onSpeakerphoneStateChanged(isSpeakerphoneOn);
        }
    }

    /***********************************************************************************************
     *                                            Handler                                          *
     **********************************************************************************************/

    private class AudioControllerHandler extends Handler {
        /**
         * Timeout messages come from the SCO receiver; focus messages carry the AudioManager focus
         * change value in arg1.
         */
        public static final int MSG_BT_SCO_CONNECTION_TIMEOUT = 1;
        public static final int MSG_AUDIO_FOCUS_CHANGED = 2;

        public AudioControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BT_SCO_CONNECTION_TIMEOUT:
                    Log.d(TAG, "MSG_BT_SCO_CONNECTION_TIMEOUT");
                    // A link that has not connected within the timeout is treated as a lost
                    // headset: SCO is stopped, the route is re-evaluated and listeners hear of a
                    // failed SCO attempt.
                    AudioController.this.onBtHeadsetDisconnected();
                    AudioController.this.onInformListenersAboutBluetoothScoCompletion(false);
                    break;
                case MSG_AUDIO_FOCUS_CHANGED:
                    // Only loss and gain change state; other values, such as a transient loss,
                    // leave focus as it is.
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            AudioController.this.abandonAudioFocus();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            AudioController.this.requestAudioFocus();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                    // Listeners get the current focus value after every focus message, including
                    // ones no case handles.
                    AudioController.this.onInformListenersAboutFocusChange();
                    break;
            }
        }

        /**
         * Removing first keeps only one timeout pending, so each new connecting state restarts the
         * 10 * 1000 = 10000 ms countdown.
         */
        public void scheduleBtScoTimeoutMessage() {
            removeMessages(MSG_BT_SCO_CONNECTION_TIMEOUT);
            sendEmptyMessageDelayed(MSG_BT_SCO_CONNECTION_TIMEOUT, 10 * 1000);
        }

        public void cancelScheduleBtScoTimeoutMessage() {
            removeMessages(MSG_BT_SCO_CONNECTION_TIMEOUT);
        }
    }

    /***********************************************************************************************
     *                                          Receivers                                          *
     **********************************************************************************************/

    private class BluetoothSCOAudioStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BluetoothSCOAudioStateChangeReceiver: " + intent.getAction());
            // A missing extra gives -1, which falls to the last branch and is only logged.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.d(TAG, "SCO_AUDIO_STATE_CONNECTED");
                // Reaching the connected state cancels the timeout, so the failure path in
                // handleMessage never runs for this attempt.
                mHandler.cancelScheduleBtScoTimeoutMessage();
                onInformListenersAboutBluetoothScoCompletion(true);
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                Log.d(TAG, "SCO_AUDIO_STATE_DISCONNECTED");
            } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                Log.d(TAG, "SCO_AUDIO_STATE_CONNECTING");
                // The countdown starts only when the system reports connecting, not when
                // startBluetoothSco runs.
                mHandler.scheduleBtScoTimeoutMessage();
            } else {
                Log.d(TAG, "SCO_AUDIO_STATE: " + state);
            }
        }
    }

    private class WiredHeadsetStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The plug broadcast reports 1 for plugged and 0 for unplugged; a missing extra gives
            // -1, which changes no flags but is still passed on to listeners.
            int state = intent.getIntExtra("state", -1);

            if (state == 1) {
                Log.d(TAG, "WiredHeadsetStateChangeReceiver: STATE_PLUGGED");
                onWiredHeadsetConnected();
            } else if (state == 0) {
                Log.d(TAG, "WiredHeadsetStateChangeReceiver: STATE_UNPLUGGED");
                onWiredHeadsetDisconnected();
            } else {
                Log.d(TAG, "WiredHeadsetStateChangeReceiver state: " + state);
            }

            onInformListenersAboutWiredHeadsetStatusChange(state);
        }
    }
}
