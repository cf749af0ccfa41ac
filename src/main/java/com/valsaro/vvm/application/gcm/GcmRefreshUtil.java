/*
 * Schedules and services a repeating alarm that periodically refreshes the push registration
 * token. One stored timestamp ties the methods together. A value of -1 means no alarm is
 * scheduled, registerAlarm stores the first trigger time, forceRegistrationUpdate moves it to now
 * after a refresh, and cancelAlarm resets it to -1. sendRefreshBroadcastIfNeeded uses the
 * timestamp to detect a missed alarm and reschedules before refreshing. A separate
 * manual-unregister flag blocks refreshes.
 */
package com.valsaro.vvm.application.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class GcmRefreshUtil {

    protected static final int ALARM_ID = 12342;
    private static final int DEFAULT_REFRESH_PERIOD_IN_DAYS = 3;
    /**
     * Three days is 259,200,000 ms; this is used when the alarm interval computes to zero.
     */
    private static final long DEFAULT_REFRESH_PERIOD_IN_MILLIS = TimeUnit.DAYS.toMillis(DEFAULT_REFRESH_PERIOD_IN_DAYS);
    private static final long MINUTE_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public static void sendRefreshBroadcastIfNeeded(Context context) {
    	VVMLog.d("VVM_GCM", "sendRefreshBroadcastIfNeeded");

        // A stored time in the past, including the -1 of no alarm, counts as late. Cancel must run
        // first because registerAlarm does nothing unless the timestamp is -1.
        if (isAlarmLate(context) && !isGcmUnregistered(context)) {
            cancelAlarm(context);
            registerAlarm(context);
            forceRegistrationUpdate(context);
        }
    }

    public static void registerAlarm(Context context) {
        int gcmRefreshIntervalInDays = ConfigProviderManager.getDeviceConfig().gcmRefreshInterval(DEFAULT_REFRESH_PERIOD_IN_DAYS);
        VVMLog.d("VVM_GCM", "registerAlarm " + gcmRefreshIntervalInDays);
        // Days are converted to minutes; for example, the default 3 becomes 4320 minutes and a
        // 259,200,000 ms interval.
        registerAlarm(context, (int) TimeUnit.DAYS.toMinutes(gcmRefreshIntervalInDays));
    }

    public static void registerAlarm(Context context, int minutes) {
        VVMLog.d("VVM_GCM", "registerAlarm " + minutes);

        // Any stored time other than -1 means an alarm is already set, so repeated calls never
        // stack alarms. Call cancelAlarm first to reschedule.
        if (getPreferences(context).getGcmRefreshLastUpdateDate() != -1) {
            return;
        }
        VVMLog.d("VVM_GCM", "Scheduled alarm every " + minutes + " " + (minutes > 1 ? "minutes" : "minute"));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context);
        long alarmIntervalInMillis = minutes * MINUTE_IN_MILLIS;
        // Zero minutes would give a zero repeat interval, so the three-day default is used, while
        // the first trigger still falls at the current time.
        if (alarmIntervalInMillis == 0) {
            alarmIntervalInMillis = DEFAULT_REFRESH_PERIOD_IN_MILLIS;
        }
        VVMLog.d("VVM_GCM", "Scheduled alarm every " + alarmIntervalInMillis + " seconds.");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                alarmIntervalInMillis,
                pendingIntent);

        // Stores the first trigger time, which isAlarmLate compares against the clock.
        getPreferences(context).setGcmRefreshLastUpdateDate(calendar.getTimeInMillis());
    }

    protected static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, GcmRefreshReceiver.class);
        // cancelAlarm rebuilds the same request code and intent, so AlarmManager matches and
        // cancels the alarm set here.
        return PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void saveAlarmUnRegistration(Context context) {
        getPreferences(context).setGcmManualUnregister(true);
    }

    public static void saveAlarmRegistration(Context context) {
        getPreferences(context).setGcmManualUnregister(false);
    }

    public static boolean isGcmUnregistered(Context context) {
        return getPreferences(context).getGcmManulaUnregister();
    }

    public static void forceRegistrationUpdate(Context context) {
    	VVMLog.d("VVM_GCM", "forceRegistrationUpdate");

        if (isGcmUnregistered(context)) {
            return;
        }
        VVMLog.d("VVM_GCM", "Starting GCM refresh");

        PushNotificationController pushController = createPushNotificationController(context);
        pushController.forceRegistrationIdUpdateEvenWithSameToken();

        long lastKnownTime = getPreferences(context).getGcmRefreshLastUpdateDate();
        long millis = Calendar.getInstance().getTimeInMillis();
        // The timestamp only moves forward. If a scheduled trigger is still ahead, it is kept so
        // the alarm is not judged late too early.
        if (millis < lastKnownTime) {
            return;
        }
        getPreferences(context).setGcmRefreshLastUpdateDate(millis);
    }

    protected static PushNotificationController createPushNotificationController(Context context) {
        return new PushNotificationController(context);
    }

    protected static boolean isAlarmLate(Context context) {
        Calendar calendar = Calendar.getInstance();
        long lastKnownTime = getPreferences(context).getGcmRefreshLastUpdateDate();
        return calendar.getTimeInMillis() > lastKnownTime;
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context);
        alarmManager.cancel(pendingIntent);
        getPreferences(context).setGcmRefreshLastUpdateDate(-1L);
    }

    private static Preferences getPreferences(Context context) {
        return Preferences.getPreferences(context);
    }
}
