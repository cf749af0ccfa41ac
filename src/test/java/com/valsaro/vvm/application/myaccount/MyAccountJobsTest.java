/*
 * Tests the MyAccount flows (user status, subscription, trial, voicemail to email) end to end.
 * MailService work queued through QueuedWork runs against a local HTTPS MyAccountServer, plus an
 * NmsServer where needed. Outcomes are read from Preferences, alarms, notifications, toasts,
 * dialogs and visible screen text. setUp resets the app's process-wide singletons, points the
 * device configuration at the server, stores the MSISDN and saves one activated account. It then
 * creates the single MailService that runWork gives every queued job. Tests change the server's
 * users, SOCs, payments and failures between steps to walk the status transitions.
 */
package com.valsaro.vvm.application.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valsaro.tmoid.helperlib.sit.SessionInstanceToken;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.AppLauncher;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.activity.AccountSettingsActivity;
import com.valsaro.vvm.application.activity.EmailSetupActivity;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.activity.VoicemailTranscriptionsActivity;
import com.valsaro.vvm.application.activity.setup.PVMUpgradeActivity;
import com.valsaro.vvm.application.common.CustomerCareStrings;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.devconfig.Configuration;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.nms.NMSServiceFactory;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;
import com.valsaro.vvm.sit.SITController;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import stubs.myaccount.MyAccountServer;
import stubs.nms.NmsServer;

