/*
 * Decides when the inbox must be synchronized because push notifications have stopped arriving,
 * and schedules the alarms that trigger that check. A repeating RTC_WAKEUP alarm broadcasts the
 * SYNC_SOLICITOR action to MailServiceReceiver. onPeriodicCheck compares the stored last push date
 * with the configured inactive period. When that date is stale, it flags the GCM token for refresh
 * and starts an inbox sync through MailService. Timings come from the device config, with the
 * constants here passed as defaults.
 */
package com.valsaro.vvm.application.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.application.service.MailService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class InboxSyncSolicitor {

    /**
     * Process-wide singleton: getInstance keeps the Context from the first call for all later
     * callers.
     */
    private static InboxSyncSolicitor instance;

    /**
     * Passed as defaults to the device config lookups below: 20 hours, 72,000,000 ms, both between
     * checks and as the allowed gap since the last push.
     */
    private static final long DEFAULT_INTERVAL = TimeUnit.HOURS.toMillis(20);
    private static final long DEFAULT_PERIOD = TimeUnit.HOURS.toMillis(20);
    /**
     * Repeat period of the debug token-print alarm: one hour, 3,600,000 ms.
     */
    private static final long DEBUG_GCM_TOKEN_PRINT = TimeUnit.HOURS.toMillis(1);

    private Context context;

    /**
     * Creates the instance on first use; the context argument of every later call is ignored.
     */
    public static InboxSyncSolicitor getInstance(Context context) {
        if (instance == null) {
            instance = new InboxSyncSolicitor(context);
        }
        return instance;
    }

    private InboxSyncSolicitor(Context context) {
        this.context = context;
    }

    /**
     * Runs on each SYNC_SOLICITOR alarm; the token refresh flag is set before the sync is started,
     * and only when no push arrived within the inactive period.
     */
    public void onPeriodicCheck() {
        VVMLog.v("VVM", "GCM periodic check for last notification date");
        if (isLastPushDateRecently()) {
            VVMLog.v("VVM", "GCM periodic check, last notification was received recently");
            return;
        }
        VVMLog.v("VVM", "GCM periodic check, no notification since defined period - synchronize inbox.");
        Preferences.getPreferences(context).setShouldRefreshGcmToken(true);
        syncInbox();
    }

    protected void syncInbox() {
        VVMLog.d("VVM_Analytics", "Automatic Inbox sync triggered");
        ExternalLogger.logEvent("Automatic Inbox sync triggered");
        MailService.actionSyncInbox(context, null);
    }

    protected boolean isLastPushDateRecently() {
        return isLastPushDateRecentlyBase(getInactivePeriod());
    }

    /**
     * True only when both stored times are non-zero and the inbox sync came strictly after the
     * scheduled missed-call sync and strictly before that time plus the no-push period. Example
     * with the 60,000 ms default: scheduled 1,000 and inbox 30,000 gives true; inbox 70,000 gives
     * false because 61,000 is not greater; inbox 1,000 gives false.
     */
    public boolean isInboxSyncSuccesfullAfterMissedCallSync(){

        long missedCallScheduledSyncTime = Preferences.getPreferences(context).getMissedCallScheduledSyncTime();
        long inboxSyncTime= Preferences.getPreferences(context).getInboxSuccessfulSyncTime();
        if(missedCallScheduledSyncTime != 0&&inboxSyncTime!=0){
            if((missedCallScheduledSyncTime+getMissedCallNoPushPeriod())> inboxSyncTime
                    && inboxSyncTime > missedCallScheduledSyncTime){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }
    /**
     * Recent means the last push lies less than period before now. Example: last push 0, period
     * 72,000,000, now 71,999,999 gives true; now 72,000,000 gives false.
     */
    protected boolean isLastPushDateRecentlyBase(long period) {
        long nowTime = currentTime();

        Preferences preferences = Preferences.getPreferences(context);
        long lastPushDate = preferences.getLastPushDate();

        return lastPushDate + period > nowTime;
    }

    /**
     * Does nothing until MVVM is ready. Cancelling first replaces any earlier alarm for this
     * action, so repeated calls leave one schedule: the first check fires one interval from now,
     * then once every interval.
     */
    public void schedulePeriodicCheck() {
        if (!Preferences.getPreferences(context).isMVVMReady()) return;

        VVMLog.v("VVM", "Scheduling GCM periodic check for last notification date");

        Intent intentAlarm = new Intent();
        intentAlarm.setClass(context, MailServiceReceiver.class);
        intentAlarm.setAction("com.valsaro.vvm.intent.action.SYNC_SOLICITOR");
        // Request code 0 is shared with the debug alarm; the differing actions keep the two
        // PendingIntents distinct, so cancelling one leaves the other.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() + getPeriodicInterval(),
                getPeriodicInterval(), sender);
    }

    /**
     * Unlike the periodic check, this is not gated on MVVM readiness and the first print fires
     * immediately.
     */
    public void scheduleDebugGcmTokenPrint() {
        VVMLog.v("VVM", "Scheduling GCM token print");
        Intent intentAlarm = new Intent();
        intentAlarm.setClass(context, MailServiceReceiver.class);
        intentAlarm.setAction("com.valsaro.vvm.intent.action.PRINT_GCM_TOKEN");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                DEBUG_GCM_TOKEN_PRINT, sender);
    }

    public long getPeriodicInterval() {
        return ConfigProviderManager.getDeviceConfig().getGcmInactiveCheckInterval(DEFAULT_INTERVAL);
    }

    public long getInactivePeriod() {
        return ConfigProviderManager.getDeviceConfig().getGcmInactivePeriod(DEFAULT_PERIOD);
    }

    /**
     * The default passed is 60*1000, 60,000 ms, one minute.
     */
    public long getMissedCallNoPushPeriod() {
        return ConfigProviderManager.getDeviceConfig().getMissedCallNoPushPeriod(60*1000);
    }

    /**
     * Clock used by isLastPushDateRecentlyBase; subclasses can override it to supply a different
     * time.
     */
    protected long currentTime() {
        return java.util.Calendar.getInstance().getTimeInMillis();
    }
}
