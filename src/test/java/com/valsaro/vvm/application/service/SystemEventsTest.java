/*
 * Robolectric tests that send system broadcasts (boot, package replaced, SIM state, phone state,
 * storage and connectivity) and check what the app does. The checks read the MailService work
 * recorded by QueuedWork, scheduled alarms, preferences, notifications and receivers registered at
 * run time. setUp grants the phone and SMS permissions, inserts a SIM that matches the stored
 * serial and number, saves an activated account and resets the connectivity checker. It then
 * drains the looper and the queued work, so each test sees only what its own broadcast causes.
 */
package com.valsaro.vvm.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.SettingsActivity;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.connectivity.Connectivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * System broadcasts, delivered as Android does (sendBroadcast to the manifest receivers and to the
 * ones the app registers at run time), and what the app does with them. The device has a SIM
 * whose serial number and line number are the ones the activated account was set up with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SystemEventsTest {

    /**
     * Prefix shared by the app's intent actions, both in queued MailService work and in alarm
     * tags.
     */
    private static final String A = "com.valsaro.vvm.intent.action.";
    private static final String ICCID = "8901260123456789012";
    /**
     * The preferences hold the number without the leading '+' that the SIM reports.
     */
    private static final String MSISDN = "14255550123";

    private Application app;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        insertSim(ICCID, "+" + MSISDN);
        prefs = Preferences.getPreferences(app);
        prefs.setSimSerialNumber(ICCID);
        prefs.setMsisdn(MSISDN);
        prefs.setIsMVVMReady(true);
        Account account = new Account();
        account.setUuid(UUID.randomUUID().toString());
        account.setProvisionStatus(Account.ProvisionStatus.R);
        account.setActivated(true);
        account.save(prefs);
        // the app keeps one network checker per process: let it read this test's network
        Method reset = Connectivity.class.getDeclaredMethod("mockDefaultInternetConnectivity", Connectivity.class);
        reset.setAccessible(true);
        // The cast keeps null as the single argument instead of a null varargs array.
        reset.invoke(null, (Object) null);
        idle();
        // Drops the work setUp caused, so take() in each test returns only that test's work.
        QueuedWork.take();
    }

    @Test
    public void bootCompletedRefreshesTheConfigurationActivatesAndSyncs() {
        // Preset so the boot shows its resets: the counter goes from 4 to 0 and the failure time
        // from 1234 to -1.
        prefs.setSimCheckCounter(4);
        prefs.setActivationFailedTime(1234L);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<String> work = QueuedWork.take();
        // containsAll checks neither order nor extras, and allows other actions as well.
        assertTrue(work.toString(), work.containsAll(Arrays.asList(
                A + "REQUEST_CONFIGURATION", A + "ACTIVATE_VVM", A + "SYNC_INBOX")));
        assertEquals(0, prefs.getSimCheckCounter());
        assertEquals(-1L, prefs.getActivationFailedTime());
        assertFalse(prefs.isSimSwitch());
    }

    @Test
    public void bootWithoutAReadableSimChecksTheSimAgainLater() {
        // No active subscription and no line number: the SIM cannot be read.
        insertSim(null, null);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertFalse(prefs.isSimStateReady());
        // The counter reads 1 after the first unreadable check.
        assertEquals(1, prefs.getSimCheckCounter());
        ScheduledAlarm alarm = alarmFor(A + "CHECK_SIM_SWAP");
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Exactly 15000 ms after now. This holds because the Robolectric clock does not move
        // between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 15000, alarm.triggerAtTime);
        assertFalse(QueuedWork.take().contains(A + "SYNC_INBOX"));
        // Calls the listener as AlarmManager would when it fires; the check is then queued to
        // MailService.
        alarm.onAlarmListener.onAlarm();
        assertTrue(QueuedWork.take().contains(A + "CHECK_SIM_SWAP"));
    }

    @Test
    public void packageReplacedQueuesTheOneTimeFixesOnceAndAsksForTheImport() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();

        List<String> work = QueuedWork.take();
        assertTrue(work.toString(), work.containsAll(Arrays.asList(A + "RESOLVE_CORRUPTED_MESSAGES",
                A + "UPDATE_ALL_SENDERS", A + "COPY_TRANSCRIPTIONS", A + "UPDATE_WELCOME")));
        // Besides the queued work, the upgrade records that the welcome message was shown and that
        // an import is due.
        assertTrue(prefs.isWelcomeMessageShown());
        assertTrue(prefs.shouldImportAfterUpdate());
        assertTrue(broadcastSent("AppUpdatedBroadcast"));
        // caller ID needs the call log, which was not granted yet
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6));
        // Settings open after the upgrade (which asked for the settings tip)
        assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get().isFinishing());

        // A second package-replaced broadcast queues the welcome update again, but not the
        // one-time fixes, so their having run is remembered between upgrades.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        work = QueuedWork.take();
        assertTrue(work.contains(A + "UPDATE_WELCOME"));
        assertFalse(work.toString(), work.contains(A + "RESOLVE_CORRUPTED_MESSAGES"));
        assertFalse(work.contains(A + "COPY_TRANSCRIPTIONS"));
    }

    @Test
    public void simReadySyncsTheInboxAndAnotherSimIsASwap() {
        // Carries no SIM-state extra; the app reads the SIM from the shadows, which still match
        // the stored serial, so only a sync follows.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        assertTrue(QueuedWork.take().contains(A + "SYNC_INBOX"));
        assertFalse(prefs.isSimSwitch());

        // A different serial and number mark a swap. SIM_SWAP is queued and also broadcast, and no
        // sync is queued.
        insertSim("8901260999999999999", "+12065550199");
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        List<String> work = QueuedWork.take();
        assertTrue(prefs.isSimSwitch());
        assertTrue(work.toString(), work.contains(A + "SIM_SWAP"));
        assertFalse(work.contains(A + "SYNC_INBOX"));
        assertTrue(broadcastSent(A + "SIM_SWAP"));
    }

    @Test
    public void aMissedCallSchedulesTheInboxSyncAndAnAnsweredCallDoesNot() {
        // 90 here gives an alarm 90000 ms after the call ends, so the period is in seconds.
        ConfigProviderManager.getDeviceConfig().configuration.missedCallNoPushPeriod = 90L;

        // Ringing, then off-hook, then idle is an answered call and must schedule nothing.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(alarmFor(A + "SYNC_INBOX_AFTER_MISSED_CALL"));

        // Ringing straight to idle is a missed call. before and after bracket the idle broadcast,
        // so the trigger time must fall within those bounds plus 90000.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        long before = System.currentTimeMillis();
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        long after = System.currentTimeMillis();
        ScheduledAlarm alarm = alarmFor(A + "SYNC_INBOX_AFTER_MISSED_CALL");
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= after + 90000);
        // The scheduling moment is stored in wall-clock milliseconds.
        long scheduledAt = prefs.getMissedCallScheduledSyncTime();
        assertTrue(scheduledAt >= before && scheduledAt <= after);

        // the alarm goes off: its receiver hands the action to MailService (as a set: Robolectric
        // also gives the explicit broadcast to the runtime registrations of that receiver class)
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
        // Expected result: the one action, SYNC_INBOX_AFTER_MISSED_CALL.
        assertEquals(Collections.singleton(A + "SYNC_INBOX_AFTER_MISSED_CALL"), new HashSet<>(QueuedWork.take()));
    }

    @Test
    public void lowStorageStopsTheSyncBehindANotificationUntilStorageIsFreedAgain() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        idle();
        // Low storage turns the storage flag off, posts notification 2 with the storage-full
        // title, and makes that notification non-dismissable.
        assertFalse(prefs.isStorageOk());
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.notification_storage_full_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        // With sync stopped, the carrier SMS registration is removed.
        assertFalse(carrierSmsReceiverRegistered());

        // the sync finds free storage again and says so with the app's own broadcast
        app.sendBroadcast(new Intent(GeneralReceiver.VVM_ACTION_DEVICE_STORAGE_OK));
        idle();
        assertTrue(prefs.isStorageOk());
        assertNull(shadowOf(notifications).getNotification(2));
        assertTrue(carrierSmsReceiverRegistered());
    }

    @Test
    public void aConnectivityChangeRunsThePendingCommandsOnlyWhenOnline() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The default shadow network is connected, so both command runs are queued, in exactly
        // this order.
        assertEquals(Arrays.asList(A + "RUN_PENDING_COMMANDS", A + "RUN_PENDING_SMS_COMMANDS"), QueuedWork.take());

        // A null active network means offline, which leaves only the SMS commands.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Collections.singletonList(A + "RUN_PENDING_SMS_COMMANDS"), QueuedWork.take());
    }

    /**
     * A null iccid installs an empty subscription list; otherwise one subscription with id 1. The
     * line number is set either way, null included.
     */
    private void insertSim(String iccid, String lineNumber) {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(iccid == null
                ? Collections.emptyList()
                : Collections.singletonList(SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(iccid).buildSubscriptionInfo()));
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(lineNumber);
    }

    /**
     * Idles after each state, so the app handles every state before the next one arrives.
     */
    private void callState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    private ScheduledAlarm alarmFor(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Listener alarms are found by tag, PendingIntent alarms by the action of their saved
            // intent. The SIM check uses the first kind and the missed-call sync the second; the
            // first match is returned.
            if (action.equals(alarm.getTag())
                    || alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private boolean broadcastSent(String action) {
        // Every recorded broadcast counts, including the ones the test sent itself.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the app listens for carrier SMS (data SMS to port 1808), i.e. whether sync is on. */
    private boolean carrierSmsReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // A data authority in the filter marks the data-SMS registration, unlike other
            // SmsReceiver registrations.
            if (wrapper.getBroadcastReceiver() instanceof SmsReceiver && wrapper.getIntentFilter().countDataAuthorities() > 0) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs only main-looper tasks; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
