/*
 * Tests caller ID verification from its settings switch, end to end. The switch first asks for the
 * overlay permission. The app then sends a data SMS challenge to its own MSISDN, and the test
 * feeds the same payload back as a received broadcast to complete verification. Every test starts
 * from a fresh CallerYd instance with SMS and phone permissions granted, and pumps the main looper
 * after each step so posted work runs before the asserts. The second test lets the challenge time
 * out, checks the retry alarm and that a late reply verifies nothing, then fires the alarm and
 * expects only the retry action queued.
 */
package com.valsaro.vvm.application.calleryd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.Switch;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.ECISettingActivity;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

/**
 * Caller ID (CallerYd over the libcyd stand-in) from its settings switch: the phone number is
 * verified by a data SMS the app sends to its own number, which the network hands back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class CallerIdTest {

    /**
     * The number is stored in Preferences before each test, so the challenge must be addressed to
     * it; deliverDataSms also encodes it as the sender of the echoed SMS.
     */
    private static final String MSISDN = "14255550123";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the SMS and phone-number paths run without a
        // runtime permission request.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        Preferences.getPreferences(app).setMsisdn(MSISDN);
        // one CallerYd per process, holding the Application of the test that made it
        Field instance = CallerYd.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static set to null, the next CallerYd.getInstance builds a new instance, so
        // state such as isAuthenticated from an earlier test cannot carry over.
        instance.set(null, null);
        // Drains whatever setup posted to the main looper, so each test begins with an empty
        // queue.
        idle();
    }

    @Test
    public void theSwitchGetsTheOverlayPermissionVerifiesTheNumberAndTurnsCallerIdOnAndOff() throws Exception {
        // Overlays start out denied, so the first click must detour through the system permission
        // screen instead of starting verification.
        ShadowSettings.setCanDrawOverlays(false);
        ECISettingActivity screen = Robolectric.buildActivity(ECISettingActivity.class).setup().get();
        Switch toggle = findSwitch(screen);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // The click is expected to start the overlay settings for a result, not to change the
        // switch yet.
        ShadowActivity.IntentForResult overlay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        // the user allows drawing over other apps and comes back
        ShadowSettings.setCanDrawOverlays(true);
        // receiveResult delivers the result to the screen; canDrawOverlays is now true, so the
        // screen goes on to send the challenge, which idle() lets run.
        shadowOf(screen).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle();
        // The shadow SmsManager records the last data SMS, and its destination port and payload
        // are reused below to imitate the network delivering it back.
        ShadowSmsManager.DataMessageParams challenge = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertNotNull(challenge);
        assertEquals(MSISDN, challenge.getDestinationAddress());
        // Sending the challenge does not verify anything on its own; only the echoed SMS does.
        assertFalse(CallerYd.getInstance(app).isAuthenticated());

        // the network delivers the challenge to this phone
        deliverDataSms(MSISDN, challenge.getDestinationPort(), challenge.getData());
        assertTrue(CallerYd.getInstance(app).isAuthenticated());
        assertTrue(CallerYd.getInstance(app).isEnabled());
        assertTrue(toggle.isChecked());
        assertEquals(app.getString(R.string.eci_enabled_dialog_message), ShadowToast.getTextOfLatestToast());
        // The activity's result carries 1 under ENABLE_ECI_RESULT once caller ID is on; -1 is only
        // the fallback when the extra is missing.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra(ECISettingActivity.ENABLE_ECI_RESULT, -1));

        // Turning caller ID off needs no SMS round trip; one click and a looper pass are enough.
        toggle.performClick();
        idle();
        assertFalse(CallerYd.getInstance(app).isEnabled());
        assertFalse(toggle.isChecked());
        assertEquals(app.getString(R.string.eci_disabled_dialog_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnansweredChallengeFailsAndIsRetriedLater() {
        // overlay already allowed: opening a screen starts the verification by itself
        ShadowSettings.setCanDrawOverlays(true);
        ECISettingActivity screen = Robolectric.buildActivity(ECISettingActivity.class).setup().get();
        // Lets the verification that the screen started on its own send its SMS before the payload
        // is read.
        idle();
        byte[] code = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getData();
        // Empties the queued work so that the take at the end sees only what the retry alarm
        // produced.
        QueuedWork.take();

        // the SMS never comes back; a minute later the challenge has failed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(CallerYd.getInstance(app).isAuthenticated());
        // (Robolectric keeps alarms per context; CallerYd set it through the screen it was made with)
        AlarmManager alarms = screen.getSystemService(AlarmManager.class);
        ScheduledAlarm retry = null;
        // Scans every scheduled alarm and keeps the last one whose saved intent carries the retry
        // action.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (MailService.ACTION_RETRY_CALLERYD_CHALLENGE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                retry = alarm;
            }
        }
        assertNotNull(retry);
        // triggerAtTime is compared with wall-clock time. For example, a retry set 5000 ms out and
        // read a few ms later gives about 4990, which the window (4000, 5000] accepts.
        long delay = retry.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(delay), delay > 4000 && delay <= 5000);

        // the late SMS no longer verifies anything
        deliverDataSms(MSISDN, (short) 16100, code);
        assertFalse(CallerYd.getInstance(app).isAuthenticated());

        // Firing sends the alarm's PendingIntent, and idle() lets it be queued as work. The set
        // comparison ignores duplicates but requires the retry action and nothing else.
        shadowOf(alarms).fireAlarm(retry);
        idle();
        assertEquals(Collections.singleton(MailService.ACTION_RETRY_CALLERYD_CHALLENGE),
                new HashSet<>(QueuedWork.take()));
    }

    /**
     * Relies on the screen's layout: the Switch is the first child of the content view's first
     * child, so a layout change surfaces here as a ClassCastException.
     */
    private static Switch findSwitch(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        return (Switch) content.getChildAt(0);
    }

    /** Broadcasts a received data SMS (3GPP SMS-DELIVER with a port-addressing header). */
    private void deliverDataSms(String from, short port, byte[] data) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x44); // SMS-DELIVER, user data header present, no more messages
        // The address length counts digits, not bytes: 11 for the test number.
        pdu.write(from.length());
        pdu.write(0x91); // international number
        // Packs two digits per byte, first digit in the low nibble, padding an odd count with 0xF.
        // For example, 14255550123 becomes 0x41 0x52 0x55 0x05 0x21 0xF3.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x04); // 8-bit data
        pdu.write(new byte[] {0x52, 0x50, 0x11, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        // With 8-bit coding the length is in bytes: the 7 header bytes plus the payload.
        pdu.write(7 + data.length);
        // Header length 6, then information element 5 of length 4, holding the destination and
        // originator ports as big-endian 16-bit values, both set to the same port.
        pdu.write(new byte[] {6, 5, 4, (byte) (port >> 8), (byte) port, (byte) (port >> 8), (byte) port}, 0, 7);
        pdu.write(data, 0, data.length);
        // The data URI carries the port, as the platform does for port-addressed data SMS, so a
        // receiver filtering on that port gets this broadcast.
        Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + port));
        // The PDU array and its format go in the extras that SmsMessage.getMessagesFromIntent
        // reads.
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Runs the receiver before the caller asserts on verification.
        idle();
    }

    /**
     * Runs everything already due on the main looper, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
