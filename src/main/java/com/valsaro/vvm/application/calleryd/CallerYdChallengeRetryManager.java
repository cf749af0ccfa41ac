/*
 * Schedules delayed retries of the caller-ID SMS challenge with growing waits. Each
 * onChallengeFail sets a wake-up alarm that broadcasts a fixed retry action to
 * MailServiceReceiver, using the next interval in the table; onChallengeSucceeded cancels that
 * alarm and rewinds to the first interval. The index lives only in this object, so a new manager
 * starts from the first interval.
 */
package com.valsaro.vvm.application.calleryd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;

import java.util.concurrent.TimeUnit;

public class CallerYdChallengeRetryManager {

    /**
     * Index of the next interval to use; it equals retryIntervals.length once the last retry is
     * scheduled.
     */
    private int currentRetryIntervalIndex;
    public long[] retryIntervals = new long[]{
            TimeUnit.SECONDS.toMillis(5),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.MINUTES.toMillis(5),
            TimeUnit.HOURS.toMillis(1),
    };

    //wait for 4 sec to avoid multiple retry
    public static long MINIMAL_RETRY_TIMEOUT = TimeUnit.SECONDS.toMillis(4);

    public void onChallengeFail(Context context) {
        VVMLog.d("VVM_CYD", "CallerYdChallengeRetryManager: failed callerYd initiation or completion event occurred");

        if (context == null) {
            return;
        }

        // Trace with four intervals: failures one to four set alarms 5 s, 1 min, 5 min and 1 h
        // ahead, leaving the index at 4; the fifth only logs through onTooManyFails.
        if (!hasLastRetryBeenPerformed()) {
            scheduleStartCallerYdChallenge(context);
        } else {
            onTooManyFails();
        }
    }

    public void onChallengeSucceeded(Context context) {
        if (context == null){
            return;
        }

        getAlarmManager(context).cancel(createCallerYDRetryIntent(context));
        currentRetryIntervalIndex = 0;
    }

    private void scheduleStartCallerYdChallenge(Context context) {
        VVMLog.d("VVM_CYD", "CallerYdChallengeRetryManager: scheduling start callerYD challenge");
        long timeForRetry = getCurrentTimeMillis() + retryIntervals[currentRetryIntervalIndex];
        ++currentRetryIntervalIndex;

        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent pendingIntent = createCallerYDRetryIntent(context);
        // Same class, action and request code yield a matching PendingIntent, so cancelling before
        // setting leaves at most one pending retry alarm.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeForRetry, pendingIntent);
    }

    protected void onTooManyFails() {
        VVMLog.d("VVM_CYD", "CallerYdChallengeRetryManager: no more retries left");
    }

    private PendingIntent createCallerYDRetryIntent(Context context) {
        Intent retryIntent = new Intent();
        retryIntent.setClass(context, MailServiceReceiver.class);
        retryIntent.setAction("com.valsaro.vvm.intent.action.ACTION_RETRY_CALLERYD_CHALLENGE");

        return PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean hasLastRetryBeenPerformed() {
        return currentRetryIntervalIndex >= retryIntervals.length;
    }

    protected AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    protected int getCurrentRetryIntervalIndex() {
        return currentRetryIntervalIndex;
    }

    public void setRetryIntervals(long[] retryIntervals) {
        this.retryIntervals = retryIntervals;
    }
}
