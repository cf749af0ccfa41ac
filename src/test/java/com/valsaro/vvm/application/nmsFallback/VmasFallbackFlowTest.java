package com.valsaro.vvm.application.nmsFallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountStatus;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.activity.AudioRecorder;
import com.valsaro.vvm.application.activity.VoicemailsUtility;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockConfigProvider;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.mail.AuthenticationFailedException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.provider.VoiceMailContentProvider;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;
import com.valsaro.vvm.application.service.SmsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import stubs.SelfSignedTls;
import stubs.imap.ImapServer;

/**
 * The fallback (VMAS) flow end to end: activation by data SMS, a carrier STATUS SMS that sets up
 * the IMAP store, and the voicemail jobs against the IMAP stand-in. The stand-in is reached
 * through the app's own settings: the server fields of the STATUS SMS and the test
 * configuration's vmasImapAddr (host:port of the VMAS IMAP server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class VmasFallbackFlowTest {

    /**
     * The line number used everywhere: SIM line number, IMAP user, u= field of STATUS SMS and
     * mailbox key on the server.
     */
    private static final String MSISDN = "14255550100";
    /**
     * The IMAP server accepts only this password; refusedLoginFailsTheSync activates with a
     * different one.
     */
    private static final String PASSWORD = "imap-secret";

    /** {server context, client context trusting only the server's certificate}, made once. */
    private static SSLContext[] sTls;

    /**
     * The Robolectric application of the current test; receivers, the content resolver and
     * services all use it.
     */
    private Application app;
    /**
     * The JVM-wide SSL default in place before setUp, put back in tearDown so other tests keep
     * their usual trust.
     */
    private SSLContext defaultTls;
    private ImapServer imap;
    /**
     * Built services, keyed by class name, so all queued work of one service runs on one instance;
     * destroyed in tearDown.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Every ACTIVATION_STATUS_UPDATED local broadcast of the test, in order.
     */
    private final List<Intent> localBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the app keeps these per process; Robolectric runs each test's application in this one
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        // Cleared before the application is fetched, so the next getPreferences or getInstance
        // binds to this test's application.
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        // Drops work left by an earlier test so it cannot run against this test's setup.
        QueuedWork.clear();

        // the IMAP stand-in over TLS with a certificate for 127.0.0.1 that this JVM trusts
        if (sTls == null) {
            // Creating the key pair and certificate is costly, so it happens once per JVM and is
            // shared by all tests.
            sTls = selfSignedTls();
        }
        defaultTls = SSLContext.getDefault();
        // The client context becomes the JVM default, so the app's TLS connections accept the
        // server's self-signed certificate.
        SSLContext.setDefault(sTls[1]);
        imap = new ImapServer(0);
        imap.setTls(sTls[0], true);
        // The user is registered before start, so the first login already finds it.
        imap.addUser(MSISDN, PASSWORD);
        imap.start();
        // the test configuration names the VMAS IMAP server; the user status checks that follow a
        // sync go to a MyAccount address where nothing listens
        int closedPort;
        // The port is bound and then closed at once, so a connection to it is refused quickly
        // instead of reaching a real service.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ConfigProviderManager.setConfigProvider(new MockConfigProvider());
        // vmasImapAddr holds the server's real port, and the MyAccount host points at the closed
        // port.
        MockData.createInstance(new Gson().fromJson("{\"EnvironmentConfig\":{\"vmasImapAddr\":\"127.0.0.1:"
                + imap.getPort() + "\"},\"MyAccountService\":{\"hostAddr\":\"https://127.0.0.1:" + closedPort
                + "/\"}}", MockData.class));

        // a SIM with a line number, and the permissions the setup screens ask for
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_NUMBERS);
        // One active subscription with an ICCID, together with the line number below, lets the
        // app's SIM checks pass.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8901260000000000017").buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(MSISDN);
        // the launcher's SIM check marks the SIM ready
        Utility.checkSimSwitch(app, new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
            }

            @Override
            public void onException(Exception e) {
            }
        });

        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent);
            }
        };
        // Only activation status updates are recorded; activation tests check how many arrived and
        // their flag.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder,
                new IntentFilter(AccountStatus.ACTION_ACTIVATION_STATUS_UPDATED));
    }

    @After
    public void tearDown() {
        // Destroys each built service once, after the test's work.
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        // Runs anything service destruction posted to the main thread before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        imap.stop();
        // Removes the test config so later tests do not reach this server's address.
        MockData.createInstance(null);
        SSLContext.setDefault(defaultTls);
    }

    @Test
    public void activationByDataSmsSetsUpTheImapAccount() throws Exception {
        // the SIT token request failed: the setup screen switches to the fallback flow and activates
        EventType.SIT_ERROR.publish(app);
        MailService.actionActivateVVM(app);
        runQueuedWork();
        // The first SMS the app sends is a plain STATUS check to port 1808.
        assertEquals("STATUS", lastSentSms());

        // the carrier answers the status check, the app then sends the activation request
        deliverSms(statusSms("R", PASSWORD));
        // A STATUS reply to the check makes the app send the activation request next.
        assertTrue(lastSentSms(), lastSentSms().startsWith("Activate:dt="));

        // The second STATUS reply, now answering the activation, is the one that creates the
        // account.
        deliverSms(statusSms("R", PASSWORD));
        Account account = Account.getDefaultAccount(app);
        assertNotNull(account);
        // The store URI keeps the srv and ipt of the SMS (port 993) and the u and pw fields, not
        // the server's real port.
        assertEquals("imap+ssl+://" + MSISDN + ":" + PASSWORD + "@127.0.0.1:993", account.getStoreUri());
        assertTrue(account.isActivated());
        // Activation is announced once with status true; a second broadcast would fail the count.
        assertEquals(1, localBroadcasts.size());
        assertTrue(localBroadcasts.get(0).getBooleanExtra(AccountStatus.EXTRA_ACTIVATION_STATUS, false));
    }

    @Test
    public void syncSmsBringsTheVoicemailsIntoTheInbox() throws Exception {
        // Every later test starts from an activated account.
        activate();
        // Different frame counts give the two recordings different lengths and bytes, so a mix-up
        // between rows shows.
        byte[] first = amr(3);
        byte[] second = amr(7);
        // Messages are placed on the server before the SYNC SMS, so one sync must fetch both.
        imap.depositVoicemail(MSISDN, "+14255550111", new Date(1700000000000L), first, null);
        imap.depositVoicemail(MSISDN, "+14255550122", new Date(1700000600000L), second, "call me back");

        // A SYNC SMS with ev=NM is what makes the app fetch new messages from the IMAP inbox.
        deliverSms("//VVM:SYNC:ev=NM;id=2;c=2;t=v;s=14255550122;dt=16/11/2023 10:30 +0000;l=1");

        // the inbox list reads the provider; each row names the stored audio the player opens
        LocalStore localStore = (LocalStore) Store.getInstance(
                Account.getDefaultAccount(app).getLocalStoreUri(), app, null);
        // Keyed by sender, so each row's audio can be matched to what was deposited for that
        // caller.
        Map<String, byte[]> audio = new HashMap<>();
        try (Cursor inbox = app.getContentResolver().query(
                Uri.withAppendedPath(VoiceMailContentProvider.CONTENT_URI, "Inbox"), null, null, null, null)) {
            assertNotNull(inbox);
            while (inbox.moveToNext()) {
                // Each inbox row names its stored attachment by content URI, as the player reads
                // it.
                Uri content = Uri.parse(inbox.getString(inbox.getColumnIndexOrThrow("CONTENT_URI")));
                assertEquals("audio/amr", app.getContentResolver().getType(content));
                // The attachment id is the URI's last path segment, and the local store maps it to
                // a file on disk.
                File file = localStore.getAttachmentFile(Long.parseLong(content.getLastPathSegment()));
                audio.put(inbox.getString(inbox.getColumnIndexOrThrow("SENDER")), Files.readAllBytes(file.toPath()));
            }
        }
        // Exactly two rows: neither message was lost or stored twice.
        assertEquals(2, audio.size());
        for (Map.Entry<String, byte[]> e : audio.entrySet()) {
            // The sender ending in 111 must hold the 3-frame audio and the other the 7-frame
            // audio, byte for byte.
            assertTrue(e.getKey(), Arrays.equals(e.getKey().endsWith("111") ? first : second, e.getValue()));
        }
    }

    @Test
    public void markReadAndDeleteReachTheServer() throws Exception {
        activate();
        // depositVoicemail returns the message's IMAP UID, used below to read its flags on the
        // server.
        long heard = imap.depositVoicemail(MSISDN, "+14255550111", new Date(1700000000000L), amr(2), null);
        long gone = imap.depositVoicemail(MSISDN, "+14255550122", new Date(1700000600000L), amr(2), null);
        deliverSms("//VVM:SYNC:ev=NM;id=2");
        // Maps each sender to the local MSG_ID, which the provider calls below take.
        Map<String, String> ids = inboxIdsBySender();

        // Not yet seen before the player marks it, so the later check shows the change came from
        // the app.
        assertFalse(imap.getFlags(MSISDN, ImapServer.INBOX, heard).contains("\\Seen"));

        // the player marks the message read through the provider
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        VoicemailsUtility.markMessageRead(app, ids.get("+14255550111"));
        // Runs what the task posted to the main thread, including the work that sends \Seen to the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(imap.getFlags(MSISDN, ImapServer.INBOX, heard).toString(),
                imap.getFlags(MSISDN, ImapServer.INBOX, heard).contains("\\Seen"));

        // the inbox deletes a message through the provider
        assertEquals(1, app.getContentResolver().delete(Uri.withAppendedPath(VoiceMailContentProvider.CONTENT_URI,
                "Inbox"), "MSG_ID = ?", new String[] {ids.get("+14255550122")}));
        // The provider only marks the row; the IMAP delete happens in queued work, so it must run
        // before checking the server.
        runQueuedWork();
        // One message left: only the deleted one was removed.
        assertEquals(Integer.valueOf(1), imap.getMessageCount(MSISDN, ImapServer.INBOX));
        // A UID that is no longer in the folder has no flags, so null means it was expunged, not
        // just flagged.
        assertEquals(null, imap.getFlags(MSISDN, ImapServer.INBOX, gone));
        // The local row went too, leaving only the message that was read.
        assertEquals(1, inboxIdsBySender().size());
    }

    @Test
    public void firstTimeSetupChangesThePinAndClosesTheTutorial() throws Exception {
        // st=N instead of R in both STATUS replies sets the account up for first-time setup.
        activate("N");
        final List<Intent> pinStatus = new ArrayList<>();
        // Registered on the application, not locally, because the PIN status comes as a normal
        // broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pinStatus.add(intent);
            }
        }, new IntentFilter("com.valsaro.vvm.intent.action.SET_PIN_STATUS"));

        // The old PIN "0100" must match what the IMAP server holds for the line, or the change is
        // refused.
        MailService.actionSetPin(app, "0100", "24680");
        runQueuedWork();
        // The server's TUI PIN changed.
        assertEquals("24680", imap.getTuiPin(MSISDN));
        // Exactly one status broadcast, reporting success.
        assertEquals(1, pinStatus.size());
        assertTrue(pinStatus.get(0).getBooleanExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", false));
        // The account also keeps the new PIN locally.
        assertEquals("24680", Account.getDefaultAccount(app).getTuiPass());

        // Closing the tutorial is a separate queued action with its own server call.
        MailService.actionCloseNut(app);
        runQueuedWork();
        assertTrue(imap.isNutClosed(MSISDN));
        // Once the tutorial is closed, the provision status moves to R.
        assertEquals(Account.ProvisionStatus.R, Account.getDefaultAccount(app).getProvisionStatus());
    }

    @Test
    public void greetingsAreUploadedActivatedAndDeletedOnTheServer() throws Exception {
        activate();
        // an inbox voicemail with UID 1, as the greeting will have in its own folder
        imap.depositVoicemail(MSISDN, "+14255550111", new Date(1700000000000L), amr(2), null);
        // Syncing first means the inbox already holds a message with UID 1 when the greeting gets
        // UID 1 in its own folder.
        deliverSms("//VVM:SYNC:ev=NM;id=1");
        // The recorder's temporary file; the upload reads the recording from this path.
        String recording = AudioRecorder.getTempAudioFileName(app);
        // Five frames of audio stand in for a recording.
        Files.write(new File(recording).toPath(), amr(5));

        // the greetings screen uploads a recording
        MailService.actionUploadGreeting(app, recording, "Busy", false);
        // The upload is queued work; nothing reaches the server until it runs.
        runQueuedWork();
        // Exactly one message now in the greetings folder.
        assertEquals(Integer.valueOf(1), imap.getMessageCount(MSISDN, ImapServer.GREETINGS));
        // An uploaded greeting is not active until it is turned on.
        assertFalse(imap.getFlags(MSISDN, ImapServer.GREETINGS, 1).contains("$CNS-Greeting-On"));
        Uri greetings = Uri.withAppendedPath(VoiceMailContentProvider.CONTENT_URI, "Greetings");
        String id;
        try (Cursor cursor = app.getContentResolver().query(greetings, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getString(cursor.getColumnIndexOrThrow("MSG_ID"));
            // The label passed to the upload shows up as the row's LABEL.
            assertEquals("Busy", cursor.getString(cursor.getColumnIndexOrThrow("LABEL")));
        }

        // ... makes it the active greeting
        ContentValues active = new ContentValues();
        // Setting ACTIVE to 1 through the provider is how the screen turns a greeting on.
        active.put("ACTIVE", 1);
        // One row is updated; the server flag follows only after the queued work runs.
        assertEquals(1, app.getContentResolver().update(greetings, active, "MSG_ID = ?", new String[] {id}));
        // Sends the change to the server.
        runQueuedWork();
        // The greeting now carries $CNS-Greeting-On on the server.
        assertTrue(imap.getFlags(MSISDN, ImapServer.GREETINGS, 1).toString(),
                imap.getFlags(MSISDN, ImapServer.GREETINGS, 1).contains("$CNS-Greeting-On"));

        // ... and deletes it
        assertEquals(1, app.getContentResolver().delete(greetings, "MSG_ID = ?", new String[] {id}));
        // As with the inbox, the provider delete is carried to the server by queued work.
        runQueuedWork();
        // The greetings folder is empty again.
        assertEquals(Integer.valueOf(0), imap.getMessageCount(MSISDN, ImapServer.GREETINGS));
    }

    @Test
    public void invalidSmsIsIgnoredAndItsErrorRecorded() throws Exception {
        EventType.SIT_ERROR.publish(app);
        MailService.actionActivateVVM(app);
        runQueuedWork();
        // An SMS with an unknown prefix is dropped and its error name is stored.
        deliverSms("//VVM:UNKNOWN:ev=NM");
        // The stored error name is the enum constant's name.
        assertEquals(VVM.ErrorMessages.PROCESS_SMS_PREFIX_UNSUPPORTED.name(),
                Preferences.getPreferences(app).getLatestActivationErrorName());
        // The last SMS sent is still the STATUS check, so the rejected SMS led to no reply.
        assertEquals("STATUS", lastSentSms());

        // STATUS replies without the server fields (to the status check, then to the activation)
        // set up no account
        deliverSms("//VVM:STATUS:st=R;rc=0;lang=1");
        // A STATUS without server fields still moves activation on to the Activate request.
        assertTrue(lastSentSms(), lastSentSms().startsWith("Activate:dt="));
        deliverSms("//VVM:STATUS:st=R;rc=0;lang=1");
        // The second reply fails when the store URI is built, since srv, ipt, u and pw are
        // missing.
        assertEquals(VVM.ErrorMessages.INCOMING_URI_SYNTAX_EXCEPTION.name(),
                Preferences.getPreferences(app).getLatestActivationErrorName());
        // No account exists, and no activation broadcast was sent.
        assertEquals(null, Account.getDefaultAccount(app));
        assertTrue(localBroadcasts.isEmpty());
    }

    @Test
    public void refusedLoginFailsTheSync() throws Exception {
        final List<Exception> failures = new ArrayList<>();
        // Only synchronizeMailboxFailed is overridden, to collect every exception a failed sync
        // reports.
        MessagingListener listener = new MessagingListener() {
            @Override
            public void synchronizeMailboxFailed(Account account, String folder, Exception e) {
                failures.add(e);
            }
        };
        // The listener registry is static, so the listener is removed in finally to keep it from
        // reaching later tests.
        MessagingControllerListeners.addListener(listener);
        try {
            // Activation stores the wrong password from the SMS; nothing checks it against the
            // server until a sync logs in.
            activate("R", "not-the-password");
            imap.depositVoicemail(MSISDN, "+14255550111", new Date(), amr(2), null);

            deliverSms("//VVM:SYNC:ev=NM;id=1");
            // At least one sync failure must be reported.
            assertFalse(failures.isEmpty());
            for (Exception failure : failures) {
                // Every reported failure must be a refused login, not some other error.
                assertTrue(String.valueOf(failure), failure instanceof AuthenticationFailedException);
            }
            // Nothing was stored locally, and the server message is left in place.
            assertTrue(inboxIdsBySender().isEmpty());
            assertEquals(Integer.valueOf(1), imap.getMessageCount(MSISDN, ImapServer.INBOX));
        } finally {
            MessagingControllerListeners.removeListener(listener);
        }
    }

    /** The activation of the first test (both carrier replies), as the start of the other jobs. */
    private void activate() throws Exception {
        activate("R", PASSWORD);
    }

    private void activate(String status) throws Exception {
        activate(status, PASSWORD);
    }

    /**
     * Two STATUS replies: the first answers the status check, and the second answers the Activate
     * request and creates the account.
     */
    private void activate(String status, String password) throws Exception {
        EventType.SIT_ERROR.publish(app);
        MailService.actionActivateVVM(app);
        runQueuedWork();
        deliverSms(statusSms(status, password));
        deliverSms(statusSms(status, password));
        // Fails at once if activation did not finish, so later failures point to the job being
        // tested.
        assertTrue(Account.isAccountExistsAndActivated(app));
    }

    /** Local ids of the inbox rows of the provider, by sender. */
    private Map<String, String> inboxIdsBySender() {
        // Later rows overwrite earlier ones with the same sender, so senders must differ for the
        // map to hold every row.
        Map<String, String> ids = new HashMap<>();
        try (Cursor inbox = app.getContentResolver().query(
                Uri.withAppendedPath(VoiceMailContentProvider.CONTENT_URI, "Inbox"), null, null, null, null)) {
            while (inbox.moveToNext()) {
                ids.put(inbox.getString(inbox.getColumnIndexOrThrow("SENDER")),
                        inbox.getString(inbox.getColumnIndexOrThrow("MSG_ID")));
            }
        }
        return ids;
    }

    /** AMR-NB audio: the file header and the given number of 12.2 kbit/s frames. */
    private static byte[] amr(int frames) {
        // Each frame is 32 bytes (one header byte and 31 payload bytes), so amr(3) gives 6 + 96 =
        // 102 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Six ASCII bytes of the AMR file signature, written first.
        out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, 6);
        for (int i = 0; i < frames; i++) {
            // The frame header byte for the 12.2 kbit/s mode; 31 payload bytes follow it.
            out.write(0x3C);
            for (int j = 0; j < 31; j++) {
                // Payload bytes depend on the frame index, so frames differ and recordings of
                // different lengths differ in content.
                out.write((i * 31 + j) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * The STATUS fields the app reads: st status, srv and ipt server and port, u and pw login; the
     * rest are fixed.
     */
    private static String statusSms(String st, String password) {
        return "//VVM:STATUS:st=" + st + ";rc=0;srv=127.0.0.1;ipt=993;u=" + MSISDN + ";pw=" + password
                + ";lang=1;g_len=180;vs_len=10;pw_len=4-9";
    }

    private String lastSentSms() {
        // The shadow keeps only the last data SMS sent, so earlier ones can't be read back.
        ShadowSmsManager.DataMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertNotNull("no data SMS sent", sent);
        // Every message to the carrier must go to port 1808.
        assertEquals(1808, sent.getDestinationPort());
        // The payload is read as US-ASCII, matching how the app encodes these texts.
        return new String(sent.getData(), StandardCharsets.US_ASCII);
    }

    /** A carrier data SMS to port 1808, as the radio delivers it, then the work it queued. */
    private void deliverSms(String text) throws Exception {
        // Built like the radio's broadcast: data SMS action with the port in the URI, so the app's
        // receiver filter matches it.
        Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:1808"));
        intent.putExtra("pdus", new Object[] {deliverPdu("122", 1808, text)});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Runs the receiver, which queues work on the services; runQueuedWork then runs that work.
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedWork();
    }

    /** Runs the queued JobIntentService work of the flow's services, as the job engine would. */
    private void runQueuedWork() throws Exception {
        // Only MailService and SmsService are given an instance; any other component gets null.
        // Unlike NmsStandIns, there is no real bound on rounds and the result of run is not
        // checked.
        QueuedWork.run(component -> {
            // Built once per class and cached in services, so later work reuses the same instance
            // and tearDown can destroy it.
            Class<? extends Service> type = component.getClassName().equals(MailService.class.getName()) ? MailService.class
                    : component.getClassName().equals(SmsService.class.getName()) ? SmsService.class : null;
            return type == null ? null
                    : services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create()).get();
        }, () -> shadowOf(Looper.getMainLooper()).idle(), Integer.MAX_VALUE);
    }

    /** SMS-DELIVER PDU: UDH with 16-bit application ports, GSM 7-bit text. */
    private static byte[] deliverPdu(String from, int port, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x44); // SMS-DELIVER, no more messages, user data header present
        // The address length is counted in digits, not octets, so "122" gives 3.
        pdu.write(from.length());
        // The type-of-address byte.
        pdu.write(0x81);
        // Digits go in pairs, low nibble first, with F padding an odd count: "122" becomes 0x21,
        // then 0xF2.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        // Seven fixed octets fill the service-centre time stamp.
        pdu.write(new byte[] {0x52, 0x10, 0x41, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // Header length 6, then a 4-octet application port element: destination port high and low,
        // then source port 0; for 1808 the destination bytes are 0x07 and 0x10.
        byte[] header = {0x06, 0x05, 0x04, (byte) (port >> 8), (byte) port, 0x00, 0x00};
        // Because the header fills exactly 8 septets, the text starts on a septet boundary and
        // needs no fill bits.
        pdu.write(8 + text.length()); // the 7 header octets fill exactly 8 septets
        pdu.write(header, 0, header.length);
        // Septets are packed low bit first into a bit accumulator, and a byte is written each time
        // 8 bits are ready.
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // '@' and '_' are mapped to their GSM alphabet positions; every other character is
            // written with its Java char code.
            acc |= (c == '@' ? 0x00 : c == '_' ? 0x11 : c) << bits;
            bits += 7;
            // Packing "ab": 'a' (0x61) gives 7 bits; 'b' shifted by 7 makes 0x3161 with 14 bits,
            // so 0x61 is written and 0x31 stays with 6 bits.
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // The leftover bits of the last septet go into one more byte, so "ab" ends with 0x31.
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** A key pair and self-signed certificate for 127.0.0.1. */
    private static SSLContext[] selfSignedTls() throws Exception {
        // Element 0 is the server's context and element 1 a client context that trusts only this
        // certificate, as setUp uses them.
        SelfSignedTls tls = new SelfSignedTls("127.0.0.1");
        return new SSLContext[] {tls.serverContext, tls.trustingClientContext()};
    }
}
