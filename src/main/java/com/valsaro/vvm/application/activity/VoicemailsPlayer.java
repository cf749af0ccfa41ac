/*
 * Plays one voicemail or bundled audio clip through an Android MediaPlayer and drives a player
 * panel: play/pause, speaker toggle, call, send and mark-unread controls, plus a seek bar with
 * time labels. The constructors resolve a content Uri and bind the views. setupPlayer then
 * registers AudioController listeners and prepares the player synchronously, which sets
 * mInitialized. playOrPause requests audio focus before starting and asks VoicemailsHandler for a
 * progress refresh; refreshNow keeps rescheduling that refresh while playback runs. The shared
 * flags mInitialized, mPaused and mOnPlayCompleted decide what updatePlayerUI shows. The wake lock
 * is taken when play starts and freed on pause, stop, failure or release. preservedRelease saves
 * the position so restore can rebuild the player and seek back to it.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.audio.AudioController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * Serves as its own seek-bar listener and passes itself to VoicemailsHandler.refreshProgressBar,
 * so handler refreshes and user drags both come back to this object.
 */
public class VoicemailsPlayer implements SeekBar.OnSeekBarChangeListener, VoicemailsHandler.RefreshMsgListener {

    private static final String TAG = "VoicemailsPlayer";

    /**
     * Gap between the MediaPlayer completion callback and the switch to the completed state.
     * During the gap the bar is drawn at its end position.
     */
    private static final int END_GAP_DELAY = 100; // ms

    private final Context mContext;
    private MessageInfo mMessageInfo;
    private Uri mContentUri;
    private TextView mCurrentPlayTime;
    private TextView mTotalPlayTime;
    private ProgressBar mProgress;
    private ImageButton mPausePlayButton;
    private ToggleButton mSpeakerPhoneButton;
    private AudioController mAudioController;
    private PowerManager.WakeLock mWakeLock;
    private VoicemailsPlayerListener mVoicemailsPlayerListener;
    private AudioController.SpeakerphoneStateChangeListener mSpeakerStateListener;
    private AudioController.AudioFocusChangeListener mAudioFocusChangeListener;

    private MediaPlayer mPlayer = null;
    /**
     * Length in milliseconds, taken from getDuration after prepare and clamped at 0. It is -1
     * before any prepare and 0 after stop or failure. It is the divisor for all progress math.
     */
    private int mDuration = -1;
    /**
     * Position in milliseconds saved by preservedRelease, where -1 means none. initializePlayer
     * uses it once and then clears it.
     */
    private int mPreservedPlayerPosition = -1;
    /**
     * True only after prepare succeeded. Methods that touch mPlayer's playback state check it
     * first.
     */
    private boolean mInitialized = false;
    /**
     * Set only by onPlayPaused and cleared by the other state hooks. While it is set,
     * queueNextRefresh stops scheduling refreshes.
     */
    private boolean mPaused = false;
    /**
     * Set by onPlayCompleted and cleared by playOrPause and initializePlayer. While it is set,
     * isPlaying reports false.
     */
    private boolean mOnPlayCompleted = false;
    /**
     * Target position in milliseconds from a user seek. It goes back to -1 once a drag refresh ran
     * or the drag ended.
     */
    private long mPosOverride = -1;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, each user
     * progress change refreshes the panel at once.
     */
    private boolean mFromTouch = false;
    /**
     * When true, playOrPause still prepares the player if needed but does not start it.
     */
    private boolean keepPlayerPaused = false;

    /**
     * Drawables for the play/pause button. The five-argument constructor can replace both.
     */
    private int playResourceId = R.drawable.play_button_selector;
    private int pauseResourceId = R.drawable.pause_button_selector;

    private final VoicemailsHandler mHandler;
    /**
     * Fixed file name inside the cache directory. setMediaPlayerDataSource opens this file, not
     * the Uri's own file, whenever the Uri path lies under the cache directory.
     */
    private final String TEMP_GREETING_FILE_NAME = "greeting.amr";

    /**
     * Binds no views and creates no MediaPlayer. The wake lock keeps the screen bright while held,
     * and ON_AFTER_RELEASE keeps it on a little longer after release.
     */
    public VoicemailsPlayer(final Context context) {

        mContext = context;
        mAudioController = AudioController.getInstance(mContext);
        mHandler = new VoicemailsHandler(mContext);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
    }

    public VoicemailsPlayer(final Context context, MessageInfo info, final View v) {
        this(context, info, v, R.drawable.play_button_selector, R.drawable.pause_button_selector);
    }

