/*
 * Tracks phone call states taken from broadcast extras and sorts each call when the state returns
 * to idle. Ringing without off-hook counts as missed, ringing with off-hook as received, and
 * off-hook alone as outgoing. The two flags are static, so every receiver instance shares them
 * between broadcasts. A missed call, when MVVM is ready, replaces any pending alarm with a new one
 * that sends the sync-inbox action to MailServiceReceiver after the configured delay.
 */
package com.valsaro.vvm.application.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;

/**
 * This class monitors the telephony state
 * and if we detect that we have missed a call then
 * it will schedule an inbox sync
 */
public class MissedCallReceiver extends BroadcastReceiver {

    /**
     * 1000 * 60 = 60000 ms, one minute, used as the fallback delay when reading the missed-call
     * period from config.
     */
    public static final long MISSED_CALL_NO_PUSH_DEFAULT_PERIOD = 1000 * 60;

    /**
     * Logging tag
     */
    private static String TAG = MissedCallReceiver.class.getSimpleName();

    /** Call state flag(s): did we receive the ringing state? */
    private static boolean ringingReceived = false;

    /** Call state flag(s): did we receive the call went off hook state? */
    private static boolean offHookReceived = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Broadcasts without a state extra are ignored and leave the flags unchanged.
        if (state != null) {
            // Trigger call state flags?
            checkIfRingingStateReceived(state);
            // Each state matches at most one check; the flags are set before the idle check runs,
            // which reads them and then clears them.
            checkIfOffHookStateReceived(state);
            checkIfIdleStateReceived(state, context);
        }
    }

    /**
     * OnMissedCall callback
     */
    public void onMissedCall(Context context) {
        VVMLog.d("VVM", "MissedCallReceiver: Missed phone call event occurred");

        scheduleForVoiceMessagesCheck(context);
    }

    /**
     * received  callback
     */
    public void onReceivedCall() {
        VVMLog.d("VVM", "MissedCallReceiver: Received phone call event occurred");
    }


    /**
     * outgoing callback
     */
    public void onOutgoingCall() {
        VVMLog.d("VVM", "MissedCallReceiver: Outgoing phone call event occurred");
    }

    /**
     * Protected so the alarm service can be replaced outside normal runs.
     */
    protected AlarmManager getAlarmManager(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager;
    }

    /**
     * Protected so the clock used for scheduling can be replaced.
     */
    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Set/update the offhook call state flag
     *
     * @param hookState True if telephony call state 'offhook' was reached
     */
    private static void setOffHookReceived(boolean hookState) {
        offHookReceived = hookState;
    }

    /**
     * Set/update the ringing state flag
     *
     * @param ringingState True if telephony call state 'ringing' was
     *                     reached.
     */
    private static void setRingingReceived(boolean ringingState) {
        ringingReceived = ringingState;
    }

    /**
     * Detects if we received the call ringing state (i.e. incoming call)
     *
     * @param state Telephony call state string (from intent bundle)
     */
    private void checkIfRingingStateReceived(String state) {
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            setRingingReceived(true);
        }
    }

    /**
     * Detect if the telephony call (intent, state) was 'offhook'.
     *
     * @param state String form of telephony call state
     */
    private void checkIfOffHookStateReceived(String state) {
        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            setOffHookReceived(true);
        }
    }

    /**
     * Check if the call state is back to idle. If the ringing flag is set
     * we have an incoming call, if this call never went off hook
     * then it was missed.
     */
    private void checkIfIdleStateReceived(String state, Context context) {
        // For example, RINGING then IDLE is a missed call; RINGING, OFFHOOK, IDLE is a received
        // call; OFFHOOK then IDLE is an outgoing call.
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (ringingReceived) {
                if (offHookReceived) {
                    onReceivedCall();
                } else {
                    onMissedCall(context);
                }
            } else {
                if (offHookReceived) {
                    onOutgoingCall();
                }
            }
            // Clear incoming/outgoing flags if exists
            setRingingReceived(false);
            setOffHookReceived(false);
        }
    }

    /**
     * Cancel voice messages check set for missed call, if one exists,
     * and schedule a new one.
     */
    private void scheduleForVoiceMessagesCheck(Context context) {
        // When MVVM is not ready, a missed call schedules nothing.
        if (Preferences.getPreferences(context).isMVVMReady()) {
            VVMLog.d(TAG, "MissedCallReceiver: Scheduling inbox sync after missed call");

            Intent intent = new Intent();
            intent.setClass(context, MailServiceReceiver.class);
            intent.setAction("com.valsaro.vvm.intent.action.SYNC_INBOX_AFTER_MISSED_CALL");

            // The same component, action and request code 0 give a matching PendingIntent every
            // time, so the cancel below finds any earlier alarm.
            PendingIntent inboxSyncIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = getAlarmManager(context);

            // Cancelling before setting means repeated missed calls push one sync later instead of
            // stacking several.
            alarmManager.cancel(inboxSyncIntent);

            long delayAfterCall = ConfigProviderManager.getDeviceConfig().getMissedCallNoPushPeriod(MISSED_CALL_NO_PUSH_DEFAULT_PERIOD);

            // For example, with the 60000 ms default, an RTC_WAKEUP alarm fires one minute after
            // the call ends and wakes the device if needed.
            alarmManager.set(AlarmManager.RTC_WAKEUP, (getCurrentTimeMillis() + delayAfterCall), inboxSyncIntent);

            // Stores the time the sync was scheduled, not the time the alarm fires.
            Preferences.getPreferences(context).setMissedCallScheduledSyncTime(getCurrentTimeMillis());
        }
    }

}
