/*
 * Records a voicemail greeting from the microphone into an AMR file and drives a progress panel
 * while it records. recordOrStop toggles: starting releases the shared player, prepares and starts
 * MediaRecorder under audio focus, resets the panel and queues a refresh through the handler. Each
 * refresh advances a counted position by one second until the maximum length, then stops. Stopping
 * releases the recorder and audio focus, notifies the listener, and points the player at the
 * recorded file with the elapsed time shown as its total.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.provider.Util;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements VoicemailsHandler.RefreshMsgListener {
	private MediaRecorder recorder;
	private String mPath;
	private boolean mIsRecording = false;
	/**
	 * Elapsed recording time in ms, counted up by refreshNow in one-second steps rather than read
	 * from the recorder.
	 */
	private long mPosition;
	/**
	 * In milliseconds; serves both as the recorder's max duration and as the denominator of the
	 * progress bar.
	 */
	private long mMaxLen = 180000L; // 3 - minute clip
	private final ProgressBar mProgress;
	private final ImageButton mPausePlayButton;
	private final View mRecordStopButton;
	private final VoicemailsPlayer mVoiceMailsPlayer;
	private final TextView mCurrentPlayTime;
	private final TextView mTotalPlayTime;
	private AudioRecorderListener mAudioRecoderListener;
	private final VoicemailsHandler mHandler;
	private final Context mContext;
	private BluetoothAudioUtility mBluetoothAudioUtility;

	public AudioRecorder(Context context, View progress_panel,
			ImageButton pausePlayButton, View recordStopButton,
			VoicemailsHandler handler, VoicemailsPlayer voiceMailsPlayer) {
		mContext = context;
		// Chosen once here from the storage state at construction time.
		mPath = getTempAudioFileName(context);

		mPausePlayButton = pausePlayButton;
		mRecordStopButton = recordStopButton;
		mHandler = handler;
		mCurrentPlayTime = (TextView) progress_panel
				.findViewById(R.id.currenttime);
		mTotalPlayTime = (TextView) progress_panel.findViewById(R.id.totaltime);
		mProgress = (ProgressBar) progress_panel.findViewById(R.id.progress);
		// Progress runs in tenths of a percent, so 1000 means the whole maximum length.
		mProgress.setMax(1000); // integer map of 0% to 100%
		mProgress.setProgress(0);
		mVoiceMailsPlayer = voiceMailsPlayer;
		
		Account account = Util.getDefaultAccount(mContext);
		if (account != null){
			// The account value times 1000; e.g. 60 gives a 60000 ms limit in place of the
			// three-minute default.
			mMaxLen = account.getGreetingLen() * 1000; //set the greeting length from the account
		}
		mBluetoothAudioUtility = BluetoothAudioUtility.getInstance(context);
	}

	// Record to the path if we have external storage, otherwise use the cache
	// dir.
	public static String getTempAudioFileName(Context context) {
		// Both branches use the same file name, so each new recording replaces the previous one.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return context.getCacheDir().getAbsolutePath() + "/greeting.amr";
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/greeting.amr";
		}
	}

	public String getRecordingPath() {
		return mPath;
	}

	private void startRecorder() throws IOException {
		File f = new File(mPath);
		File d = f.getParentFile();
		// A parent directory that cannot be created surfaces as an IOException, which recordOrStop
		// logs.
		if (!d.exists()) {
			if (!d.mkdirs()) {
				throw new IOException("Path to file could not be created.");
			}
		}

		// Any earlier greeting at this path is removed before a new recording starts.
		deleteAudioFile();

		mBluetoothAudioUtility.requestAudioFocus(true);
		mPosition = 0;
		// A leftover recorder is reused; MediaRecorder needs source, format, encoder and output
		// file set in this order before prepare.
		if (recorder == null)
			recorder = new MediaRecorder();

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(mPath);
		// MediaRecorder enforces the same limit that refreshNow counts toward.
		recorder.setMaxDuration((int) mMaxLen);

		try {
			recorder.prepare();
		} catch (IOException e) {
			// On prepare failure the recorder is discarded and the method returns normally with
			// mIsRecording false, so the refresh recordOrStop queues afterwards does nothing.
			Log.e("VVM", e.getMessage());
			recorder.reset();
			recorder.release();
			recorder = null;
			return;
		}
		try {
			recorder.start();
			mIsRecording = true;
		} catch (RuntimeException rte) {
			Log.e("VVM", "Recorder start failed", rte);
			recorder.reset();
			recorder.release();
			recorder = null;
			mIsRecording = false;
			Toast.makeText(mContext,
					mContext.getString(R.string.recording_failed),
					Toast.LENGTH_LONG).show();
			return;
		}

		// The listener hears onRecord only after a successful start.
		if (mAudioRecoderListener != null) {
			mAudioRecoderListener.onRecord();
		}

	}
	
	public void stopRecorder() {
		// Does nothing unless recording, so a second call has no effect.
		if (mIsRecording) {
			mIsRecording = false;
			mPausePlayButton.setEnabled(true);
			if (recorder != null) {
				// stop() can throw a RuntimeException when no valid audio was captured; it is
				// logged and the recorder is still released.
				try {
					recorder.stop();
				} catch (RuntimeException rte) {
					Log.e("VVM", "Recorder stop failed", rte);
				}
				recorder.release();
				recorder = null;
			}

			// Gives back the focus requested in startRecorder.
			mBluetoothAudioUtility.requestAudioFocus(false);
		}
	}

	public void recordOrStop() {
		try{
		if (!mIsRecording) {
			if (mVoiceMailsPlayer != null) {
				Log.d("AudioRecorder","releasing old player resources before recording new greeting");
				// Frees the player before the microphone opens; doneRecording later calls restore
				// on it.
				mVoiceMailsPlayer.preservedRelease();
			}
			startRecorder();
			initPanel();

			mPausePlayButton.setEnabled(false);
			// A zero delay makes the first refresh show 0:00 at once.
			queueNextRefresh(0); // refresh progress for next immediately
		} else {
			stopAndLoadPlayer();
		}
		} catch (IOException ex){
			Log.e("AudioRecorder","recordOrStop failed", ex);
		}
	}

	public void stop() {
		stopRecorder();

		if (mAudioRecoderListener != null) {
			mAudioRecoderListener.onStop();
		}
	}

	private void stopAndLoadPlayer() {
		stop();
		// The elapsed time on screen at the moment of stopping becomes the total shown for
		// playback.
		doneRecording(mCurrentPlayTime.getText());
	}

	private void doneRecording(CharSequence charSequence) {
		mTotalPlayTime.setText(charSequence);
		mCurrentPlayTime.setText("0:00");

		Log.d("AudioRecorder",
				"Restoring media player resource, prior to loading new greeting");
		mVoiceMailsPlayer.restore(); // renew media player
		mHandler.removeRefreshProgressBarMsg();
		mVoiceMailsPlayer.setDuration((int) -1);
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			mVoiceMailsPlayer.setContentUri(mPath);
		} else {
			mVoiceMailsPlayer.setContentUri("file://" + mPath);
		}
		mPausePlayButton.setEnabled(true);
	}

	public void deleteAudioFile() {
		if (mPath != null) {
			File tempFile = new File(mPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	private void queueNextRefresh(long delay) {
		// Refreshes stop being queued as soon as recording ends.
		if (mIsRecording)
			mHandler.refreshProgressBar(delay, this);
	}

	private void initPanel() {
		mTotalPlayTime.setText(FormatUtil.makeTimeString(mContext,
				mMaxLen / 1000L));
		mCurrentPlayTime.setText("0:00");

		mProgress.setProgress(0);
		mProgress.setEnabled(false);
		if (mProgress instanceof SeekBar) {
			SeekBar seeker = (SeekBar) mProgress;
			seeker.setOnSeekBarChangeListener(null);
		}
	}

	@Override
	// VoicemailsHandler.RefreshMsgListener
	public long refreshNow() {
		mCurrentPlayTime.setText(FormatUtil.makeTimeString(mContext, mPosition
				/ 1000L));
		// E.g. at 45000 ms of 180000 the bar shows 250 of 1000.
		mProgress.setProgress((int) (1000 * mPosition / mMaxLen));
		long next_update;
		// Trace with 180000: refreshes at 0, 1000, ... 179000 each add 1000; at 180000 the else
		// branch stops recording and loads the player.
		if (mPosition < mMaxLen) {
			next_update = 1000L;
			mPosition += next_update;
			queueNextRefresh(next_update);
		} else {
			next_update = 0;
			stopAndLoadPlayer();
		}
		return next_update;
	}

	public void setAudioStopListener(AudioRecorderListener listener) {
		mAudioRecoderListener = listener;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public interface AudioRecorderListener {
		public void onStop();

		public void onRecord();
	}

	public boolean isGreetingLongEnough() {
		// The first refresh at 0 delay sets 1000 and the next, a second later, sets 2000, so this
		// turns true about one second into recording.
		return (mPosition > 1000L);
	}

}
