package com.gardeza.service.vvm;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.gardeza.service.vvm.audio.AudioController;
import com.gardeza.service.vvm.service.MailService;

/**
 * Tracks the VVM session across activity pauses and resumes and ends it
 * shortly after the last activity is paused.
 */
public final class VVMSession {
    private static final String TAG = VVMSession.class.getSimpleName();
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Context mAppContext = null;
    
    /**
     * The ended flag is set only after the teardown runs, so a resume during teardown still sees
     * an active session.
     */
    private static Runnable mOnSessionEnded = new Runnable() {
        @Override
        public void run() {
            VVMSession.onSessionEnded();
            VVMSession.mSessionEnded = true;
        }
    };
    
    private static boolean mSessionEnded = true;
    private static boolean mIsSpeakerOnExternalValue = false;
    
    private VVMSession() {
        /* Do nothing */
    }
    
    private static void updateAppContext(Context context) {
        if (context == null) {
            Log.e(TAG, "updateAppContext failed! Context is null.");
        } else if (mAppContext == null || mAppContext != context.getApplicationContext()) {
            mAppContext = context.getApplicationContext();
        }
    }
    
    public static boolean isSessionEnded() {
        return mSessionEnded;
    }
    
    /**
     * Must be called by activities from onResume()
     * @param context Application context. 
     */
    public static void activityResumed(Context context) {
        updateAppContext(context);
        
        // Cancels a pending end from the last pause, so moving between activities within the delay
        // keeps one session.
        mHandler.removeCallbacks(mOnSessionEnded);
        
        if (mSessionEnded) {
            onSessionStarted();
            mSessionEnded = false;
        }
    }
    
    /**
     * Must be called by activities from onPause()
     * @param context Application context.
     */
    public static void activityPaused(Context context) {
        updateAppContext(context);
        
        // The session ends unless another activity resumes within this delay.
        boolean postSucceed = mHandler.postDelayed(mOnSessionEnded, 600L);
        
        if (!postSucceed) {
            // Since Looper is quitting, there is no guarantee that current thread is main thread.
            Log.d(TAG, "Delayed post failed. Looper is quitting. VVM Session ended.");
            // Ends the session at once, because the handler can no longer run it.
            mOnSessionEnded.run();
        }
    }
    
    private static void onSessionStarted() {
        Log.d(TAG, "onVVMSessionStarted");
        
        // Saves the speakerphone state that was set outside the app, so restorePhoneAudioSettings
        // can put it back when the session ends.
        savePhoneAudioSettings();
        MailService.resetNewMessagesCounter(mAppContext);
        VVMNotification.actionCancelSystemNotifications(mAppContext);
        
        // Checking if contacts were updated since last update of sender contact info if any
        SendersUpdateScheduler.getInstance(mAppContext).processContactsUpdateFlag(false);
    }
    
    private static void onSessionEnded() {
        Log.d(TAG, "onVVMSessionEnded");
        
        // The app's own speaker setting is reset before the saved external value is restored, so
        // the restored value is the one that stays.
        resetVVMAudioSettings();
        restorePhoneAudioSettings();
        
        SendersUpdateScheduler.getInstance(mAppContext).removePendingMessages();
    }
    
    private static void savePhoneAudioSettings() {
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService
                (Context.AUDIO_SERVICE);
        mIsSpeakerOnExternalValue = audioManager.isSpeakerphoneOn();
    }
    
    private static void restorePhoneAudioSettings() {
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService
                (Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(mIsSpeakerOnExternalValue);
    }
    
    private static void resetVVMAudioSettings() {
        AudioController audioController = AudioController.getInstance(mAppContext);
        
        audioController.setSpeakerphoneOn(false);
    }
}
