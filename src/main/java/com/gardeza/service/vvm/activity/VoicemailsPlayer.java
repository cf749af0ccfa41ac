/*
 * Drives playback of one voicemail or bundled audio clip through a MediaPlayer and keeps a player
 * panel in step with it: a play/pause button, time labels, a 0–1000 progress bar, a speaker toggle
 * and call, send and mark-unread buttons. setupPlayer registers audio-controller listeners, stops
 * any current playback and prepares the player synchronously from a raw resource, a cached
 * greeting file or the content URI. playOrPause, play, pause and stop then move it between states.
 * Each start, pause, stop, completion or failure runs through onPlayerStateChanged, which takes or
 * drops the wake lock, audio focus and queued refreshes and redraws the panel before an optional
 * listener is told. While playing, refreshNow reschedules itself through VoicemailsHandler about
 * once per second of playback.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.audio.AudioController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Acts as the seek bar's listener, so user drags seek the player, and is passed as the refresh
 * target to mHandler.refreshProgressBar.
 */
public class VoicemailsPlayer implements SeekBar.OnSeekBarChangeListener,
  VoicemailsHandler.RefreshMsgListener
{
  private ImageButton mPausePlayButton;
  private TextView mTotalPlayTime;
  private TextView mCurrentPlayTime;
  private ProgressBar mProgress;
  private ToggleButton mSpeakerPhoneButton;
  private PowerManager.WakeLock mWakeLock;
  private final VoicemailsHandler mHandler;
  private final Context mContext;
  /**
   * Length in ms used as the denominator for the progress bar and the total-time label; -1 before
   * any prepare, clamped to at least 0 in onPrepared, and set to 0 by stop.
   */
  private int mDuration = -1;
  /**
   * Position in ms saved by preservedRelease; -1 means nothing is saved. initializePlayer seeks to
   * it once after the next prepare and resets it.
   */
  private int mPreservedPlayerPosition = -1;
  /**
   * True only between a successful prepare in initializePlayer and the next stop or
   * preservedRelease; isPlaying, seek, softStop and refreshNow check it before touching mPlayer.
   */
  private boolean mInitialized;
  /**
   * Set by a pause and cleared by start, stop, completion and failure; queueNextRefresh schedules
   * nothing while it is set.
   */
  private boolean mPaused;
  /**
   * Set by the completion callback so isPlaying reports false; cleared by playOrPause and by each
   * new prepare.
   */
  private boolean mOnPlayCompleted;
  /**
   * When true, playOrPause still prepares the player but does not start it.
   */
  private boolean keepPlayerPaused;
  private VoicemailsPlayerListener mVoicemailsPlayerListener;
  /**
   * True only between onStartTrackingTouch and onStopTrackingTouch; makes a user seek redraw at
   * once.
   */
  private boolean mFromTouch;
  /**
   * Target position in ms of the latest user seek; -1 when none is pending.
   */
  private long mPosOverride = -1;
  private MessageInfo mMessageInfo;
  /**
   * File in the cache directory that is played whenever the content URI's path lies inside that
   * directory.
   */
  private final String TEMP_GREETING_FILE_NAME = "greeting.amr";
  private AudioController mAudioController;
  private AudioController.SpeakerphoneStateChangeListener mSpeakerStateListener;
  private AudioController.AudioFocusChangeListener mAudioFocusChangeListener;
  /**
   * Source to play; its second path segment selects a bundled clip when it matches one of the
   * known names.
   */
  private Uri mContentUri;

  /**
   * Builds only the handler and an unheld wake lock; a source (setMessagePlayerInfo or
   * setContentUri) and a panel (setMessagePlayerPanel) must follow before playback can work.
   */
  public VoicemailsPlayer(Context context)
  {
    mContext = context;
    mAudioController = AudioController.getInstance(mContext);
    mHandler = new VoicemailsHandler(mContext);
    PowerManager pm = (PowerManager) context.getSystemService("power");
    // The lock starts unheld; onPlayerStateChanged acquires it when playback starts, and every
    // stop, pause or release path frees it.
    mWakeLock = pm.newWakeLock(536870922, "");
  }

  /**
   * Null until initializePlayer creates it and again after release or preservedRelease; otherwise
   * the same instance is reused, since stop resets it to the idle state.
   */
  private MediaPlayer mPlayer = null;

  /**
   * The order matters: the message sets mContentUri without preparing, the panel binds the views,
   * and only then does setupPlayer prepare and draw against both.
   */
  public VoicemailsPlayer(Context context, MessageInfo msgInfo,
      View vm_player_panel)
  {
    this(context);
    setMessagePlayerInfo(msgInfo, false);
    setMessagePlayerPanel(vm_player_panel);
    setupPlayer();
  }

  public void setMessagePlayerInfo(MessageInfo msgInfo)
  {
    setMessagePlayerInfo(msgInfo, true);
  }

  /**
   * A null message only logs, so the previous message and URI stay in place; needsetup re-prepares
   * at once for the new URI.
   */
  private void setMessagePlayerInfo(MessageInfo msgInfo, boolean needsetup)
  {
    if (msgInfo == null)
    {
      Log.d("VoicemailsPlayer", "setMessageInfo: null");
    }
    else
    {
      Log.d("VoicemailsPlayer", "setMessageInfo: uri = " + msgInfo.attachmentUri);
      mMessageInfo = msgInfo;
      mContentUri = Uri.parse(mMessageInfo.attachmentUri);
      if (needsetup)
      {
        setupPlayer();
      }
    }
  }

  /**
   * The panel must contain the progress bar and both time labels, since setMax runs here and
   * updatePlayerUI writes the labels without null checks; the other buttons are optional.
   */
  public void setMessagePlayerPanel(View vm_player_panel)
  {
    Log.d("VoicemailsPlayer", "setMessagePlayerPanel");
    mCurrentPlayTime = (TextView) vm_player_panel.findViewById(R.id.currenttime);
    mTotalPlayTime = (TextView) vm_player_panel.findViewById(R.id.totaltime);
    mProgress = (ProgressBar) vm_player_panel.findViewById(R.id.progress);
    // Progress uses a 0–1000 scale: at 15000 ms of a 60000 ms message, updatePlayerProgressUI
    // shows 250, and a drag to 250 maps back to 250 × 60000 / 1000 = 15000 ms.
    mProgress.setMax(1000);
    mProgress.setIndeterminate(false);
    mProgress.setEnabled(false); // disable until we've started loading

    mPausePlayButton = (ImageButton) setImageButton(vm_player_panel,
        R.id.playPauseButton);
    mSpeakerPhoneButton = (ToggleButton) setButton(vm_player_panel,
        R.id.speakerButton);
    ImageButton buttonPlay = (ImageButton) vm_player_panel.findViewById(R.id.playPauseButton);
    ToggleButton buttonSpeaker = (ToggleButton) vm_player_panel.findViewById(R.id.speakerButton);

    if (buttonPlay != null)
    {
      buttonPlay.setImageResource(R.drawable.play_button_selector);
    }
    final View callbackButton = setButtonView(vm_player_panel, R.id.callButton);
    final View sendButton = setButtonView(vm_player_panel, R.id.sendButton);
    final View markUnreadButton = setButtonView(vm_player_panel, R.id.markUnreadButton);

    if (buttonPlay != null)
    {
      buttonPlay.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // The message is marked read before playback toggles, so even a pause click counts as
          // listening.
          markMessageRead();
          v.setTag(R.id.isPlayed, true);
          playOrPause();
        }
      });
    }
    if (buttonSpeaker != null)
    {
      buttonSpeaker.setContentDescription(mContext.getString(R.string.player_speaker));
      buttonSpeaker.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          HashMap<String, String> parameters = new HashMap<String, String>();
          parameters.put("where", "message view");
          Log.d("VVM_Analytics", "ListPlayerFragment.java: reportEvent Toggle speaker " + parameters);
          FlurryAgent.logEvent("Toggle speaker", parameters);
          toggleSpeakerPhone();
        }
      });
    }

    // Can't call back or send on unknown caller name
    if (callbackButton != null)
    {
      // The number is checked once, when the panel is bound: an empty number or "Unknown" in any
      // letter case disables the button for good, even if a later message has a number.
      if ((mMessageInfo != null) && !TextUtils.isEmpty(mMessageInfo.phoneNumber) &&
            !mMessageInfo.phoneNumber.equalsIgnoreCase("Unknown"))
      {
        callbackButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            // pause playback if needed
            if (isPlaying())
            {
              // Playback is paused before the call is handed off so the two audio paths don't
              // overlap.
              pause();
            }
            VoicemailsUtility.callBack(mContext, mMessageInfo.phoneNumber);
          }
        });
      }
      else
      {
        callbackButton.setEnabled(false);
      }
    }
    if (sendButton != null)
    {
      if ((mMessageInfo != null) && !TextUtils.isEmpty(mMessageInfo.phoneNumber) &&
            !mMessageInfo.phoneNumber.equalsIgnoreCase("Unknown"))
      {
        sendButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            // pause playback if needed
            if (isPlaying())
            {
              // Same pause-before-handoff as the call button, here before composing a reply.
              pause();
            }
            VoicemailsUtility.sendMessageBack(mContext, mMessageInfo.phoneNumber);
          }
        });
      }
      else
      {
        sendButton.setEnabled(false);
      }
    }
    if (markUnreadButton != null)
    {
      // Mark unread button should not be enabled if the message is unread
      markUnreadButton.setEnabled(mMessageInfo != null && !mMessageInfo.unread);
    }

    // Draws the not-yet-prepared state: controls disabled and default times, until setupPlayer
    // prepares a source.
    updatePlayerUI();
  }

  /**
   * Looks up a button, makes it non-focusable and enabled, and returns it, or null if the panel
   * lacks it, which callers must check.
   */
  private ImageButton setImageButton(View vm_player_panel, int id)
  {
    ImageButton buttonView = (ImageButton) vm_player_panel.findViewById(id);
    if (null != buttonView)
    {
      buttonView.setFocusable(false);
      buttonView.setEnabled(true);
    }
    return buttonView;
  }

  /**
   * Same as setImageButton for any view type.
   */
  private View setButtonView(View vm_player_panel, int id)
  {
    View buttonView = vm_player_panel.findViewById(id);
    if (null != buttonView)
    {
      buttonView.setFocusable(false);
      buttonView.setEnabled(true);
    }
    return buttonView;
  }

  /**
   * Same as setImageButton but cast to Button, which ToggleButton extends.
   */
  private Button setButton(View vm_player_panel, int id)
  {
    Button button = (Button) vm_player_panel.findViewById(id);
    if (null != button)
    {
      button.setFocusable(false);
      button.setEnabled(true);
    }
    return button;
  }

  /**
   * Each listener is created and registered only while its field is null, so repeated setupPlayer
   * calls add no duplicates; unregistering nulls the fields so the next setup registers again.
   */
  private void registerAudioControllerListeners()
  {
    // speaker state
    if (mSpeakerStateListener == null)
    {
      mSpeakerStateListener = new AudioController.SpeakerphoneStateChangeListener()
      {
        @Override
        public void onSpeakerphoneStateChanged(boolean on)
        {
          if (mSpeakerPhoneButton != null)
          {
            // Keeps the toggle in step when the speaker route changes somewhere else.
            mSpeakerPhoneButton.setChecked(on);
          }
        }
      };
      AudioController.getInstance(mContext)
          .addSpeakerphoneStateChangeListener(mSpeakerStateListener);
    }

    // audio focus
    if (mAudioFocusChangeListener == null)
    {
      mAudioFocusChangeListener = new AudioController.AudioFocusChangeListener()
      {
        @Override
        public void onAudioFocusChanged(boolean focusGain)
        {
          if (!focusGain)
          {
            // Lost the audio focus, pause the media player if needed
            if (isPlaying())
            {
              // playOrPause takes its pause branch here because isPlaying was just checked, so the
              // normal pause callbacks run.
              playOrPause();
            }
          }
          // focusGain, do nothing
        }

        @Override
        public void onAudioModeChanged(int mode)
        {
        }
      };
      AudioController.getInstance(mContext)
          .addAudioFocusChangeListener(mAudioFocusChangeListener);
    }
  }

  private void unregisterAudioControllerListeners()
  {
    if (mSpeakerStateListener != null)
    {
      AudioController.getInstance(mContext)
          .removeSpeakerphoneStateChangeListener(mSpeakerStateListener);
      mSpeakerStateListener = null;
    }

    if (mAudioFocusChangeListener != null)
    {
      AudioController.getInstance(mContext)
          .removeAudioFocusChangeListener(mAudioFocusChangeListener);
      mAudioFocusChangeListener = null;
    }
  }

  public boolean isInitialized()
  {
    return mInitialized;
  }

  /**
   * A still-prepared player only has its speaker toggle resynced; otherwise it is prepared again,
   * which also seeks to any position saved by preservedRelease.
   */
  public void restore()
  {
    if (mInitialized)
    {
      Log.d("VoicemailsPlayer", "-----aborted restore: player initialized-----");
      restoreVVMSpeakerphoneMode();
    }
    else
    {
      Log.d("VoicemailsPlayer", ">>>>>>>>>>>>>>>player restore<<<<<<<<<<<<<<<");
      setupPlayer();
      updatePlayerUI();
      Log.d("VoicemailsPlayer", "<<<<<<<<<<<<<<<player restore>>>>>>>>>>>>>>>");
    }
  }

  /**
   * Frees the MediaPlayer but keeps the place: playback is paused, the position saved and
   * mInitialized cleared, so the next restore re-prepares and seeks back. Stop is never called, so
   * the listener sees a pause rather than a stop.
   */
  public void preservedRelease()
  {
    Log.d("VoicemailsPlayer", ">>>>>>>>>>>>>>>preserved player release<<<<<<<<<<<<<<<");
    if (mInitialized)
    {
      if (mPlayer.isPlaying())
      {
        playOrPause();
      }
      // The position must be read before reset below, which discards it.
      mPreservedPlayerPosition = mPlayer.getCurrentPosition();
      mInitialized = false;
    }

    if (mPlayer != null)
    {
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
      Log.d("VoicemailsPlayer", "mediaPlayer resource released");
    }
    if ((mWakeLock != null) && mWakeLock.isHeld())
    {
      mWakeLock.release();
    }

    unregisterAudioControllerListeners();
    Log.d("VoicemailsPlayer", "<<<<<<<<<<<<<<<preserved player release>>>>>>>>>>>>>>>");
  }

  /**
   * stop runs first so the listener hears onPlayStop and flags clear; with mPlayer nulled, the
   * next initializePlayer builds a new instance.
   */
  public void release()
  {
    Log.d("VoicemailsPlayer", "release");
    stop();
    if (mPlayer != null)
    {
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
    }

    if ((mWakeLock != null) && mWakeLock.isHeld())
    {
      mWakeLock.release();
    }

    unregisterAudioControllerListeners();
  }

  /**
   * Pauses around the route switch and resumes after it, calling mPlayer directly so no state
   * callbacks fire and the wake lock and focus are kept.
   */
  public void toggleSpeakerPhone()
  {
    Log.d("VoicemailsPlayer", "toggleSpeakerPhone");

    boolean wasPlaying = isPlaying();
    if (wasPlaying)
    {
      mPlayer.pause();
    }

    if (mSpeakerPhoneButton != null)
    {
      // Android flips a ToggleButton's checked state before onClick runs, so isChecked is the
      // route the user just asked for; without a toggle the current route is simply inverted.
      mAudioController.setSpeakerphoneOn(mSpeakerPhoneButton.isChecked());
    }
    else
    {
      boolean onSpeaker = AudioController.getInstance(mContext).isSpeakerphoneOn();
      mAudioController.setSpeakerphoneOn(!onSpeaker);
    }

    if (wasPlaying)
    {
      mPlayer.start();
    }
  }

  /**
   * disablePlayer calls stop, which always leaves mInitialized false, so the branch below runs on
   * every call and the source is prepared again from scratch.
   */
  private void setupPlayer()
  {
    restoreVVMSpeakerphoneMode();

    registerAudioControllerListeners();

    disablePlayer();

    if (!mInitialized)
    {
      Log.d("VoicemailsPlayer", "Setup, set player");
      // Only a SeekBar accepts drags; a plain ProgressBar just shows progress.
      if (mProgress instanceof SeekBar)
      {
        SeekBar seeker = (SeekBar) mProgress;
        seeker.setOnSeekBarChangeListener(this);
      }

      try
      {
        initializePlayer();
      }
      catch (IOException e)
      {
        Log.e("VoicemailsPlayer", "setupPlayer failed", e);
        // A failed prepare leaves the controls disabled; unlike playOrPause, no listener is told
        // here.
        disablePlayer();
      }
    }
  }

  /**
   * Shows "0:00" and an empty bar; used after completion, by softStop, when unprepared and when no
   * duration is known.
   */
  private void resetProgressBar()
  {
    if (null != mProgress)
    {
      mCurrentPlayTime.setText("0:00");
      mProgress.setProgress(0);
    }
  }

  /**
   * stop releases the wake lock through onPlayStopped only for a prepared player; the explicit
   * release here covers the unprepared case.
   */
  private void disablePlayer()
  {
    stop();
    if ((mWakeLock != null) && mWakeLock.isHeld())
    {
      mWakeLock.release();
    }
    updatePlayerUI();
  }

  private void initializePlayer() throws IOException
  {
    // Called straight from playOrPause too, so any earlier state is torn down and mPlayer is back
    // in the idle state before a new data source is set.
    disablePlayer();

    if (mPlayer == null)
    {
      mPlayer = new MediaPlayer();
    }

    // Play through the voice call stream
    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

    // onPlayCompleted marks the clip finished and clears the bar; the rewind to 0 makes the next
    // play start from the beginning.
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
        onPlayCompleted();
        mPlayer.seekTo(0);
      }
    });
    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      @Override
      public void onPrepared(MediaPlayer mp)
      {
        // MediaPlayer.getDuration returns -1 when no duration is known, which is clamped to 0 so
        // progress math skips the division.
        mDuration = mPlayer.getDuration();
        if (mDuration < 0)
        {
          mDuration = 0;
        }

        if (mSpeakerPhoneButton != null)
        {
          mSpeakerPhoneButton.setEnabled(true);
        }
        if (mProgress != null)
        {
          mProgress.setEnabled(true);

          updatePlayerUI();
        }
      }
    });

    if (mContentUri != null)
    {
      Log.d("VoicemailsPlayer", "Init player, content URI = " + mContentUri);
      int resId = 0;
      // The URI must have at least two path segments; the second names the bundled clip, for
      // example "welcome-paid" selects R.raw.paid_welcome.
      String path = mContentUri.getPathSegments().get(1);

      // Bundled messages are played from the raw resources
      if (path.equals("welcome-paid"))
      {
        resId = R.raw.paid_welcome;
      }
      else if (path.equals("welcome-free-vm2t"))
      {
        resId = R.raw.vm2t_welcome;
      }
      else if (path.equals("welcome-free-no-vm2t"))
      {
        resId = R.raw.no_vm2t_welcome;
      }
      else if (path.equals("welcome-no-vm2t"))
      {
        resId = R.raw.no_vm2t;
      }
      else if (path.equals("trial-vm2t-congrats"))
      {
        resId = R.raw.vm2t_free_trial_congrats;
      }
      else if (path.equals("trial-vm2t-ending"))
      {
        resId = R.raw.vm2t_trial_five_days_left;
      }
      else if (path.equals("trial-vm2t-ended"))
      {
        resId = R.raw.vm2t_trial_ended;
      }
      else if (path.equals("welcome-upsell-multiline"))
      {
        resId = R.raw.multiline_welcome;
      }
      // resId stays 0 when no name matched, falling through to the file and URI sources.
      if (resId != 0)
      {
        // A raw resource sits inside the app package, so it is played through the package file's
        // descriptor with its offset and length.
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
        mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      }
      else if (mContentUri.getPath().contains(mContext.getCacheDir().getPath()))
      {
        FileInputStream fileInputStream = null;
        try
        {
          File messageFile = new File(mContext.getCacheDir().getPath(), TEMP_GREETING_FILE_NAME);

          fileInputStream = new FileInputStream(messageFile);
          mPlayer.setDataSource(fileInputStream.getFD());
          if (fileInputStream != null)
          {
            fileInputStream.close();
          }
        }
        catch (Exception e)
        {
          Log.e("VoicemailsPlayer", e.getMessage());
          e.printStackTrace();
          throw new IOException(e);
        }
      }
      else
      {
        // Any other URI, such as a content URI, is resolved by MediaPlayer through the context.
        mPlayer.setDataSource(mContext, mContentUri);
      }

      // prepare blocks the calling thread; mInitialized is set only after it returns, so a thrown
      // exception leaves the player unprepared.
      mPlayer.prepare(); // blocks
      mInitialized = true;
      mOnPlayCompleted = false;
      // Restores the place saved by preservedRelease; resetting to -1 means only the first prepare
      // after that release uses it.
      if (mPreservedPlayerPosition != -1)
      {
        mPlayer.seekTo(mPreservedPlayerPosition);
        mPreservedPlayerPosition = -1;
        updatePlayerProgressUI();
      }
    }
    if (mPausePlayButton != null)
    {
      mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
    }
  }

  /**
   * mInitialized is tested first, so mPlayer is never touched when unprepared, and a finished clip
   * counts as not playing.
   */
  public boolean isPlaying()
  {
    return mInitialized && mPlayer.isPlaying()
      && !isCompleted();
  }

  public boolean isCompleted()
  {
    return mOnPlayCompleted;
  }

  public void playOrPause()
  {
    Log.d("VoicemailsPlayer", "playOrPause");
    try
    {
      // Clearing completion first lets a finished clip, already rewound by the completion
      // listener, start again instead of being treated as done.
      mOnPlayCompleted = false;
      if (isPlaying())
      {
        pause();
      }
      else
      {
        if (!mInitialized)
        {
          initializePlayer();
        }
        if (!keepPlayerPaused)
        {
          play();
        }
      }
      // A zero delay asks the handler for an immediate refresh so the panel reflects the new state
      // at once.
      mHandler.refreshProgressBar(0L, this);
    }
    catch (IOException e)
    {
      // Any prepare failure disables the controls and reports onPlayFailed to the listener.
      Log.e("VoicemailsPlayer", "playOrPause failed", e);
      disablePlayer();
      onPlayFailed();
    }
  }

  /**
   * Needs a prepared player. If audio focus is refused, nothing starts and no state or listener
   * changes.
   */
  public void play()
  {
    Log.d("VoicemailsPlayer", "play");

    if (mAudioController.requestAudioFocus())
    {
      mPlayer.start();
      onPlayStarted();
      if (mPausePlayButton != null)
      {
        mPausePlayButton.setContentDescription(mContext.getString(R.string.pause));
      }
    }
  }

  /**
   * Needs a prepared player; callers check isPlaying first.
   */
  public void pause()
  {
    Log.d("VoicemailsPlayer", "pause");

    mPlayer.pause();
    onPlayPaused();
    if (mPausePlayButton != null)
    {
      mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
    }
  }

  /**
   * Rewinds to the start but keeps the player prepared, unlike stop, and calls no listener method.
   */
  public void softStop()
  {
    if (isPlaying())
    {
      pause();
    }
    if (mInitialized)
    {
      mPlayer.seekTo(0);
    }
    mPaused = false;
    onPlayerStateChanged(false);
    resetProgressBar();
  }

  public void stop()
  {
    Log.d("VoicemailsPlayer", "stop");

    // stop() is only called on a prepared player; when it is uninitialized the player is only
    // reset, and the flags and the description are cleared.
    if (mInitialized)
    {
      mPlayer.stop();
      mPlayer.reset();
      mInitialized = false;

      onPlayStopped();
    }
    else if (mPlayer != null)
    {
      mPlayer.reset();
    }

    mPaused = false;
    // Duration stays 0 until the next prepare, so progress shows empty meanwhile.
    mDuration = 0;
    if (mPausePlayButton != null)
    {
      mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
    }
  }

  /**
   * Clamps the target into [0, duration] before seeking: 70000 ms on a 60000 ms clip seeks to
   * 60000. Nothing happens while unprepared.
   */
  private long seek(long whereto)
  {
    if (mInitialized)
    {
      if (whereto < 0)
      {
        whereto = 0;
      }
      if (whereto > mPlayer.getDuration())
      {
        whereto = mPlayer.getDuration();
      }
      mPlayer.seekTo((int) whereto);
    }
    return -1;
  }

  public void onStartTrackingTouch(SeekBar bar)
  {
    mFromTouch = true;
  }

  public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
  {
    Log.d("VoicemailsPlayer", "enter onProgressChanged");
    // Skips changes made by code, such as setProgress in updatePlayerProgressUI, so redrawing the
    // bar doesn't seek.
    if (!fromuser)
    {
      return;
    }
    Log.d("VoicemailsPlayer", "from user");

    if (mInitialized)
    {
      // Maps bar units to ms: progress 500 on a 42000 ms clip gives 42000 × 500 / 1000 = 21000.
      mPosOverride = mDuration * progress / 1000;
      Log.d("VoicemailsPlayer", "Seek to position: " + mPosOverride);
      seek(mPosOverride);
      // During a touch drag the labels update at once and the override clears right after seeking.
      if (mFromTouch)
      {
        refreshNow();
        mPosOverride = -1;
      }
    }
  }

  public void onStopTrackingTouch(SeekBar bar)
  {
    mPosOverride = -1;
    mFromTouch = false;
  }

  /**
   * Returns the ms to the next whole second of playback: at 2350 ms it is 1000 - 350 = 650, so
   * label ticks land on second boundaries. Returns 0 when unprepared.
   */
  public long refreshNow()
  {
    Log.d("VoicemailsPlayer", "Refresh now");
    if (!mInitialized)
    {
      return 0;
    }
    long next;
    int pos = mPlayer.getCurrentPosition();
    next = 1000 - (pos % 1000);
    updatePlayerUI();
    if (next > 0)
    {
      queueNextRefresh(next);
    }

    return next;
  }

  private void queueNextRefresh(long delay)
  {
    // The loop ends itself: once paused or not playing, no further refresh is queued.
    if (!mPaused && isPlaying())
    {
      mHandler.refreshProgressBar(delay, this);
    }
  }

  /**
   * Clearing the message means markMessageRead does nothing for this source; the player is
   * prepared again at once.
   */
  public void setContentUri(String mMessageUri)
  {
    mContentUri = Uri.parse(mMessageUri);
    mMessageInfo = null;
    setupPlayer();
  }

  public void setVoicemailsPlayerListener(VoicemailsPlayerListener voicemailsPlayerListener)
  {
    mVoicemailsPlayerListener = voicemailsPlayerListener;
  }

  /**
   * Sets the ms value the progress bar and total label divide by.
   */
  public void setDuration(int duration)
  {
    mDuration = duration;
  }

  public VoicemailsHandler getHandler()
  {
    return mHandler;
  }

  /**
   * Copies the controller's current speaker state into the toggle without changing the route.
   */
  public void restoreVVMSpeakerphoneMode()
  {
    if (mSpeakerPhoneButton != null)
    {
      boolean onSpeaker = AudioController.getInstance(mContext).isSpeakerphoneOn();
      mSpeakerPhoneButton.setChecked(onSpeaker);
    }
  }

  /**
   * Each on* hook updates flags, then onPlayerStateChanged, then the listener, so the listener
   * sees the new state and redrawn panel.
   */
  private void onPlayStarted()
  {
    Log.d("VoicemailsPlayer", "onPlayStarted");

    mPaused = false;
    onPlayerStateChanged(true);

    if (mVoicemailsPlayerListener != null)
    {
      mVoicemailsPlayerListener.onPlayStart();
    }
  }

  private void onPlayPaused()
  {
    Log.d("VoicemailsPlayer", "onPlayPaused");

    mPaused = true;
    onPlayerStateChanged(false);

    if (mVoicemailsPlayerListener != null)
    {
      mVoicemailsPlayerListener.onPlayPause();
    }
  }

  private void onPlayStopped()
  {
    Log.d("VoicemailsPlayer", "onPlayStopped");

    mPaused = false;
    onPlayerStateChanged(false);

    if (mVoicemailsPlayerListener != null)
    {
      mVoicemailsPlayerListener.onPlayStop();
    }
  }

  private void onPlayCompleted()
  {
    Log.d("VoicemailsPlayer", "onPlayCompleted");

    mPaused = false;
    // Makes isPlaying false until playOrPause clears it.
    mOnPlayCompleted = true;
    onPlayerStateChanged(false);

    resetProgressBar();

    if (mVoicemailsPlayerListener != null)
    {
      mVoicemailsPlayerListener.onPlayCompleted();
    }
  }

  private void onPlayFailed()
  {
    Log.d("VoicemailsPlayer", "onPlayFailed");

    mPaused = false;
    onPlayerStateChanged(false);

    if (mVoicemailsPlayerListener != null)
    {
      mVoicemailsPlayerListener.onPlayFailed();
    }
  }

  /**
   * Starting playback only takes the wake lock; every other state gives up audio focus, frees the
   * wake lock and drops queued refreshes before the redraw.
   */
  private void onPlayerStateChanged(boolean isPlaying)
  {
    Log.d("VoicemailsPlayer", "onPlayerStateChanged: playing: " + isPlaying);

    if (isPlaying)
    {
      if ((mWakeLock != null) && !mWakeLock.isHeld())
      {
        mWakeLock.acquire();
      }
    }
    else
    {
      // Always abandon the audio focus when player state changed
      mAudioController.abandonAudioFocus();

      if ((mWakeLock != null) && mWakeLock.isHeld())
      {
        mWakeLock.release();
      }
      mHandler.removeRefreshProgressBarMsg();
    }

    updatePlayerUI();
  }

  /**
   * Three states: playing shows pause and live progress; prepared but idle shows play with the
   * current position; unprepared disables the controls and shows default times.
   */
  private void updatePlayerUI()
  {
    if (mProgress != null)
    {
      if (isPlaying())
      {
        if (mPausePlayButton != null)
        {
          mPausePlayButton.setImageResource(R.drawable.pause_button_selector);
          mPausePlayButton.setEnabled(true);
          mPausePlayButton.setContentDescription(mContext.getString(R.string.pause));
        }
        updatePlayerProgressUI();
      }
      else
      {
        if (mPausePlayButton != null)
        {
          mPausePlayButton.setImageResource(R.drawable.play_button_selector);
          mPausePlayButton.setContentDescription(mContext.getString(R.string.play));
        }

        if (mInitialized)
        {
          if (mPausePlayButton != null)
          {
            mPausePlayButton.setEnabled(true);
          }
          updatePlayerProgressUI();
          if (mProgress != null)
          {
            mProgress.setEnabled(true);
          }
        }
        else
        {
          if (mPausePlayButton != null)
          {
            mPausePlayButton.setEnabled(false);
          }
          resetProgressBar();
          if (mProgress != null)
          {
            mProgress.setEnabled(false);
          }
          mTotalPlayTime.setText(mContext.getString(R.string.default_time));
          mTotalPlayTime.setContentDescription("\u00A0");
          mCurrentPlayTime.setText(mContext.getString(R.string.default_time));
          mCurrentPlayTime.setContentDescription("\u00A0");
        }
      }
    }
  }

  /**
   * Labels show whole seconds (pos / 1000); the bar gets 1000 × pos / mDuration, so 30000 ms of
   * 120000 ms gives 250.
   */
  private void updatePlayerProgressUI()
  {
    int pos = mPlayer.getCurrentPosition();
    mCurrentPlayTime.setText(FormatUtil.makeTimeString(mContext, pos / 1000));
    mCurrentPlayTime.setContentDescription("\u00A0");
    mTotalPlayTime.setText(FormatUtil.makeTimeString(mContext, mDuration / 1000));
    mTotalPlayTime.setContentDescription("\u00A0");
    if (mDuration > 0)
    {
      mProgress.setProgress((int) (1000 * pos / mDuration));
    }
    else
    {
      resetProgressBar();
    }
  }

  /*****
   * markMessageRead
   *
   * This method will mark the current message in mMessageInfo as having been read
   *****/
  private void markMessageRead()
  {
    Log.d("VoicemailsPlayer", "markMessageRead");
    if (mMessageInfo != null)
    {
      // Remember in the preferences that the welcome message was listened to.
      if (mMessageInfo.isWelcomeMessage())
      {
        // The welcome flag is stored once; its analytics event fires only on the first listen.
        Preferences p = Preferences.getPreferences(mContext);
        if (!p.isWelcomeListened())
        {
          p.setWelcomeListened(true);
          Log.d("VVM_Analytics", "VoicemailsPlayer.java: log Welcome message listened");
          FlurryAgent.logEvent("Welcome message listened");
        }
      }

      // Only unread messages are marked through VoicemailsUtility; replays of read ones just log
      // an analytics event.
      if (mMessageInfo.unread)
      {
        VoicemailsUtility.markMessageRead(mContext, mMessageInfo);
      }
      else
      {
        Log.d("VVM_Analytics", "VoicemailsPlayer.java: reportEvent Already viewed message listened again");
        FlurryAgent.logEvent("Already viewed message listened again");
      }
    }
  }

  /**
   * While true, playOrPause prepares the player but leaves it stopped.
   */
  public void setPlayerPaused(boolean isPause)
  {
    keepPlayerPaused = isPause;
  }

  /**
   * Callbacks run on state changes after the player's flags and panel have been updated.
   */
  public interface VoicemailsPlayerListener
  {
    void onPlayStart();

    void onPlayPause();

    void onPlayStop();

    void onPlayCompleted();

    void onPlayFailed();
  }
}
