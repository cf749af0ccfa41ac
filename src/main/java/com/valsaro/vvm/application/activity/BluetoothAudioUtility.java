/*
 * Picks one audio-focus strategy per platform version and keeps it as a process-wide singleton.
 * getInstance chooses by SDK level on first use, each choice created lazily through its holder
 * class, and re-runs init with the given context on every call. Before Froyo, focus requests do
 * nothing; from Froyo on, starting a recording requests transient focus on the voice-call stream
 * and stopping abandons it. The ICS class inherits that behavior unchanged.
 */
package com.valsaro.vvm.application.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * Manages audio focus for the app, depending on the platform version.
 */
public abstract class BluetoothAudioUtility {

	private static BluetoothAudioUtility sInstance = null;

	/**
	 * Initialize the AudioUtility member
	 */
	public static BluetoothAudioUtility getInstance(Context context) {
		if (sInstance == null) {
			int apiVersion = Build.VERSION.SDK_INT;
			if (apiVersion < Build.VERSION_CODES.FROYO) {
				sInstance = BluetoothAudioUtilityPreFroyo.Holder.sInstance;
			} else if (apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				sInstance = BluetoothAudioUtilityFroyoAndBeyond.Holder.sInstance;
			} else {
				sInstance = BluetoothAudioUtilityICS.Holder.sInstance;
			}
		}
		if (sInstance != null) {
			// Runs on every call, so the Froyo-and-later AudioManager is fetched again from the
			// latest context.
			sInstance.init(context);
		}
		return sInstance;
	}

	protected void init(Context context) {
	}

	public abstract void requestAudioFocus(boolean isRecording);

	private static class BluetoothAudioUtilityPreFroyo extends
			BluetoothAudioUtility {

		/**
		 * The holder builds the instance only when first read, so only the chosen class is ever
		 * created.
		 */
		private static class Holder {
			private static final BluetoothAudioUtilityPreFroyo sInstance = new BluetoothAudioUtilityPreFroyo();
		}

		@Override
		public void requestAudioFocus(boolean isRecording) {
		}
	}

	private static class BluetoothAudioUtilityFroyoAndBeyond extends
			BluetoothAudioUtility {

		private static class Holder {
			private static final BluetoothAudioUtilityFroyoAndBeyond sInstance = new BluetoothAudioUtilityFroyoAndBeyond();
		}

		private AudioManager am;

		@Override
		protected void init(Context context) {
			am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public void requestAudioFocus(boolean isRecording) {
			if (isRecording) {
				// A null listener means this class receives no focus-change callbacks.
				am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			} else {
				am.abandonAudioFocus(null);
			}
		}
	}

	@TargetApi(14)
	private static class BluetoothAudioUtilityICS extends
			BluetoothAudioUtilityFroyoAndBeyond {

		private static class Holder {
			private static final BluetoothAudioUtilityICS sInstance = new BluetoothAudioUtilityICS();
		}
	}

}