    /**
     * setupPlayer must run after setMessagePlayerPanel. It attaches the seek listener only when
     * mProgress is a SeekBar, and updatePlayerUI does nothing while mProgress is null, so
     * preparing earlier would leave the panel unpainted and the seek bar unwired.
     */
    public VoicemailsPlayer(final Context context, MessageInfo info, final View v,int playResId, int pauseResId) {
        this(context);
        playResourceId = playResId;
        pauseResourceId = pauseResId;
        setMessagePlayerInfo(info, false /*setup player later to facilitate subsequent view init and setup*/);
        setMessagePlayerPanel(v);
        setupPlayer();
    }

    /**
     * The public form prepares the player for the new message right away.
     */
    public void setMessagePlayerInfo(MessageInfo id) {
        setMessagePlayerInfo(id, true);
    }

    /**
     * A null message is ignored, so the previous message and Uri stay in use.
     */
    private void setMessagePlayerInfo(MessageInfo id, boolean setupPlayer) {
        if(id == null){
            VVMLog.d(TAG, "setMessageInfo: null");
            return;
        }

        VVMLog.d(TAG, "setMessageInfo: uri = " + id.attachmentUri);

        mMessageInfo = id;
        mContentUri = parseContentUri(id.attachmentUri);
        if (setupPlayer)
            setupPlayer();
    }

    /**
     * Only parses the string. A null string gives a null Uri, and initializePlayer then leaves the
     * player unprepared.
     */
    private Uri parseContentUri(String uriAsString) {
        Uri content = null;

        if (uriAsString != null) {
            content = Uri.parse(uriAsString);
        }
        return content;
    }

    /**
     * The panel must contain the current-time, total-time and progress views, because these are
     * dereferenced without a null check. All other controls are optional.
     */
    public void setMessagePlayerPanel(final View view) {
        VVMLog.d(TAG, "setMessagePlayerPanel");

        mCurrentPlayTime = (TextView) view.findViewById(R.id.currenttime);
        mTotalPlayTime = (TextView) view.findViewById(R.id.totaltime);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        // The bar works on a 0..1000 scale. calculateProgress and onProgressChanged convert
        // between this scale and milliseconds.
        mProgress.setMax(1000);
        mProgress.setIndeterminate(false);
        mProgress.setEnabled(false);
        mPausePlayButton = setImageButton(view, R.id.playPauseButton);
        mSpeakerPhoneButton = (ToggleButton) setButton(view, R.id.speakerButton);

        // Same view as mSpeakerPhoneButton, looked up again for wiring the click.
        ToggleButton toggleSpeakerphoneButton = (ToggleButton) view.findViewById(R.id.speakerButton);
        View callButton = setButtonView(view, R.id.callButton);
        View sendButton = setButtonView(view, R.id.sendButton);
        View markNewButton = setButtonView(view, R.id.markUnreadButton);

        if (mPausePlayButton != null) {
            mPausePlayButton.setImageResource(playResourceId);

            InstrumentationCallbacks.setOnClickListenerCalled(mPausePlayButton, new View.OnClickListener() {
                public void onClick(View v) {

                    // Clicks are ignored until the player is prepared. The message is marked read
                    // and the view tagged as played before playback toggles.
                    if (mInitialized) {
                        markMessageRead();
                        v.setTag(R.id.isPlayed, true);
                        playOrPause();
                    }
                }
            });
        }

        if (toggleSpeakerphoneButton != null) {
            toggleSpeakerphoneButton.setContentDescription(mContext.getString(R.string.player_speaker));
            InstrumentationCallbacks.setOnClickListenerCalled(toggleSpeakerphoneButton, new View.OnClickListener() {
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("where", "message view");
                    VVMLog.d("VVM_Analytics", "ListPlayerFragment.java: reportEvent Toggle speaker " + params);
                    ExternalLogger.logEvent("Toggle speaker", params);
                    // ToggleButton has already flipped its checked state when onClick runs, so
                    // toggleSpeakerPhone applies the new state.
                    toggleSpeakerPhone();
                    AudioController.getInstance(mContext).refreshBluetoothState();
                }
            });
        }

        // Call and send work only when a message with a valid phone number is set. After
        // setContentUri clears mMessageInfo, both buttons are disabled on the next panel bind.
        boolean isVoicemailsOnline = mMessageInfo != null && MsisdnUtility.isStringValidPhoneNumber(mMessageInfo.phoneNumber);

