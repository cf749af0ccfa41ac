/*
 * Robolectric tests of how the app reacts when a permission or system setting it needs is absent.
 * The boot test follows a background job that broadcasts a missing-permission action: the resumed
 * screen asks the user, and after the grant the boot work carries on asynchronously. The test
 * waits for that by polling the preferences. The other two tests start ECISettingActivity, pick
 * the PermissionsMissingDialog it launched out of the recorded started activities, and drive that
 * dialog directly. setUp grants the SMS and phone-number permissions, so only the permission or
 * setting under test is missing, and idle() drains the main looper before each assertion.
 */
package com.valsaro.vvm.application.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.ECISettingActivity;
import com.valsaro.vvm.application.service.QueuedWork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * Missing permissions: a background job that needs one asks the screen in front through the
 * PermissionMissingReceiver and goes on once the user grants it; a missing system setting opens
 * the PermissionsMissingDialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class PermissionsMissingTest {

    /**
     * The Robolectric application; its shadow records granted permissions, sent broadcasts and
     * started activities, which every assertion here reads.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is not granted here. The first and third tests depend on it being the
        // one missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_NUMBERS);
        // Runs whatever granting the permissions posted, so each test starts from a settled main
        // looper.
        idle();
    }

    @Test
    public void bootWithoutThePhonePermissionAsksTheScreenAndGoesOnOnceGranted() throws Exception {
        // An activated account plus a SIM check counter of 4 is the state the boot tasks are
        // expected to change once they are allowed to run.
        Preferences prefs = Preferences.getPreferences(app);
        Account account = new Account();
        account.setUuid(UUID.randomUUID().toString());
        account.setProvisionStatus(Account.ProvisionStatus.R);
        account.setActivated(true);
        account.save(prefs);
        prefs.setSimCheckCounter(4);
        // The screen is built and resumed before the boot broadcast, because the
        // missing-permission request goes to the screen in front.
        ECISettingActivity screen = Robolectric.buildActivity(ECISettingActivity.class).setup().get();
        idle();
        // Discards the work the activity queued while starting, so nothing queued before boot is
        // confused with what boot does.
        QueuedWork.take();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The broadcast must name the missing permission in its "permission" extra, and the screen
        // must have passed it on to a runtime permission request.
        Intent asked = lastBroadcast("com.valsaro.vvm.intent.action.ACTION_CRITICAL_PERMISSION_MISSING");
        assertNotNull(asked);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.getStringExtra("permission"));
        assertTrue(java.util.Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        // The counter still reads 4, which shows the boot tasks did not run while the permission
        // was missing.
        assertEquals(4, prefs.getSimCheckCounter());

        // the user allows it
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric shows no system prompt, so the result is delivered by hand. The grant comes
        // first, so that any permission check made while handling the result sees it as granted.
        screen.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Polls for at most 100 × 50 ms = 5 s, and stops as soon as the counter reaches 1. If it
        // never does, the assertion below fails with the last value read.
        for (int i = 0; i < 100 && prefs.getSimCheckCounter() != 1; i++) {
            Thread.sleep(50);
        }
        // the boot tasks ran: counter reset, then one retry of the SIM check (this device shows no SIM)
        assertEquals(1, prefs.getSimCheckCounter());
        // -1L is what the activation failure time reads once the boot tasks have run, the same
        // value SystemEventsTest expects after a boot.
        assertEquals(-1L, prefs.getActivationFailedTime());
    }

    @Test
    public void aMissingSystemSettingOpensTheDialogWhoseOkLeadsToTheSetting() {
        // where CHANGE_NETWORK_STATE is a normal permission nothing is missing
        PermissionInfo normal = new PermissionInfo();
        // The app seems to judge this permission by its protection level, so the test registers it
        // with the PackageManager shadow under a chosen level.
        normal.name = "android.permission.CHANGE_NETWORK_STATE";
        normal.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(normal);
        Robolectric.buildActivity(ECISettingActivity.class).setup();
        idle();
        // With the normal level the screen launches no dialog, so nextDialog() drains the started
        // activities and finds nothing.
        assertNull(nextDialog());

        // where it is not, writing the system settings needs the user's consent, not given yet
        normal.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Adding the same permission name again replaces the entry, now with the dangerous level.
        shadowOf(app.getPackageManager()).addPermissionInfo(normal);
        // Sets the write-settings app op for this app's uid and package to errored, so the consent
        // reads as not given.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Robolectric.buildActivity(ECISettingActivity.class).setup();
        idle();
        Intent dialogIntent = nextDialog();
        assertNotNull(dialogIntent);

        // The dialog is built from the captured intent, so it sees exactly the extras the screen
        // put there.
        PermissionsMissingDialog dialog = Robolectric.buildActivity(PermissionsMissingDialog.class, dialogIntent).setup().get();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains("WRITE_SETTINGS"));
        // On this dialog the cancel button is labelled with the exit text rather than a plain
        // cancel.
        assertEquals(app.getString(R.string.dialog_request_permissions_button_exit),
                ((Button) dialog.findViewById(R.id.cancel_button)).getText().toString());

        // OK must both open the system page for writing settings and finish the dialog.
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theCriticalDialogListsWhatIsMissingAndClosesOnceAllIsGranted() {
        // The host activity is only the Context the dialog's intent factory needs.
        ActivityController<ECISettingActivity> host = Robolectric.buildActivity(ECISettingActivity.class).setup();
        ActivityController<PermissionsMissingDialog> controller = Robolectric.buildActivity(PermissionsMissingDialog.class,
                PermissionsMissingDialog.getIntentForCriticalPermissionsDialog(host.get())).setup();
        String message = ((TextView) controller.get().findViewById(R.id.message)).getText().toString();
        // The message lists only what is missing: READ_PHONE_STATE, which was never granted, and
        // not SEND_SMS, which setUp granted.
        assertTrue(message, message.contains("READ_PHONE_STATE"));
        assertFalse(message, message.contains("SEND_SMS"));
        assertFalse(controller.get().isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Pausing and resuming makes the dialog check the permissions again; with nothing missing
        // any more it finishes itself.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Takes started activities off the shadow's queue until one targets PermissionsMissingDialog.
     * Any other intents it passes over are consumed and lost, and it returns null once the queue
     * is empty.
     */
    private Intent nextDialog() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && PermissionsMissingDialog.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Scans every recorded broadcast and keeps the last match, so when an action was sent more
     * than once the newest intent is returned.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Runs only tasks posted to the main looper; work on other threads is not waited for, which is
     * why the boot test polls.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