/**
 * The MyAccount jobs (user status, subscriptions, trial, voicemail to email) against the stand-in
 * servers. The app's JobIntentService work is queued by a shadow and run here on MailService in
 * order; AsyncTasks run inline. One MyAccount server serves the whole class, because
 * AddRemoveSocRequest keeps the URL it read when it was loaded.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = QueuedWork.class)
public class MyAccountJobsTest {

    /**
     * Stored through Utility.saveMsisdn and used as the key for every user, SOC and mailbox on the
     * servers.
     */
    private static final String MSISDN = "12065550142";
    /**
     * Static because it lives for the whole class. Its users and SOCs are set by each test before
     * the first check.
     */
    private static MyAccountServer account;
    private Application app;
    private Preferences prefs;
    private MailService service;
    private NmsServer nms;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getBaseUrl then gives the address the app is
        // pointed at.
        account = new MyAccountServer(0);
        account.start();
    }

    @AfterClass
    public static void stopServer() {
        account.stop();
    }

    @Before
    public void setUp() throws Exception {
        // a device runs one application per process, Robolectric one per test: the app's
        // singletons that hold the previous test's application are dropped
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MessagingController.class, "inst", null);
        ReflectionHelpers.setStaticField(VMASFallbackFlowController.class, "mInstance", null);
        ReflectionHelpers.callStaticMethod(Connectivity.class, "mockDefaultInternetConnectivity",
                ReflectionHelpers.ClassParameter.from(Connectivity.class, null));
        NMSServiceFactory.destroyNMSService();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Every HttpsURLConnection uses the server's client SSL context, so the app's requests
        // reach the local HTTPS server.
        HttpsURLConnection.setDefaultSSLSocketFactory(account.clientSslContext().getSocketFactory());
        Configuration configuration = ConfigProviderManager.getDeviceConfig().configuration;
        // The app's MyAccount requests go to this server, which is read from the shared device
        // configuration.
        configuration.accountServiceUri = account.getBaseUrl();
        configuration.userStatusCheckTimeLimit = 0L;
        Utility.saveMsisdn(app, MSISDN);
        prefs = Preferences.getPreferences(app);
        // One account with a random uuid, a local store in this application's database dir,
        // provision status R and activated, saved so the jobs and screens find it.
        Account line = new Account();
        line.setUuid(UUID.randomUUID().toString());
        line.setLocalStoreUri("local://localhost" + app.getDatabasePath(line.getUuid() + ".db"));
        line.setProvisionStatus(Account.ProvisionStatus.R);
        line.setActivated(true);
        line.save(prefs);
        // Drops work queued by an earlier test, so runWork only sees this test's jobs.
        QueuedWork.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created once per test and reused by runWork for every MailService item, so service state
        // persists across the jobs in a test.
        service = Robolectric.buildService(MailService.class).create().get();
    }

    @After
    public void tearDown() {
        // Only the voicemail-to-email test starts an NMS server, so others leave the field null.
        if (nms != null) {
            nms.stop();
        }
    }

    @Test
    public void userStatusIsCheckedAndShownInAccountSettings() {
        // The 12 given for the trial is the same count expected in the plural cancel-trial text
        // below.
        account.addUser(MSISDN, MyAccountServer.POSTPAID, 12);

        MailService.actionRequestUserStatusCheck(app);
        runWork();

        assertTrue(prefs.isUserInTrial());
        assertTexts(Robolectric.buildActivity(AccountSettingsActivity.class).setup().get(),
                app.getString(R.string.account_settings_type_trial),
                app.getResources().getQuantityString(R.plurals.account_settings_cancel_trial_info, 12, 12));
    }

    @Test
    public void subscribingEndsUnpaidUntilTheBillingTakesThePayment() {
        account.addUser(MSISDN, MyAccountServer.POSTPAID, MyAccountServer.NO_TRIAL);
        checkUserStatus();

        // The first upgrade reaches a server without payment, so no SOC is added, the user stays
        // unsubscribed and the dialog text must mention the declined payment.
        confirmOnUpgradeScreen(true);
        assertEquals(Collections.emptySet(), account.getSocs(MSISDN));
        assertFalse(prefs.isPVMSubscribed());
        // The dialog texts are read twice: once for the failure message and once for the
        // condition.
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("payment declined"));

        // Once the server has a payment for the paid SOC, the same confirmation makes the user
        // premium, which the settings screen shows.
        account.setPaid(MSISDN, MyAccountServer.SOC_PAID);
        confirmOnUpgradeScreen(true);
        assertTrue(prefs.isPremiumPaidUser());
        assertTexts(Robolectric.buildActivity(AccountSettingsActivity.class).setup().get(),
                app.getString(R.string.account_settings_type_premium));

        confirmOnUpgradeScreen(false);
        assertEquals(Collections.emptySet(), account.getSocs(MSISDN));
        assertFalse(prefs.isPVMSubscribed());
        confirmOnUpgradeScreen(true);
        assertFalse(prefs.isPVMSubscribed());
    }

    @Test
    public void voicemailToTextScreenFollowsTheStatus() {
        account.addUser(MSISDN, MyAccountServer.POSTPAID, MyAccountServer.NO_TRIAL);
        checkUserStatus();
        // A new screen is built after each status check, so it reads the status that was just
        // stored.
        Activity basic = Robolectric.buildActivity(VoicemailTranscriptionsActivity.class).setup().get();
        basic.findViewById(R.id.vm2email_checkbox_preference).performClick();
        assertNull(startedScreen(basic, EmailSetupActivity.class));
        // A basic user's click opens no email setup and shows this upsell dialog instead.
        assertNotNull(suzySheepDialog(R.string.suzy_sheep_title_SV1_3));

        account.addSoc(MSISDN, MyAccountServer.SOC_PAID);
        checkUserStatus();
        Activity premium = Robolectric.buildActivity(VoicemailTranscriptionsActivity.class).setup().get();
        premium.findViewById(R.id.vm2email_checkbox_preference).performClick();
        assertNotNull(startedScreen(premium, EmailSetupActivity.class));
    }

    @Test
    public void voicemailToEmailIsSetAndReadBack() throws Exception {
        // the default (NMS) flow keeps voicemail to email in the NMS service profile
        nms = new NmsServer(0);
        nms.start();
        String box = nms.addMailbox(MSISDN);
        nms.setValidTokens("sit-token");
        ConfigProviderManager.getDeviceConfig().configuration.nmsUri = nms.getBaseUrl();
        new SITController(app, null).saveSessionInstanceToken(new SessionInstanceToken("sit-token", "2099-01-01T00:00:00+0000"));
        account.addUser(MSISDN, MyAccountServer.POSTPAID, MyAccountServer.NO_TRIAL);
        account.addSoc(MSISDN, MyAccountServer.SOC_PAID);
        // A paid SOC and a completed status check make the user premium before the email screen is
        // opened.
        checkUserStatus();

        Activity settings = Robolectric.buildActivity(VoicemailTranscriptionsActivity.class).setup().get();
        settings.findViewById(R.id.vm2email_checkbox_preference).performClick();
        // Built from the very intent the settings screen started, so any extras it passed reach
        // the email screen.
        EmailSetupActivity screen = Robolectric.buildActivity(EmailSetupActivity.class,
                startedScreen(settings, EmailSetupActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.email1EditText)).setText("ann@example.com");
        // the second address is left blank
        screen.onClick(screen.getWindow().getDecorView().findViewById(R.id.saveButton));
        // The save queues a job that writes the NMS profile; runWork runs it and the toast it
        // posts.
        runWork();

        // Profile attributes come back as lists; the blank second address adds no entry.
        assertEquals(Collections.singletonList("ann@example.com"), nms.getProfile(box).get("EmailAddress"));
        assertEquals(Collections.singletonList("true"), nms.getProfile(box).get("V2E_ON"));
        assertEquals(app.getString(R.string.vm2e_turn_on_dialog_success), ShadowToast.getTextOfLatestToast());
        assertTrue(vm2eChecked());
        // A new email screen, started without extras, must read the saved address back.
        EmailSetupActivity again = Robolectric.buildActivity(EmailSetupActivity.class).setup().get();
        assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.email1EditText)).getText().toString());

        // turned off elsewhere (e.g. the carrier's web portal): the app reads the profile back
        nms.setProfileAttribute(box, "V2E_ON", "false");
        // Reading the profile again picks up the change made on the server and clears the
        // checkbox.
        MailService.actionRequestGetVM2EmailStatus(app);
        runWork();
        assertFalse(vm2eChecked());
    }

    @Test
    public void aServiceErrorStoresNothingAndTheCheckIsRetried() throws Exception {
        account.addUser(MSISDN, MyAccountServer.POSTPAID, 12);
        // The server answers the next request with HTTP 500 and later ones normally.
        account.failNext(500);

        checkUserStatus();
        // After the failure, no user info is stored and the settings screen shows the unknown
        // type.
        assertNull(prefs.getLastUserInfo());
        assertTexts(Robolectric.buildActivity(AccountSettingsActivity.class).setup().get(),
                app.getString(R.string.account_settings_type_unknown));

        // The retry alarm's check reaches a working server, so the 12-day trial is stored then.
        fireAlarm(MailService.ACTION_CHECK_USER_STATUS_RETRY);
        assertTrue(prefs.isUserInTrial());
    }

    @Test
    public void anExpiredTrialShowsTheExpiredStateAndGrantsNoPaidFeature() throws Exception {
        // A 3-day trial, so a stored status dated 4 days back describes a trial that ended a day
        // before now.
        account.addUser(MSISDN, MyAccountServer.POSTPAID, 3);
        checkUserStatus();
        assertTrue(prefs.isUserInTrial());

        // four days on, with no newer status (MyAccount refuses the check): the one the app holds is four days old
        app.getSharedPreferences("vvm_preferences", Context.MODE_PRIVATE).edit()
                .putLong("lastUserInfoUpdateTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        // The next check fails, so the app has only the aged status when the trial-ending alarm
        // fires.
        account.failNext(500);
        checkUserStatus();
        fireAlarm(MailService.ACTION_TRIAL_IS_ENDING);

        // The first posted notification must carry the trial-ended text.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_trial_ended_message), shadowOf(notification).getContentText());
        Account line = Account.getDefaultAccount(app);
        LocalStore store = (LocalStore) Store.getInstance(line.getLocalStoreUri(), app, null);
        // The trial end also puts a message with TRIAL_ENDED_MESSAGE_ID into the account's INBOX.
        assertNotNull(store.getFolder("INBOX").getMessage(LocalStore.TRIAL_ENDED_MESSAGE_ID));
        Activity settings = Robolectric.buildActivity(VoicemailTranscriptionsActivity.class).setup().get();
        settings.findViewById(R.id.vm2email_checkbox_preference).performClick();
        assertNull(startedScreen(settings, EmailSetupActivity.class));

        assertTexts(Robolectric.buildActivity(MainActivity.class).setup().get(), app.getString(R.string.status_trial_expired));
        // The two dialogs are confirmed in order: the second one appears only after the first is
        // clicked.
        suzySheepDialog(R.string.suzy_sheep_title_H4_1).findViewById(R.id.suzy_sheep_button).performClick();
        suzySheepDialog(R.string.suzy_sheep_title_H4_1_2).findViewById(R.id.suzy_sheep_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming leaves only the free SOC on the server and a non-premium user, and the
        // customer-care toast is shown.
        assertEquals(Collections.singleton(MyAccountServer.SOC_FREE), account.getSocs(MSISDN));
        assertFalse(prefs.isPremiumPaidUser());
        assertEquals(CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_UPGRADE_ELIGIBLE_FALSE.getString(app),
                ShadowToast.getTextOfLatestToast());

        // the service now answers that the trial expired
        account.addUser(MSISDN, MyAccountServer.POSTPAID, 0);
        checkUserStatus();
        assertTexts(Robolectric.buildActivity(MainActivity.class).setup().get(), app.getString(R.string.status_trial_expired));
        assertNotNull(suzySheepDialog(R.string.suzy_sheep_title_H4_3));
    }

    /**
     * Builds a new screen each time, so the result reflects the stored state rather than an
     * earlier screen's view.
     */
    private boolean vm2eChecked() {
        Activity settings = Robolectric.buildActivity(VoicemailTranscriptionsActivity.class).setup().get();
        return ((CheckBox) settings.findViewById(R.id.vm2email_checkbox_preference)
                .findViewById(android.R.id.checkbox)).isChecked();
    }

    /**
     * Queues the status check and runs it together with anything it queues.
     */
    private void checkUserStatus() {
        MailService.actionRequestUserStatusCheck(app);
        runWork();
    }

    /**
     * The extra chooses upgrade or downgrade; pressing next queues the request that runWork then
     * sends.
     */
    private void confirmOnUpgradeScreen(boolean upgrade) {
        Activity activity = Robolectric.buildActivity(PVMUpgradeActivity.class, new Intent(app, PVMUpgradeActivity.class)
                .putExtra(PVMUpgradeActivity.EXTRA_UPGRADE, upgrade)).setup().get();
        activity.findViewById(R.id.next).performClick();
        runWork();
    }

    /** Fires the alarm the app set for this MailService action, once its time has come. */
    private void fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // For an elapsed-realtime alarm the looper clock is moved up to its trigger first.
                // For example, a trigger 5000 ms ahead idles 5000 ms, and one already due idles 0.
                // Other types are fired without moving time.
                if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                    shadowOf(Looper.getMainLooper()).idleFor(
                            Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.elapsedRealtime())));
                }
                // Firing sends the PendingIntent; runWork then runs the work it queued.
                alarms.fireAlarm(alarm);
                runWork();
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    /** The intent with which the activity started that screen, null when it did not. */
    private static Intent startedScreen(Activity activity, Class<? extends Activity> screen) {
        // Idles first, so start requests still posted are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes each intent, so started intents before the match are
        // discarded and a later call sees only newer ones.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The shown dialog fragment of SuzySheepDialog with this title. */
    private Dialog suzySheepDialog(int title) {
        shadowOf(Looper.getMainLooper()).idle();
        // Checks every dialog shown so far, skipping hidden ones and those without the title view,
        // so earlier dialogs do not hide a match.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(R.id.suzy_sheep_dialog_title);
            if (dialog.isShowing() && titleView != null && app.getString(title).contentEquals(titleView.getText())) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog " + app.getString(title));
    }

    private static void assertTexts(Activity activity, String... expected) {
        List<String> texts = texts(activity);
        // containsAll ignores order and extra texts; the message lists what was actually visible.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(expected)));
    }

    /** Runs the queued MailService work in order, the main looper after each item. */
    private void runWork() {
        // The resolver maps the MailService component to the single service and every other
        // component to null; the main looper is idled after each item.
        QueuedWork.run(component -> component.getClassName().equals(MailService.class.getName()) ? service : null,
                () -> shadowOf(Looper.getMainLooper()).idle(), 50);
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // Returns an empty list when no dialog was shown or the latest one is closed.
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(AppLauncher.visibleTexts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    private static List<String> texts(Activity activity) {
        // Idles before reading, so posted view updates are applied to the texts.
        shadowOf(Looper.getMainLooper()).idle();
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }
}
