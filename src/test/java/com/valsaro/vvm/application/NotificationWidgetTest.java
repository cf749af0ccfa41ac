/*
 * Checks the new-voicemail notification posted by VVMNotification and what each of its intents
 * does once NotificationProxyActivity handles it. Each test stores voicemails through
 * StoredVoicemails and posts the notification with postAfterSync. It then runs an action with tap
 * and inspects the activity intents the proxy started. The static singletons of Preferences and
 * AccountManager are cleared before every test, so no test inherits another's account or settings.
 */
package com.valsaro.vvm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.valsaro.vvm.application.activity.MessageViewActivity;
import com.valsaro.vvm.application.activity.NotificationProxyActivity;
import com.valsaro.vvm.application.activity.setup.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The new-voicemail notification and its actions through NotificationProxyActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetTest {

    /**
     * The caller number used both for the stored voicemail and in the expected tel: and smsto:
     * data.
     */
    private static final String CALLER = "+12065550123";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        // the app keeps these per process; Robolectric runs each test's application in this one
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
    }

    /** What MailService does when a sync brought one new voicemail while the app is in the background. */
    private Notification postAfterSync(int unread, int fresh) {
        Preferences.getPreferences(app).setShouldShowMessageNotification(true);
        VVMNotification.postNotification(app, unread, fresh, false);
        // The tests expect the voicemail notification under id 1; null means none is showing.
        return shadowOf(notifications).getNotification(1);
    }

    /** Runs NotificationProxyActivity on the intent a notification action holds; returns what it started. */
    private List<Intent> tap(PendingIntent action) {
        // The saved intent is what the PendingIntent would send. The assertion makes sure every
        // action goes through the proxy rather than straight to its target.
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(NotificationProxyActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs: the routing happens there, and any activities the proxy starts are
        // queued on the application shadow.
        ActivityController<NotificationProxyActivity> proxy = Robolectric.buildActivity(NotificationProxyActivity.class, intent).create();
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes the intent it returns, so the loop drains the queue and
        // leaves it empty for the next tap.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        // Destroyed so that each tap starts from a fresh proxy.
        proxy.destroy();
        return started;
    }

    @Test
    public void newVoicemailNotificationActionsCallTextListenAndView() throws Exception {
        // Uses an activated account, the welcome message marked as shown and one unread voicemail,
        // so every intent reaches its real target.
        Account account = StoredVoicemails.activatedAccount(app);
        Preferences.getPreferences(app).setWelcomeMessageShown(true);
        long id = StoredVoicemails.deposit(app, account, "INBOX", CALLER, "Voice message", false).getId();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        Notification notification = postAfterSync(1, 1);
        assertNotNull("notification for the new voicemail", notification);
        // The order the actions are used in below: listen, call, text.
        assertEquals(3, notification.actions.length);

        // Listen opens the message by its database id with auto-play on; the content intent opens
        // the same message with auto-play off.
        Intent listen = tap(notification.actions[0].actionIntent).get(0);
        assertEquals(MessageViewActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(id, listen.getLongExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", -1));
        assertTrue(listen.getBooleanExtra("com.valsaro.vvm.intent.extra.AUTO_PLAY", false));

        Intent view = tap(notification.contentIntent).get(0);
        assertEquals(MessageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(id, view.getLongExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", -1));
        assertTrue(!view.getBooleanExtra("com.valsaro.vvm.intent.extra.AUTO_PLAY", false));

        // CALL_PHONE was granted above, so the call action dials the caller directly and cancels
        // the notification.
        Intent call = tap(notification.actions[1].actionIntent).get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + CALLER, call.getDataString());
        assertNull("the call dismisses the notification", shadowOf(notifications).getNotification(1));

        // Reposted because the call removed the notification; the SMS action then clears it as
        // well.
        postAfterSync(1, 1);
        Intent sms = tap(shadowOf(notifications).getNotification(1).actions[2].actionIntent).get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Uri.encode escapes the leading plus sign, so the smsto: data carries the encoded number,
        // not the raw one.
        assertEquals("smsto:" + android.net.Uri.encode(CALLER), sms.getDataString());
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void notificationRulesAndActionsThatMustNotOpenTheMessage() throws Exception {
        Account account = StoredVoicemails.activatedAccount(app);
        StoredVoicemails.deposit(app, account, "INBOX", CALLER, "Voice message", true);
        // This deposit is already read, so nothing is announced even with counts of one.
        assertNull("read voicemails are not announced", postAfterSync(1, 1));

        StoredVoicemails.deposit(app, account, "INBOX", CALLER, "Voice message", false);
        Notification notification = postAfterSync(1, 1);
        // welcome message not shown yet: the app opens at its start screen instead of the message
        List<Intent> view = tap(notification.contentIntent);
        assertEquals(WelcomeActivity.class.getName(), view.get(0).getComponent().getClassName());

        // no CALL_PHONE permission: nothing is dialled, the permission is asked for
        List<Intent> call = tap(notification.actions[1].actionIntent);
        assertEquals(1, call.size());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", call.get(0).getAction());
        assertEquals(Manifest.permission.CALL_PHONE,
                call.get(0).getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        // after a SIM switch the actions do nothing
        Preferences.getPreferences(app).setSimSwitch(true);
        // The SIM switch is set after the notification was built, so the check happens when the
        // action is tapped.
        assertTrue(tap(notification.actions[2].actionIntent).isEmpty());

        // Zero fresh voicemails removes the notification even though one is still unread.
        VVMNotification.postNotification(app, 1, 0, false);
        assertNull("no new voicemail: the notification goes", shadowOf(notifications).getNotification(1));
    }
}
