/*
 * Checks the launcher entry WelcomeActivity and where it sends the user. With no account, granting
 * the critical permissions it requests leads to LaunchSetupActivity. With an activated account and
 * the SIM serial stored, it goes straight to MainActivity. setUp resets the per-process
 * Preferences and AccountManager singletons and gives the device one active subscription with a
 * known ICCID and line number, plus CHANGE_NETWORK_STATE declared as a normal permission.
 * assertStarted checks the next started intent's class and that the manifest resolves it.
 */
package com.valsaro.vvm.application.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AppLauncher;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.permissions.PermissionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The same ICCID is given to the active subscription and, in the inbox test, stored as the SIM
     * serial number.
     */
    private static final String ICCID = "8901260000000000001";
    private Application app;

    /** A phone with a SIM, whose framework declares CHANGE_NETWORK_STATE a normal permission. */
    @Before
    public void setUp() {
        // the app keeps these per process; Robolectric runs each test's application in this one
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        // Exactly one active subscription, with id 1 and the ICCID above.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(ICCID).buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100001");
        PermissionInfo changeNetworkState = new PermissionInfo();
        changeNetworkState.name = Manifest.permission.CHANGE_NETWORK_STATE;
        // Declared as owned by the android package with normal protection, the way a framework
        // permission is.
        changeNetworkState.packageName = "android";
        changeNetworkState.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(changeNetworkState);
    }

    @Test
    public void theLauncherStartsAndShowsItsTexts() {
        assertTrue(app instanceof VVM);
        // The application object is the app's VVM class, and its onCreate has already run when the
        // test body starts.
        assertNotNull("VVM.onCreate loads the device configuration", ConfigProviderManager.getDeviceConfig());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launch intent resolves to WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        List<String> texts = AppLauncher.visibleTexts(activity.getWindow().getDecorView());
        CharSequence instructions = ((TextView) activity.findViewById(R.id.welcome_instructions_view)).getText();
        // The instructions must be non-empty and among the visible texts, and the list is printed
        // on failure.
        assertTrue(texts.toString(), instructions.length() > 0 && texts.contains(instructions.toString()));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.welcome_next_button_text)));
        // Showing the welcome screen alone starts no other activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewUsersNextLeadsIntoTheSetupFlow() {
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.next).performClick();
        // the user grants the critical permissions the app asks for
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Grants exactly the permissions the click requested.
        shadowOf(app).grantPermissions(requested);
        // A new int array holds only zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted.
        activity.onRequestPermissionsResult(0, requested, new int[requested.length]);
        // The routing after the result is posted to the main looper, so the looper is drained
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertStarted(LaunchSetupActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSetUpUserIsRoutedToTheInbox() {
        // Grants the critical permissions that are still missing, so the welcome screen has
        // nothing to request.
        shadowOf(app).grantPermissions(PermissionHandler.getInstance().checkMissingCriticalPermissions());
        Preferences.getPreferences(app).setSimSerialNumber(ICCID);
        Account account = new Account();
        account.setUuid(UUID.randomUUID().toString());
        // A provisioned, activated account, saved alongside the stored SIM serial, routes the user
        // past the setup.
        account.setProvisionStatus(Account.ProvisionStatus.P);
        account.setActivated(true);
        account.save(Preferences.getPreferences(app));

        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertStarted(MainActivity.class);
        assertTrue(activity.isFinishing());
    }

    /** The setup's greeting screen sends an up-to-date app (its manifest version) to no store page. */
    @Test
    public void theGreetingScreenOfTheSetupOpensNoStorePage() {
        shadowOf(app).grantPermissions(PermissionHandler.getInstance().checkMissingCriticalPermissions());
        // Only creation matters here: building the greeting screen must start no activity.
        Robolectric.buildActivity(RecordGreetingActivity.class).setup();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** The next started activity is the given one, and the manifest declares it. */
    private void assertStarted(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // resolveActivity gives null for a class the manifest does not declare, and this assertion
        // reports that.
        assertNotNull(expected + " is not in the manifest",
                app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY));
    }
}
