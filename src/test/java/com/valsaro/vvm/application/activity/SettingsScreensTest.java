/*
 * Drives SettingsActivity, AccountSettingsActivity, ChangeLanguageActivity and TutorialActivity
 * under Robolectric. It checks that each choice lands where the app reads it: started intents,
 * work caught by the QueuedWork shadow, Preferences values and the carrier stub's state. setUp
 * resets the per-process Preferences and AccountManager singletons and drains start-up work, so
 * each test starts fresh; tearDown restores the default locale. The helpers drain the main looper,
 * find the last SuzySheepDialog, play the network stack for a network request, and catch
 * System.exit with a temporary SecurityManager.
 */
package com.valsaro.vvm.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.AppLauncher;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import stubs.myaccount.MyAccountServer;

/**
 * The settings screens: what is chosen there is what the code then reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SettingsScreensTest {

    /**
     * The same number is stored as the preferences' MSISDN and used as the stub's user key.
     */
    private static final String MSISDN = "14255550123";
    private Application app;
    private Preferences prefs;
    /**
     * Saved in setUp and restored in tearDown, because the language test may change the JVM-wide
     * default.
     */
    private Locale initialLocale;

    @Before
    public void setUp() {
        // the app keeps these per process; Robolectric runs each test's application in this one
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        // Cleared for the same reason as the Preferences singleton above.
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
        initialLocale = Locale.getDefault();
        app = RuntimeEnvironment.getApplication();
        prefs = Preferences.getPreferences(app);
        // Runs the start-up work posted by the application, then takes what it queued, so later
        // lookups see only this test's work.
        idle();
        QueuedWork.take();
    }

    @After
    public void tearDown() {
        Locale.setDefault(initialLocale);
    }

    @Test
    public void settingsOpenTheirScreensAndTurnVisualVoicemailOn() throws Exception {
        // a device where the app may bring up the mobile network (PermissionHandler.isWriteSettingsOn)
        PermissionInfo changeNetwork = new PermissionInfo();
        // The shadow package manager knows only the permissions added to it, so this one is
        // declared with normal protection before the activity starts.
        changeNetwork.name = "android.permission.CHANGE_NETWORK_STATE";
        changeNetwork.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(changeNetwork);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Empties the queue of started activities, so each assertOpens reads only the intent its
        // own click started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start-up asked for
        }
        assertOpens(settings, "ECI_ENABLED", ECISettingActivity.class);
        assertOpens(settings, "ACCOUNT_SETTINGS", AccountSettingsActivity.class);
        assertOpens(settings, "VVM_LANGUAGE", ChangeLanguageActivity.class);

        Preference vvm = settings.findPreference("VVM_ENABLED");
        // Before visual voicemail is enabled, the preference's title offers to turn it on.
        assertEquals(app.getString(R.string.turn_visual_voicemail_on_label), vvm.getTitle().toString());
        // The helper thread starts before the click because it compares against the callbacks
        // registered at this moment. The join below waits at most 5 s.
        Thread network = makeTheMobileNetworkAvailableWhenRequested();
        vvm.performClick();
        network.join(5000);
        idle();
        // The click ends in a SuzySheepDialog whose button reads turn on, and clicking that button
        // queues the enable intent.
        SuzySheepDialog dialog = lastDialog(settings);
        assertEquals(app.getString(R.string.suzy_sheep_button_turn_on),
                ((TextView) dialog.getView().findViewById(R.id.suzy_sheep_button)).getText().toString());
        dialog.getView().findViewById(R.id.suzy_sheep_button).performClick();
        idle();
        // QueuedWork.last picks the latest intent with this action. If none matched, the failure
        // message lists everything queued.
        Intent enable = QueuedWork.last("com.valsaro.vvm.intent.action.ENABLE_VVM");
        assertNotNull(QueuedWork.take().toString(), enable);
        assertTrue(enable.getBooleanExtra("com.valsaro.vvm.intent.extra.ENABLED", false));
    }

    @Test
    public void accountSettingsCancelTheTrialAtTheCarrierAndShowTheNewAccountType() throws Exception {
        MyAccountServer carrier = new MyAccountServer(0);
        // The stub is started before its SSL context and base URL are read, and the finally block
        // stops it even when an assertion fails.
        carrier.start();
        try {
            // Every HttpsURLConnection opened after this uses the stub's client SSL context, and
            // the device config points the account service at the stub.
            HttpsURLConnection.setDefaultSSLSocketFactory(carrier.clientSslContext().getSocketFactory());
            ConfigProviderManager.getDeviceConfig().configuration.accountServiceUri = carrier.getBaseUrl();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            prefs.setMsisdn(MSISDN);
            Account account = new Account();
            account.setUuid(UUID.randomUUID().toString());
            account.setProvisionStatus(Account.ProvisionStatus.R);
            account.setActivated(true);
            account.save(prefs);
            // The stub knows the user before MailService checks the status, so the check reads the
            // trial state the screen shows next.
            carrier.addUser(MSISDN, MyAccountServer.POSTPAID, 12);
            // Runs the status check on this thread by calling onHandleWork directly.
            Robolectric.buildService(MailService.class).create().get()
                    .onHandleWork(new Intent(MailService.ACTION_CHECK_USER_STATUS));

            AccountSettingsActivity screen = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
            idle();
            TextView type = screen.findViewById(R.id.accountTypeValue);
            assertEquals(app.getString(R.string.account_settings_type_trial), type.getText().toString());

            // Tapping end trial opens a confirmation dialog. Its button sends the cancellation,
            // whose result arrives asynchronously, hence the polling loop.
            screen.findViewById(R.id.endTrialView).performClick();
            idle();
            lastDialog(screen).getView().findViewById(R.id.suzy_sheep_button).performClick();
            // This parses as (i < 200 and the free SOC still present) or the confirmation text not
            // shown. After 200 rounds of 25 ms, about 5 s, only the text condition keeps the loop
            // going.
            for (int i = 0; i < 200 && carrier.getSocs(MSISDN).contains(MyAccountServer.SOC_FREE) || !isShown(screen, R.string.suzy_sheep_text_SA1_2_2); i++) {
                Thread.sleep(25);
                idle();
            }
            // Success means the stub holds no SOCs for the number, the trial flag is cleared and
            // the type label reads basic.
            assertTrue(carrier.getSocs(MSISDN).isEmpty());
            assertFalse(prefs.isUserInTrial());
            assertTrue(isShown(screen, R.string.suzy_sheep_text_SA1_2_2));
            assertEquals(app.getString(R.string.account_settings_type_basic), type.getText().toString());
        } finally {
            carrier.stop();
        }
    }

    @Test
    public void choosingSpanishStoresItRestartsTheAppAndItsScreensComeUpInSpanish() {
        // A fresh preferences store starts on the device default language.
        assertTrue(prefs.isDefaultLanguage());
        ChangeLanguageActivity screen = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
        assertTrue(radio(screen, R.id.default_language_view).isChecked());

        // Besides trying to end the process, the click stores ES, finishes the screen and queues
        // the restart intent checked below.
        assertTrue("the app ends its process to restart", clickEndsTheProcess(screen.findViewById(R.id.spanish_language_view)));
        assertEquals("ES", prefs.getCurrentVVMLanguage());
        assertFalse(prefs.isDefaultLanguage());
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangeLanguageActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the restarted screens are wrapped in the chosen language
        ChangeLanguageActivity again = Robolectric.buildActivity(ChangeLanguageActivity.class, restart).setup().get();
        // Built from the restart intent, the activity applies the stored language itself. The
        // check reads the first locale of its resources configuration.
        assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(radio(again, R.id.spanish_language_view).isChecked());
        assertFalse(radio(again, R.id.default_language_view).isChecked());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("es", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Activities built afterwards are localized as well. The Spanish text of a settings entry
        // shows that the string resources switched, not only the configuration.
        assertTrue(AppLauncher.visibleTexts(settings.getWindow().getDecorView()).contains("Saludos y PIN"));

        // choosing the active language again changes nothing; the device default brings its language back
        assertFalse(clickEndsTheProcess(again.findViewById(R.id.spanish_language_view)));
        // Going back to the default makes the saved system language current again.
        assertTrue(clickEndsTheProcess(again.findViewById(R.id.default_language_view)));
        assertEquals(prefs.getSavedSystemLanguage(), prefs.getCurrentVVMLanguage());
        assertTrue(prefs.isDefaultLanguage());
    }

    @Test
    public void tutorialTipsCloseByThemselvesOrOnATapAndAreShownOnce() {
        ECISettingActivity host = Robolectric.buildActivity(ECISettingActivity.class).setup().get();
        // Each kind of tip records that it was shown, and before the first call no record exists.
        assertFalse(TutorialActivity.isTipShown(app, TutorialActivity.MESSAGE));
        TutorialActivity.actionTutorial(host, TutorialActivity.MESSAGE);
        TutorialActivity message = startedTip();
        assertTrue(TutorialActivity.isTipShown(app, TutorialActivity.MESSAGE));
        // 3900 ms is not enough for the tip to close itself, but 200 ms more, 4100 in total, is,
        // so its timeout lies between those two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(message.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(message.isFinishing());

        assertFalse(TutorialActivity.isTipShown(app, TutorialActivity.MENU));
        TutorialActivity.actionTutorial(host, TutorialActivity.MENU);
        TutorialActivity menu = startedTip();
        assertTrue(TutorialActivity.isTipShown(app, TutorialActivity.MENU));
        ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A tap on the first child of the content view closes the menu tip at once, with no
        // waiting.
        assertTrue(menu.isFinishing());

        // The located tip takes an x,y pair, and 30 and 120 become its left and top margins.
        TutorialActivity.displayLocatedTip(host, TutorialActivity.LOCATED_TIP, new int[] {30, 120});
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startedTip().findViewById(R.id.menuTip).getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(120, params.topMargin);
        // The width is 200 dp in pixels, truncated by the int cast: 200 px at density 1.0, 400 px
        // at density 2.0.
        assertEquals((int) (app.getResources().getDisplayMetrics().density * 200), params.width);
    }

    /**
     * Skips started intents for other activities until one for TutorialActivity, builds that
     * activity from the intent, and fails if none was queued.
     */
    private TutorialActivity startedTip() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && TutorialActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            }
        }
        throw new AssertionError("no tip started");
    }

    /**
     * Clicks the preference with this key and expects the next started intent to target the given
     * class. The key labels any failure.
     */
    private void assertOpens(SettingsActivity settings, String key, Class<?> screen) {
        settings.findPreference(key).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(key, started);
        assertEquals(key, screen.getName(), started.getComponent().getClassName());
    }

    /** Acts as the network stack: once the app requests a network, the mobile network comes up. */
    private Thread makeTheMobileNetworkAvailableWhenRequested() {
        // The app is told about the shadow's current active network.
        final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        final Network mobile = connectivity.getActiveNetwork();
        // A snapshot of the callbacks already registered, so only a request made after this point
        // counts.
        final Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        Thread thread = new Thread(() -> {
            // Polls up to 200 times every 25 ms, about 5 s, matching the caller's join timeout.
            for (int i = 0; i < 200; i++) {
                List<ConnectivityManager.NetworkCallback> requested = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
                requested.removeAll(before);
                if (!requested.isEmpty()) {
                    // Only the first new callback is answered, and it is called on this helper
                    // thread, not on the main looper.
                    requested.get(0).onAvailable(mobile);
                    return;
                }
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait without answering any request.
                    return;
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Flushes pending fragment transactions and then returns the last SuzySheepDialog in list
     * order. It fails if there is none.
     */
    private static SuzySheepDialog lastDialog(android.app.Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        SuzySheepDialog found = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SuzySheepDialog) {
                found = (SuzySheepDialog) fragment;
            }
        }
        assertNotNull(found);
        return found;
    }

    /**
     * Compares the dialog text view of every fragment with the string. Fragments without a view,
     * or without that text view, are skipped.
     */
    private boolean isShown(android.app.Activity activity, int textId) {
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            View view = fragment.getView();
            TextView text = view == null ? null : (TextView) view.findViewById(R.id.suzy_sheep_dialog_text);
            if (text != null && app.getString(textId).contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The row id finds the language row, and the radio button is looked up inside that row.
     */
    private static RadioButton radio(android.app.Activity activity, int rowId) {
        return (RadioButton) activity.findViewById(rowId).findViewById(R.id.language_item_radio);
    }

    /**
     * Clicks a language row. A change of language ends the process (System.exit) so that the app
     * restarts in it; the test JVM is kept alive by refusing the exit.
     * @return whether the click tried to end the process
     */
    @SuppressWarnings("removal")
    private static boolean clickEndsTheProcess(View row) {
        // Only checkExit throws. The empty checkPermission overrides allow everything else,
        // including removing this manager in the finally block.
        SecurityManager keepAlive = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        };
        // Needs a JVM that still allows setting a SecurityManager at runtime. The finally block
        // always removes it again.
        System.setSecurityManager(keepAlive);
        try {
            row.performClick();
            return false;
        } catch (SecurityException exit) {
            // The SecurityException from checkExit comes out of performClick, which shows that the
            // click tried to exit.
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static void idle() {
        // Runs everything posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
