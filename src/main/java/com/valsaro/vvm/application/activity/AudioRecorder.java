/*
 * Records a voicemail greeting from the microphone into an AMR file in the app cache directory,
 * and drives a once-per-second time and progress display while recording. recordOrStop toggles
 * between the two states. Starting calls preservedRelease on the player, starts the MediaRecorder,
 * resets the panel and queues ticks through the handler, which calls back refreshNow. Stopping,
 * either by the user or when the tick counter reaches the maximum length, releases the recorder
 * and hands the file to the player. mPosition is elapsed time counted from ticks, not measured
 * from the file, and it decides whether the greeting is long enough to play.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.provider.Util;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements VoicemailsHandler.RefreshMsgListener {

    private static final String TAG = "AudioRecorder";
    private static final String AUDIO_FILE_NAME = "/greeting.amr";
    protected TextView mCurrentPlayTime;
    protected TextView mTotalPlayTime;
    protected ProgressBar mProgress;
    protected VoicemailsHandler mHandler;
    protected VoicemailsPlayer mVoiceMailsPlayer;
    protected ImageButton mPausePlayButton;
    protected boolean mIsRecording = false;
    /**
     * Default maximum of 3 minutes (180000 ms); the constructor replaces it when a default account
     * exists.
     */
    protected long mMaxLen = 1000 * 60 * 3;
    protected Context mContext;
    protected String mPath;
    /**
     * Elapsed recording time in ms, advanced by 1000 on each refreshNow tick rather than read from
     * the recorder; reset to 0 on start and when stop() throws.
     */
    protected long mPosition;
    protected MediaRecorder recorder;
    protected AudioRecorderListener mAudioRecoderListener;
    // Minimum greeting length in milliseconds
    private static final long MIN_GREETING_LEN = 1000;
    /**
     * Integer division, so 1000 / 1000 gives 1 second.
     */
    public static final long MIN_GREETING_LEN_SEC = MIN_GREETING_LEN / 1000;

    public AudioRecorder(Context context, View view, ImageButton pausePlayButton,
                         View panelView, VoicemailsHandler handler, VoicemailsPlayer voicemailsPlayer) {
        this.mContext = context;
        mPath = getTempAudioFileName(mContext);
        this.mPausePlayButton = pausePlayButton;
        mHandler = handler;

        mCurrentPlayTime = (TextView) view.findViewById(R.id.currenttime);
        mTotalPlayTime = (TextView) view.findViewById(R.id.totaltime);

        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        // Progress runs 0..1000 to match the per-mille value computed in refreshNow.
        mProgress.setMax(1000);
        mProgress.setProgress(0);
        mVoiceMailsPlayer = voicemailsPlayer;
        Account account = Util.getDefaultAccount(mContext);
        if (account != null) {
            // The account length is in seconds; multiplying by 1000L keeps long arithmetic, e.g.
            // 60 becomes 60000 ms.
            mMaxLen = account.getGreetingLen() * 1000L;
        }
    }

    /** provides the name of the temporary audio file used to hold the greeting recording
     * @param ctx may be parent activity or application context
     */
    public static String getTempAudioFileName(Context ctx) {
        // AUDIO_FILE_NAME starts with a slash, so it appends directly to the cache directory; the
        // same context always yields the same path, so each recording replaces the last.
        return ctx.getCacheDir().getAbsolutePath() + AUDIO_FILE_NAME;
    }
    public String getRecordingPath() {
        return mPath;
    }

    protected void startRecorder() throws IOException {
        File file = getFileFromPath();
        File parent = file.getParentFile();
        // Missing parent directories are created first; failure throws IOException, which
        // recordOrStop catches and logs.
        if (!parent.exists()) { // if it does not exist, make it
            if (!parent.mkdirs()) {
                throw new IOException("Path to file could not be created.");
            }
        }
        // Removes any earlier greeting so the new recording starts from an empty output.
        deleteAudioFile();
        requestAudioFocus();
        mPosition = 0;
        recorder = getMediaRecorder();
        // On an asynchronous recorder error the recorder is released and cleared but mIsRecording
        // is left unchanged, so stopRecorder later skips stop() because recorder is null.
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError (MediaRecorder mr,int what, int extra){
                VVMLog.d(TAG, "What: " + what + ", extra: " + extra);
                recorder.reset();
                recorder.release();
                recorder =null;
            }
        });
        // MediaRecorder needs the source set before the output format, and the encoder and output
        // file after it, all before prepare(); calls out of this order throw
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(mPath);
        // The recorder itself stops at this duration, separately from the tick counter that ends
        // recording in refreshNow.
        recorder.setMaxDuration((int)mMaxLen);

        try {
            // A prepare failure releases the recorder and returns without throwing, leaving
            // mIsRecording false, so queueNextRefresh in recordOrStop queues nothing.
            recorder.prepare();
        } catch (IOException e) {
            VVMLog.e("VVM", e.getMessage(), e);
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }

        try {
            recorder.start();
            mIsRecording = true;
        }
        catch(RuntimeException e){
            VVMLog.e(TAG, "Recorder start failed", e);
            recorder.reset();
            recorder.release();
            recorder = null;
            mIsRecording = false;
            makeRecordingFailedToast();
            return;
        }

        // onRecord fires only after a successful start.
        if (mAudioRecoderListener != null) {
            mAudioRecoderListener.onRecord();
        }
    }

    /**
     * Encapsulates instantiation of MediaRecorder so subclasses can supply their own.
     */
    protected MediaRecorder getMediaRecorder() {
        return new MediaRecorder();
    }

    /**
     * Shows a toast that recording failed. Toast requires a UI Thread/Looper.
     */
    protected void makeRecordingFailedToast() {
        Toast.makeText(mContext, mContext.getString(R.string.recording_failed),
            Toast.LENGTH_LONG).show();

    }

    public void stopRecorder() {
        // Returns at once unless recording, so a second call does not touch the recorder or audio
        // focus.
        if (mIsRecording) {
            mIsRecording = false;
            mPausePlayButton.setEnabled(true);
            if (recorder != null) {
                try {
                    // When this throws, the zeroed mPosition below makes isGreetingLongEnough
                    // false, so doneRecording neither restores the player nor loads the file.
                    recorder.stop();
                } catch (RuntimeException exception) {
                    // stop() fails when no valid audio data was received
                    mPosition = 0;
                    VVMLog.d(TAG, "No valid audio/video data has been received when stop() was called", exception);
                } finally {
                    // Release runs in finally so the recorder is freed whether or not stop()
                    // threw.
                    recorder.release();
                    recorder = null;
                }
            }
            // Pairs with requestAudioFocus in startRecorder and runs only in the recording branch.
            abandonAudioFocus();
        }
    }

    public void recordOrStop() {
        try {
            if (!mIsRecording) {
                if (mVoiceMailsPlayer != null) {
                    VVMLog.d(TAG, "releasing old player resources before recording new greeting");
                    // doneRecording calls restore on the player once a long-enough greeting
                    // exists.
                    mVoiceMailsPlayer.preservedRelease();
                }
                startRecorder();
                initPanel();
                mPausePlayButton.setEnabled(false);
                // The first tick runs with no delay; refreshNow then reschedules itself every 1000
                // ms.
                queueNextRefresh(0);
            } else {
                stopAndLoadPlayer();
            }
        } catch (IOException e) {
            VVMLog.e(TAG, "recordOrStop failed", e);
        }
    }

    public void stop() {
        stopRecorder();
        if (mAudioRecoderListener != null) {
            mAudioRecoderListener.onStop();
        }
    }

    protected void stopAndLoadPlayer() {
        stop();
        // The current time last shown by refreshNow becomes the total displayed for the new
        // greeting.
        doneRecording(mCurrentPlayTime.getText());
    }

    protected void doneRecording(CharSequence elapsed) {
        mTotalPlayTime.setText(elapsed);
        mCurrentPlayTime.setText("0:00");
        VVMLog.d(TAG, "Restoring media player resource, prior to loading new greeting");
        if (this.isGreetingLongEnough()) {
            mVoiceMailsPlayer.restore();
        }
        // Cancels pending ticks so refreshNow does not run after recording has ended.
        mHandler.removeRefreshProgressBarMsg();
        mVoiceMailsPlayer.setDuration(-1);
        boolean longEnough = this.isGreetingLongEnough();
        if (longEnough) {
            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                mVoiceMailsPlayer.setContentUri(mPath);
            } else {
                mVoiceMailsPlayer.setContentUri("file://" + mPath);
            }
        }
        // Allow playback to proceed if the loaded greeting is long enough.
        mPausePlayButton.setEnabled(longEnough);
    }

    /**
     * Does nothing when the path is null or the file is absent; the result of delete() is ignored.
     */
    public void deleteAudioFile() {
        if ( mPath != null ) {
            File file = getFileFromPath();
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @NonNull
    protected File getFileFromPath() {
        return new File(mPath);
    }

    protected void queueNextRefresh(long delay) {
        // Ticks are queued only while recording, so they stop once stopRecorder clears the flag.
        if (mIsRecording) {
            mHandler.refreshProgressBar(delay, this);
        }
    }

    protected void initPanel() {
        // The total shows the maximum allowed length, e.g. 180000 ms is formatted as 180 seconds.
        mTotalPlayTime.setText(FormatUtil.makeTimeString(mContext, mMaxLen/1000));
        mCurrentPlayTime.setText("0:00");
        mProgress.setProgress(0);

        // Progress is disabled and any seek listener removed so the bar cannot be dragged during
        // recording.
        mProgress.setEnabled(false);
        if (mProgress instanceof SeekBar) {
            ((SeekBar)mProgress).setOnSeekBarChangeListener(null);
        }
    }

    /**
     * Handler callback per tick: shows mPosition, then either adds 1000 and schedules the next
     * tick in 1000 ms, or, once mPosition reaches mMaxLen, stops and loads the player and returns
     * 0. Example: mMaxLen 180000 and mPosition 90000 give progress 90000*1000/180000 = 500.
     */
    @Override
    public long refreshNow() {
        VVMLog.d(TAG, "Refresh now");

        mCurrentPlayTime.setText(FormatUtil.makeTimeString(mContext, mPosition/1000));
        mProgress.setProgress((int)(mPosition*1000/mMaxLen));

        if (mPosition < mMaxLen) {
            mPosition = mPosition + 1000;
            queueNextRefresh(1000);
            return 1000;
        } else {
            stopAndLoadPlayer(); // not only stop but load the player with data automatically
            return 0;
        }
    }

    public void setAudioStopListener(AudioRecorderListener audioStopListener) {
        mAudioRecoderListener = audioStopListener;
    }

    public boolean isRecording() {
        return this.mIsRecording;
    }

    /**
     * Strictly greater than 1000 ms. The first tick shows 0:00 and sets mPosition to 1000, so
     * stopping before the second tick is too short, and stopping after it (mPosition 2000) passes.
     */
    public boolean isGreetingLongEnough() {
        // The recording length needs to be greater than the minimum greeting length
        return mPosition > MIN_GREETING_LEN;
    }

    protected void requestAudioFocus() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Transient gain on the voice-call stream with a null listener, so no focus-change
        // callbacks arrive.
        am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    protected void abandonAudioFocus() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }


    /**
     * onRecord follows a successful start; onStop follows every stop() call, even when nothing was
     * recording.
     */
    public interface AudioRecorderListener {
        void onRecord();
        void onStop();
    }

}
