/*
 * Tracks a session that spans activities, using static state shared by every caller. A pause
 * schedules the session end on the main looper after SESSION_END_DELAY milliseconds, and a resume
 * inside that window cancels it, so moving between activities keeps one session. Starting a
 * session saves the phone's speakerphone state, resets the new-message counter and cancels system
 * notifications. Ending it turns the app speaker off, restores the saved state and removes pending
 * sender updates.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.service.MailService;

/**
 * Controls VVM Session operations.
 *
 */
public final class VVMSession {
    private static final String TAG = "VVMSession";
    private static final int SESSION_END_DELAY = 600;

    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Context mAppContext = null;

    private static boolean mSessionEnded = true;
    private static boolean mIsSpeakerOnExternalValue = false;

    /**
     * Runs the end callbacks before marking the session ended, so isSessionEnded reports false
     * until teardown has finished.
     */
    private static Runnable mOnSessionEnded = new Runnable() {
        @Override
        public void run() {
            onSessionEnded();
            setSessionEnded(true);
        }
    };

    private VVMSession() {
    }

    private static void updateAppContext(Context context) {
        if (context == null) {
            VVMLog.e(TAG, "updateAppContext failed! Context is null.");
            return;
        }

        // Stores the application context rather than the given one, so the static field never
        // holds an activity.
        if (mAppContext == null || mAppContext != context.getApplicationContext()) {
            mAppContext = context.getApplicationContext();
        }
    }

    public static boolean isSessionEnded() {
        return mSessionEnded;
    }

    private static void setSessionEnded(boolean sessionEnded) {
        mSessionEnded = sessionEnded;
    }

    public static void activityResumed(Context context) {
        updateAppContext(context);

        // Cancelling the pending end first means a pause followed by a resume within the delay
        // neither ends nor restarts the session.
        mHandler.removeCallbacks(mOnSessionEnded);

        if (mSessionEnded) {
            onSessionStarted();
            mSessionEnded = false;
        }
    }

    public static void activityPaused(Context context) {
        updateAppContext(context);

        // postDelayed returns false when the looper is quitting; in that case the end runs at once
        // on the calling thread.
        boolean isDelayed = mHandler.postDelayed(mOnSessionEnded, SESSION_END_DELAY);

        if (!isDelayed) {
            VVMLog.d(TAG, "Delayed post failed. Looper is quitting. VVM Session ended.");
            mOnSessionEnded.run();
        }
    }

    private static void onSessionStarted() {
        VVMLog.d(TAG, "onVVMSessionStarted");
        savePhoneAudioSettings();
        MailService.resetNewMessagesCounter(mAppContext);
        VVMNotification.actionCancelSystemNotifications(mAppContext);
        SendersUpdateScheduler.getInstance(mAppContext).processContactsUpdateFlag(false);
    }

    private static void onSessionEnded() {
        VVMLog.d(TAG, "onVVMSessionEnded");
        // The app speaker is turned off before the restore, so the saved phone value is the one
        // left in effect.
        resetVVMAudioSettings();
        restorePhoneAudioSettings();
        SendersUpdateScheduler.getInstance(mAppContext).removePendingMessages();
    }

    private static void savePhoneAudioSettings() {
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);

        // remember the phone's speakerphone state so it can be restored when the session ends
        mIsSpeakerOnExternalValue = audioManager.isSpeakerphoneOn();
    }

    private static void restorePhoneAudioSettings() {
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        //Restore phone mode settings in case the user change it during VVM run time.
        audioManager.setSpeakerphoneOn(mIsSpeakerOnExternalValue);
    }

    private static void resetVVMAudioSettings() {
        AudioController audioController = AudioController.getInstance(mAppContext);
        audioController.setSpeakerphoneOn(false);
    }
}