        if (callButton != null) {
            if(!isVoicemailsOnline){
                callButton.setEnabled(false);
            } else {
                InstrumentationCallbacks.setOnClickListenerCalled(callButton, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Playback is paused before handing off to the call, so the audio does not
                        // continue underneath it.
                        if (isPlaying()) {
                            pause();
                        }
                        VoicemailsUtility.callBack(mContext, mMessageInfo.phoneNumber);
                    }
                });
            }
        }

        if (sendButton != null) {
            if(!isVoicemailsOnline){
                sendButton.setEnabled(false);
            } else {
                InstrumentationCallbacks.setOnClickListenerCalled(sendButton, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (isPlaying()) {
                            pause();
                        }

                        VoicemailsUtility.sendMessageBack(mContext, mMessageInfo.phoneNumber);
                    }
                });
            }
        }

        if (markNewButton != null && mMessageInfo != null) {
            // Mark-unread is enabled only for messages that are already read.
            markNewButton.setEnabled(!mMessageInfo.unread);
        }

        updatePlayerUI();
    }

    /**
     * This and the next two helpers find a view, make it non-focusable and enabled, and return it,
     * or return null if the panel lacks it.
     */
    private ImageButton setImageButton(View view, int id) {
        ImageButton button = (ImageButton) view.findViewById(id);

        if (button != null) {
            button.setFocusable(false);
            button.setEnabled(true);
        }

        return button;
    }

    private View setButtonView(View view, int id) {
        View button = view.findViewById(id);

        if (button != null) {
            button.setFocusable(false);
            button.setEnabled(true);
        }

        return button;
    }

    private Button setButton(View view, int id) {
        Button button = (Button) view.findViewById(id);

        if (button != null) {
            button.setFocusable(false);
            button.setEnabled(true);
        }

        return button;
    }

    /**
     * Each listener is created and added only while its field is null, so repeated setupPlayer
     * calls do not register duplicates. unregisterAudioControllerListeners clears the fields so a
     * later call can register again.
     */
    private void registerAudioControllerListeners() {

        // Keep the speaker button in sync with the speakerphone state.
        if (mSpeakerStateListener == null) {
            mSpeakerStateListener = new AudioController.SpeakerphoneStateChangeListener() {
                @Override
                public void onSpeakerphoneStateChanged(boolean newSpeakerOn) {
                    if (mSpeakerPhoneButton != null) {
                        mSpeakerPhoneButton.setChecked(newSpeakerOn);
                    }
                }
            };
            AudioController.getInstance(mContext).addSpeakerphoneStateChangeListener(mSpeakerStateListener);
        }

        // Pause playback when the audio focus is lost.
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new AudioController.AudioFocusChangeListener() {
                @Override
                public void onAudioFocusChanged(boolean hasFocus) {
                    if (!hasFocus && isPlaying()) {
                        // While playing, playOrPause takes the pause branch, so losing focus
                        // pauses playback and releases the wake lock.
                        playOrPause();
                    }
                }

                @Override
                public void onAudioModeChanged(int mode) {
                }
            };
            AudioController.getInstance(mContext).addAudioFocusChangeListener(mAudioFocusChangeListener);
        }
    }

    private void unregisterAudioControllerListeners() {
        if (mSpeakerStateListener != null) {
            AudioController.getInstance(mContext).removeSpeakerphoneStateChangeListener(mSpeakerStateListener);
            mSpeakerStateListener = null;
        }

        if (mAudioFocusChangeListener != null) {
            AudioController.getInstance(mContext).removeAudioFocusChangeListener(mAudioFocusChangeListener);
            mAudioFocusChangeListener = null;
        }

    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * If the player is still prepared, only the speaker toggle is resynced. Otherwise the player
     * is rebuilt, and initializePlayer seeks to any position saved by preservedRelease.
     */
    public void restore() {
        if (mInitialized) {
            VVMLog.d(TAG, "-----aborted restore: player initialized-----");
            restoreVVMSpeakerphoneMode();
            return;
        }
        VVMLog.d(TAG, ">>>>>>>>>>>>>>>player restore<<<<<<<<<<<<<<<");
        setupPlayer();
        updatePlayerUI();
        VVMLog.d(TAG, "<<<<<<<<<<<<<<<player restore>>>>>>>>>>>>>>>");
    }

    /**
     * Unlike release, this does not call stop, so listeners get onPlayPause but no onPlayStop. The
     * position is read before mInitialized is cleared and the player reset, while the player is
     * still prepared.
     */
    public void preservedRelease() {
        VVMLog.d(TAG, ">>>>>>>>>>>>>>>preserved player release<<<<<<<<<<<<<<<");
        if (mInitialized) {
            if (mPlayer.isPlaying()) {
                playOrPause();
            }
            // For example, pausing at 12345 ms stores 12345, and the next initializePlayer seeks
            // there.
            mPreservedPlayerPosition = mPlayer.getCurrentPosition();
            mInitialized = false;
        }

        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            VVMLog.d(TAG, "mediaPlayer resource released");
        }

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        unregisterAudioControllerListeners();
        VVMLog.d(TAG, "<<<<<<<<<<<<<<<preserved player release>>>>>>>>>>>>>>>");
    }

    /**
     * stop notifies onPlayStop only if the player was prepared. The MediaPlayer is then freed;
     * initializePlayer creates a new one if playback is needed again.
     */
    public void release() {
        VVMLog.d(TAG, "release");
        stop();

        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        unregisterAudioControllerListeners();
    }

    /**
     * Pauses and resumes mPlayer directly around the route change, so no state hooks, listener
     * callbacks or wake-lock changes happen. With a speaker button, its checked state is applied;
     * without one, the current AudioController state is inverted.
     */
    public void toggleSpeakerPhone() {
        VVMLog.d(TAG, "toggleSpeakerPhone");
        boolean isPlaying = isPlaying();

        if (isPlaying) {
            mPlayer.pause();
        }

        if (mSpeakerPhoneButton != null) {

            mAudioController.setSpeakerphoneOn(mSpeakerPhoneButton.isChecked());
        } else {
            boolean isSpeakerOn = AudioController.getInstance(mContext).isSpeakerphoneOn();
            mAudioController.setSpeakerphoneOn(!isSpeakerOn);
        }

        if (isPlaying) {
            mPlayer.start();
        }
    }

    /**
     * Makes the play/pause button focusable, including in touch mode, and moves focus to it. Does
     * nothing without the button.
     */
    public void requestPlayPauseFocus() {
        if(mPausePlayButton == null) return;
        mPausePlayButton.setFocusable(true);
        mPausePlayButton.setFocusableInTouchMode(true);
        mPausePlayButton.requestFocus();
    }

    /**
     * disablePlayer calls stop, which clears mInitialized, so each call prepares the current Uri
     * again from the start.
     */
    private void setupPlayer() {
        restoreVVMSpeakerphoneMode();
        registerAudioControllerListeners();
        disablePlayer();
        if (!mInitialized) {
            VVMLog.d(TAG, "Setup, set player");
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(this);
            }

            try {
                initializePlayer();
            } catch (IOException e) {
                VVMLog.e(TAG, "setupPlayer failed", e);
                disablePlayer();
            }
        }
    }

    /**
     * Assumes mCurrentPlayTime is bound whenever mProgress is.
     */
    private void resetProgressBar() {
        if (mProgress == null) return;
        mCurrentPlayTime.setText("0:00");
        mProgress.setProgress(0);
    }

    /**
     * Stops and resets the player, releases the wake lock and repaints the panel in its current
     * state.
     */
    private void disablePlayer() {
        stop();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        updatePlayerUI();
    }

    /**
     * Reuses an existing MediaPlayer, which stop has returned to idle. The voice-call stream makes
     * output follow the in-call route that the speakerphone setting switches.
     */
    private void initializePlayer() throws IOException {
        disablePlayer();
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        // Add listener for the completion event.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Draws the bar at its end before the completed state resets it. For a 30000 ms
                // clip, 29999 gives bar 999 and a current time of 30 s.
                updatePlayerProgressUI(mDuration - 1);
                delayCompletion();
            }
        });

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // getDuration can return a negative value when no length is available, so it is
                // clamped to 0. updatePlayerProgressUI then skips the division.
                mDuration = mPlayer.getDuration();
                if (mDuration < 0) {
                    mDuration = 0;
                }

                if (mSpeakerPhoneButton != null) {
                    mSpeakerPhoneButton.setEnabled(true);
                }

                if (mProgress == null) return;

                mProgress.setEnabled(true);
                updatePlayerUI();
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                VVMLog.d(TAG, "onError:  what: " + what + " extra: " + extra);
                onPlayFailed();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        // Without a Uri no data source is set, and the player stays unprepared.
        if (mContentUri != null) {
            VVMLog.d(TAG, "Init player, content URI = " + mContentUri);
            // The Uri needs at least two path segments. The second one selects a bundled resource
            // or 0.
            setMediaPlayerDataSource(getResid(mContentUri.getPathSegments().get(1)));
            try {
                // prepare runs synchronously. Its IllegalStateException, which is also what a data
                // source that failed to load produces, is rethrown as IOException so callers
                // handle one type.
                mPlayer.prepare();
            } catch (IllegalStateException e) {
                VVMLog.e(TAG, "initializePlayer failed!", e);
                throw new IOException("initializePlayer failed!", e);
            }
            mInitialized = true;
            mOnPlayCompleted = false;

            // Restore path: seeks to the saved position and redraws progress if the labels and bar
            // are bound.
            if (mPreservedPlayerPosition != -1) {
                mPlayer.seekTo(mPreservedPlayerPosition);
                mPreservedPlayerPosition = -1;

                if (mTotalPlayTime != null && mCurrentPlayTime != null && mProgress != null) {
                    updatePlayerProgressUI();
                } else {
                    VVMLog.w(TAG, "Unable to update Player progress UI. mTotalPlayTime: " + mTotalPlayTime
                            + ", mCurrentPlayTime: " + mCurrentPlayTime + ", mProgress: " + mProgress);
                }
            }
        }

        if (mPausePlayButton != null) {
            mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
        }
        updatePlayerUI();
    }

    // On playback completion, wait a short gap before switching the player
    // to its completed state.
    private void delayCompletion() {
        // The sleep runs on the thread pool so the main thread is not blocked. onPostExecute runs
        // back on the main thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    Thread.sleep(END_GAP_DELAY);
                } catch (Exception e) {
                    VVMLog.e("VVM", e.toString(), e);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                resumeCompletion();
            }
        }
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks playback completed first and then rewinds, so the next play starts from 0.
     */
    private void resumeCompletion() {
        onPlayCompleted();
        launchPlayerSeek();
    }

    /**
     * The player may have been released during the gap, so a null player is skipped and seek
     * errors are only logged.
     */
    private void launchPlayerSeek() {
        if (mPlayer == null) return;
        try {
            mPlayer.seekTo(0);
        } catch (IllegalStateException | IllegalArgumentException e) {
            VVMLog.e(TAG, e.toString(), e);
        }
    }

    /**
     * Maps an exact path segment to a bundled raw resource. Any other value, including one with
     * different case, returns 0, which setMediaPlayerDataSource treats as not bundled.
     */
    private int getResid(String splittedURI) {

        int resourceId;
        if (splittedURI.equals("welcome-paid")) {
            resourceId = R.raw.paid_welcome;
        } else if (splittedURI.equals("welcome-free-vm2t")) {
            resourceId = R.raw.vm2t_welcome;
        } else if (splittedURI.equals("welcome-free-no-vm2t")) {
            resourceId = R.raw.no_vm2t_welcome;
        } else if (splittedURI.equals("welcome-no-vm2t")) {
            resourceId = R.raw.no_vm2t;
        } else if (splittedURI.equals("trial-vm2t-congrats")) {
            resourceId = R.raw.vm2t_free_trial_congrats;
        } else if (splittedURI.equals("trial-vm2t-ending")) {
            resourceId = R.raw.vm2t_trial_five_days_left;
        } else if (splittedURI.equals("trial-vm2t-ended")) {
            resourceId = R.raw.vm2t_trial_ended;
        } else if (splittedURI.equals("welcome-upsell-multiline")) {
            resourceId = R.raw.multiline_welcome;
        } else {
            resourceId = 0;
        }

        return resourceId;
    }

    /**
     * Chooses among three sources: the cached greeting file, the content Uri, or a raw resource
     * slice. Errors from the first two are only logged; the player then has no source, and prepare
     * fails. Resource errors are rethrown. With resource 0 and a null Uri, nothing is set.
     */
    private void setMediaPlayerDataSource(int resourceId) throws IOException {

        if (resourceId == 0 && mContentUri != null) {
            if (mContentUri.getPath().contains(mContext.getCacheDir().getPath())) {
                FileInputStream fis = null;
                try {
                    File mp3 = new File(mContext.getCacheDir().getPath(), TEMP_GREETING_FILE_NAME);
                    fis = new FileInputStream(mp3);
                    mPlayer.setDataSource(fis.getFD());
                } catch (Exception e) {
                    VVMLog.e(TAG, "Exception occurred while setting audio data from cache dir: " +
                            e.getMessage(), e);
                } finally {
                    // MediaPlayer keeps its own copy of the descriptor, so the stream can be
                    // closed right after setDataSource.
                    IOUtils.closeQuietly(fis);
                }
            } else {
                try {
                    mPlayer.setDataSource(mContext, mContentUri);
                } catch (Exception e) {
                    VVMLog.e(TAG, "Exception occurred while setting audio data from uri " + mContentUri.getPath() + ": " + e.getMessage(), e);
                }
            }
        } else if (resourceId != 0) {
            AssetFileDescriptor afd = null;
            try {
                afd = mContext.getResources().openRawResourceFd(resourceId);
                // A raw resource is stored inside the package file, so the offset and length
                // select its bytes from the shared descriptor.
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (Exception e) {
                VVMLog.e(TAG, "Exception occurred while setting audio data from resource: " + e.getMessage(), e);
                throw e;
            } finally {
                if (afd != null) {
                    afd.close();
                }
            }
        }
    }

    public boolean isPlaying() {
        // mInitialized is checked first, so mPlayer is not touched while it may be null.
        return mInitialized && mPlayer.isPlaying() && !isCompleted();
    }

    public boolean isCompleted() {
        return mOnPlayCompleted;
    }

    /**
     * Clears the completed flag first so isPlaying reflects the player. After a completion the
     * player sits paused at 0, so the next call plays from the start. The zero-delay refresh
     * request updates the panel right away.
     */
    public void playOrPause() {
        VVMLog.d(TAG, "playOrPause");
        try {
            mOnPlayCompleted = false;

            if (isPlaying()) {
                pause();
            } else {
                if (!mInitialized) {
                    initializePlayer();
                }
                if (!keepPlayerPaused) {
                    play();
                }
            }

            mHandler.refreshProgressBar(0, this);

        } catch (IOException e) {
            VVMLog.e(TAG, "playOrPause failed", e);
            disablePlayer();
            onPlayFailed();
        }
    }

    /**
     * Requires a prepared player. If audio focus is denied, nothing starts and the button keeps
     * its play state.
     */
    public void play() {
        VVMLog.d(TAG, "play");

        if (mAudioController.requestAudioFocus()) {
            mPlayer.start();
            onPlayStarted();
            if (mPausePlayButton != null) {
                mPausePlayButton.setContentDescription(mContext.getString(R.string.pause));
            }
        }
    }

    /**
     * Requires an existing player. onPlayPaused sets mPaused and releases the wake lock and audio
     * focus.
     */
    public void pause() {
        VVMLog.d(TAG, "pause");

        mPlayer.pause();
        onPlayPaused();

        if (mPausePlayButton != null) {
            mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
        }
    }

    /**
     * Rewinds without releasing the player. mInitialized stays true, so the next play starts at 0
     * without preparing again.
     */
    public void softStop() {
        if (isPlaying())
            pause();
        if (mInitialized)
            mPlayer.seekTo(0);
        mPaused = false;
        onPlayerStateChanged(false);
        resetProgressBar();
    }

    /**
     * For a prepared player, stop plus reset returns it to idle, clears mInitialized and notifies
     * listeners.
     */
    public void stop() {
        VVMLog.d(TAG, "stop");

        if (mInitialized) {
            mPlayer.stop();
            mPlayer.reset();
            mInitialized = false;
            onPlayStopped();
        } else if (mPlayer != null) {
            // A player whose prepare failed is reset, so a new data source can be set on it.
            mPlayer.reset();
        }
        mPaused = false;
        mDuration = 0;

        if (mPausePlayButton != null) {
            mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
        }
    }

    /**
     * Clamps the target to the clip. For example, with a 30000 ms clip a request of 31000 seeks to
     * 29999. Returns -1 in every case.
     */
    private long seek(long whereto) {
        if (mInitialized) {
            if (whereto < 0)
                whereto = 0;

            if (whereto > mPlayer.getDuration())
                whereto = mPlayer.getDuration() - 1;

            mPlayer.seekTo((int)whereto);
        }
        return -1;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        mFromTouch = true;
    }

    /**
     * Changes made in code, such as refresh updates, are ignored so they do not seek. For example,
     * with a 30000 ms clip, a user value of 250 seeks to 7500 ms.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromuser) {
        VVMLog.d(TAG, "enter onProgressChanged");

        if (!fromuser) {
            return;
        }

        VVMLog.d(TAG, "from user");


        if (!mInitialized)
            return;

        mPosOverride = mDuration * progress / 1000;

        VVMLog.d(TAG, "Seek to position: " + mPosOverride);

        seek(mPosOverride);

        // During a touch drag the panel refreshes at once. Keyboard changes only seek and wait for
        // the next scheduled refresh.
        if (mFromTouch) {
            refreshNow();
            mPosOverride = -1;
        }
    }

    /**
     * Ends the drag, so later user changes only seek.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        mPosOverride = -1;
        mFromTouch = false;
    }

    // Schedules the next refresh at most one second ahead; at the end of playback shows the final position.
    public long refreshNow() {
        VVMLog.d(TAG, "Refresh now");

        if (!mInitialized) {
            return 0;
        }

        int pos = mPlayer.getCurrentPosition();
        // The delay is the time left, capped at one second. For example, position 12000 in a 30000
        // ms clip gives 1000, and position 29400 gives 600.
        long next = mDuration - pos;
        if (next > 1000) {
            next = 1000;
        }

        if (next > 0) {
            queueNextRefresh(next);
            updatePlayerUI();
        } else {
            updatePlayerProgressUI(mDuration - 1);
        }

        return next;
    }

    /**
     * Reschedules only while playing and not paused, so the refresh loop stops on pause, stop or
     * completion.
     */
    private void queueNextRefresh(long delay) {

        if (!mPaused && isPlaying()) {
            mHandler.refreshProgressBar(delay, this);
        }
    }

    /**
     * Clears the message, so markMessageRead does nothing and call/send are disabled on the next
     * panel bind. The player is then prepared for the new Uri.
     */
    public void setContentUri(String contentUri)
    {
        mContentUri = parseContentUri(contentUri);
        mMessageInfo = null;
        setupPlayer();
    }

    public void setVoicemailsPlayerListener(VoicemailsPlayerListener listener) {
        mVoicemailsPlayerListener = listener;
    }

    /**
     * The next prepare overwrites this value.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public VoicemailsHandler getHandler() {
        return mHandler;
    }

    /**
     * Called from setupPlayer and from restore, so the toggle matches the current speakerphone
     * state.
     */
    public void restoreVVMSpeakerphoneMode() {

        if (mSpeakerPhoneButton != null) {
            // If the ToggleButton is not null,  set it's state to reflect the AudioManager state.
            boolean isSpeakerPhoneOn = AudioController.getInstance(mContext).isSpeakerphoneOn();
            mSpeakerPhoneButton.setChecked(isSpeakerPhoneOn);
        }
    }

    /**
     * Each state hook sets mPaused, lets onPlayerStateChanged handle the wake lock and panel, and
     * then notifies the listener.
     */
    private void onPlayStarted() {
        VVMLog.d(TAG, "onPlayStarted");
        mPaused = false;
        onPlayerStateChanged(true);
        if (mVoicemailsPlayerListener != null) {
            mVoicemailsPlayerListener.onPlayStart();
        }
    }

    private void onPlayPaused() {
        VVMLog.d(TAG, "onPlayPaused");
        mPaused = true;
        onPlayerStateChanged(false);
        if (mVoicemailsPlayerListener != null) {
            mVoicemailsPlayerListener.onPlayPause();
        }
    }

    private void onPlayStopped() {
        VVMLog.d(TAG, "onPlayStopped");
        mPaused = false;
        onPlayerStateChanged(false);
        if (mVoicemailsPlayerListener != null) {
            mVoicemailsPlayerListener.onPlayStop();
        }
    }

    @VisibleForTesting
    public void onPlayCompleted() {
        VVMLog.d(TAG, "onPlayCompleted");
        mPaused = false;
        mOnPlayCompleted = true;
        onPlayerStateChanged(false);
        resetProgressBar();
        if (mVoicemailsPlayerListener != null) {
            mVoicemailsPlayerListener.onPlayCompleted();
        }
    }

    /**
     * Releases focus, the wake lock and pending refreshes first, then prepares the same source
     * again, resets the panel and finally notifies the listener.
     */
    private void onPlayFailed() {
        VVMLog.d(TAG, "onPlayFailed");
        releaseFocusAndWakeLock();
        reinitializeMediaPlayer();
        recreateMediaPlayerUI();
        notifyMediaPlayerListeners();
    }

    private void notifyMediaPlayerListeners() {
        if (mVoicemailsPlayerListener != null) {
            mVoicemailsPlayerListener.onPlayFailed();
        }
    }

    /**
     * Returns the panel to a ready-to-play look at 0:00 and clears the cached duration.
     */
    private void recreateMediaPlayerUI() {
        mCurrentPlayTime.setText("0:00");

        if (mPausePlayButton != null) {
            mPausePlayButton.setEnabled(true);
            mPausePlayButton.setImageResource(playResourceId);
            mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
        }

        if (mProgress != null) {
            mProgress.setProgress(0);
            mProgress.setEnabled(true);
        }

        mPaused = false;
        mDuration = 0;
    }

    /**
     * Removing the pending refresh message ends the refresh loop, so the bar stops updating.
     */
    private void releaseFocusAndWakeLock() {
        mAudioController.abandonAudioFocus();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mHandler.removeRefreshProgressBarMsg();
    }

    /**
     * Runs only for a player that was prepared and a Uri with path segments. On success
     * mInitialized stays true. On failure it falls back to a full initializePlayer, and if that
     * fails too the player is disabled.
     */
    private void reinitializeMediaPlayer() {

        if (!mInitialized || mContentUri == null || mContentUri.getPathSegments() == null) return;

        VVMLog.d(TAG, "Reinitialize player after failure, content URI = " + mContentUri);
        int resourceId = getResid(mContentUri.getPathSegments().get(1));
        try {
            mPlayer.reset();
            setMediaPlayerDataSource(resourceId);
            // reset returned the player to idle, so the stream type is set again before prepare.
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mPlayer.prepare();
        } catch (IOException | IllegalStateException e) {
            VVMLog.e(TAG, "Reinitializing player failed. Starting to set up new player: ", e);
            mInitialized = false;
            try {
                initializePlayer();
            } catch (IOException err) {
                VVMLog.e(TAG, "setupPlayer failed", err);
                disablePlayer();
            }
        }
    }

    /**
     * true acquires the wake lock if it is not held. false releases audio focus and the wake lock
     * and cancels pending refreshes. The panel and Bluetooth state are refreshed in both cases.
     */
    private void onPlayerStateChanged(boolean playButtonChecked) {
        VVMLog.d(TAG, "onPlayerStateChanged: playing: " + playButtonChecked);
        if (playButtonChecked) {
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } else {
            releaseFocusAndWakeLock();
        }

        updatePlayerUI();
        AudioController.getInstance(mContext).refreshBluetoothState();
    }

    /**
     * Three states: playing shows the pause icon and live progress; prepared but stopped shows the
     * play icon with the enabled bar at its position; unprepared shows default times and a
     * disabled bar. Returns early when no panel is bound.
     */
    private void updatePlayerUI() {
        if (mProgress == null) {
            return;
        }

        if (isPlaying()) {
            if (mPausePlayButton != null) {
                mPausePlayButton.setImageResource(pauseResourceId);
                mPausePlayButton.setEnabled(true);
                mPausePlayButton.setContentDescription(mContext.getString(R.string.pause));
            }

            updatePlayerProgressUI();
        } else {
            if (mPausePlayButton != null) {
                mPausePlayButton.setImageResource(playResourceId);
                mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
            }

            if (mInitialized) {
                if (mPausePlayButton != null) {
                    mPausePlayButton.setEnabled(true);
                }
                updatePlayerProgressUI();
                if (mProgress != null) {
                    mProgress.setEnabled(true);
                }
            } else {
                resetProgressBar();
                if (mProgress != null) {
                    mProgress.setEnabled(false);
                }

                // The labels get a single non-breaking space as content description instead of the
                // visible time text.
                mTotalPlayTime.setText(mContext.getString(R.string.default_time));
                mTotalPlayTime.setContentDescription("\u00A0");
                mCurrentPlayTime.setText(mContext.getString(R.string.default_time));
                mCurrentPlayTime.setContentDescription("\u00A0");
            }
        }
    }

    private void updatePlayerProgressUI() {
        updatePlayerProgressUI(mPlayer.getCurrentPosition());
    }

    /**
     * The total is in whole seconds, for example 30400 ms shows 30 s. A zero duration resets the
     * bar instead of dividing by zero.
     */
    private void updatePlayerProgressUI(int progress) {
        mTotalPlayTime.setText(FormatUtil.makeTimeString(mContext, mDuration / 1000L));
        mTotalPlayTime.setContentDescription("\u00A0");
        mCurrentPlayTime.setText(FormatUtil.makeTimeString(mContext, calculateSecondsText(progress)));
        mCurrentPlayTime.setContentDescription("\u00A0");
        if (mDuration > 0) {
            mProgress.setProgress(calculateProgress(progress));

        } else {
            resetProgressBar();
        }
    }

    /**
     * Converts milliseconds to the 0..1000 bar scale, truncating. For example, 7500 of 30000 gives
     * 250.
     */
    protected int calculateProgress(int progress) {
        return (int) ((double) progress / mDuration * 1000.0);
    }

    /**
     * Rounds to the nearest second but caps the result at the total's whole seconds. For example,
     * with a 29700 ms clip, position 29600 rounds to 30, which is capped to 29 to match the total
     * label.
     */
    protected long calculateSecondsText(int progress) {
        long whole = Math.round((double) progress / 1000);
        return whole > Math.floor((double) mDuration / 1000) ? (long) Math.floor(
                (double) mDuration / 1000) : whole;
    }

    /**
     * For a local message, the welcome-listened preference and its event are recorded only the
     * first time. An unread message is marked read; a read one logs a replay event.
     */
    private void markMessageRead() {
        VVMLog.d(TAG, "markMessageRead");
        if (mMessageInfo != null) {
            if (mMessageInfo.isLocalMessage()) {
                Preferences prefs = Preferences.getPreferences(mContext);
                if (!prefs.isWelcomeListened()) {
                    prefs.setWelcomeListened(true);
                    VVMLog.d("VVM_Analytics", "VoicemailsPlayer.java: log Welcome message listened");
                    ExternalLogger.logEvent("Welcome message listened");
                }
            }

            if (mMessageInfo.unread) {
                VoicemailsUtility.markMessageRead(mContext, mMessageInfo);
            } else {
                VVMLog.d("VVM_Analytics", "VoicemailsPlayer.java: reportEvent Already viewed message listened again");
                ExternalLogger.logEvent("Already viewed message listened again");
            }
        }
    }

    /**
     * While set, playOrPause prepares the player but does not start it.
     */
    public void setPlayerPaused(boolean paused) {
        keepPlayerPaused = paused;
    }

    /**
     * Callbacks fired from the state hooks above. onPlayFailed comes after the re-prepare attempt
     * and panel reset.
     */
    public interface VoicemailsPlayerListener {
        void onPlayStart();

        void onPlayPause();

        void onPlayStop();

        void onPlayCompleted();

        void onPlayFailed();
    }

}
