/*
 * Robolectric tests that use the app's exported content providers through a ContentResolver, as
 * another app would. Each test stores data with the StoredVoicemails helper (an activated account,
 * messages deposited into folders) and then queries, updates or opens URIs under the providers'
 * authorities. rows() flattens each cursor into one string, so a whole result is checked in a
 * single assertion. setUp clears two per-process singletons so every test begins with no account.
 * The last test reads the manifest through PackageManager to check each authority's class, export
 * flag and permissions.
 */
package com.valsaro.vvm.application.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.StoredVoicemails;
import com.valsaro.vvm.application.mail.store.LocalStore;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The providers other apps read, queried through a ContentResolver over what the app stored itself. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Base URI of the voicemail provider; the table is appended as a path segment (Inbox,
     * Usermessages, Greetings, Outbox).
     */
    private static final String VM = "content://com.gardeza.service.vvm.voicemailprovider/";

    /**
     * JUnit makes a new instance for each test, so these fields always refer to the application of
     * the test that is running.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() {
        // the app keeps these per process; Robolectric runs each test's application in this one
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        // Without these resets, an account stored by an earlier test would still be cached, and
        // the no-account test would see data.
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
    }

    @Test
    public void voicemailProviderListsInboxSenderGroupsAndGreetings() throws Exception {
        Account account = StoredVoicemails.activatedAccount(context);
        // Arguments are folder, sender, subject and read flag. This first message is the only one
        // stored as read, so it sorts after its unread twin under "SENDER, READ".
        StoredVoicemails.deposit(context, account, "INBOX", "+15551230001", "Voice message", true);
        StoredVoicemails.deposit(context, account, "INBOX", "+15551230001", "Voice message", false);
        StoredVoicemails.deposit(context, account, "INBOX", "+15551230002", "Voice message", false);
        // The greeting goes to the Greetings folder, and its subject is what the Greetings table
        // returns as LABEL.
        StoredVoicemails.deposit(context, account, "Greetings", "15550000000", "Personal greeting", false);

        // The format uses the three projected columns in order. LENGTH reads 5 for the stored
        // audio, and the format adds the "s".
        assertEquals("[+15551230001 read=0 5s, +15551230001 read=1 5s, +15551230002 read=0 5s]",
                rows(resolver.query(Uri.parse(VM + "Inbox"), new String[]{"SENDER", "READ", "LENGTH"}, null, null,
                        "SENDER, READ"), "%s read=%s %ss"));
        // one row per sender: messages in all and unread ones
        assertEquals("[+15551230001 2/1, +15551230002 1/1]",
                rows(resolver.query(Uri.parse(VM + "Usermessages"), null, null, null, "SENDER"), "%2$s %3$s/%4$s"));
        assertEquals("[Personal greeting]",
                rows(resolver.query(Uri.parse(VM + "Greetings"), new String[]{"LABEL"}, null, null, null), "%s"));
    }

    @Test
    public void oneUpdateLocksAndMarksAnInboxRowRead() throws Exception {
        Account account = StoredVoicemails.activatedAccount(context);
        LocalStore.LocalMessage message = StoredVoicemails.deposit(context, account, "INBOX", "+15551230001",
                "Voice message", false);
        ContentValues values = new ContentValues();
        values.put("LOCKED", 1);
        values.put("READ", 1);

        // One update sets both columns on the single row matched by MSG_ID, and the provider
        // reports 1 row changed.
        assertEquals(1, resolver.update(Uri.parse(VM + "Inbox"), values, "MSG_ID = ?",
                new String[]{String.valueOf(message.getId())}));
        // Only one message exists, so one row with LOCKED=1 shows the update took effect.
        assertEquals("[1]", rows(resolver.query(Uri.parse(VM + "Inbox"), new String[]{"LOCKED"}, null, null, null), "%s"));
    }

    @Test
    public void attachmentProviderServesTheStoredAudioOfAnInboxRow() throws Exception {
        Account account = StoredVoicemails.activatedAccount(context);
        LocalStore.LocalMessage message = StoredVoicemails.deposit(context, account, "INBOX", "+15551230001",
                "Voice message", false);
        // The Inbox row's CONTENT_URI column holds the attachment provider URI of that message's
        // audio.
        Cursor inbox = resolver.query(Uri.parse(VM + "Inbox"), new String[]{"CONTENT_URI"}, null, null, null);
        inbox.moveToFirst();
        Uri audio = Uri.parse(inbox.getString(0));
        inbox.close();

        assertEquals("audio/amr", resolver.getType(audio));
        try (InputStream in = resolver.openInputStream(audio)) {
            // The bytes served through the provider must equal the AMR data the helper stored.
            assertArrayEquals(StoredVoicemails.amr(), IOUtils.toByteArray(in));
        }
        // The attachment URI can also be queried as a table. Its selection on MIME_TYPE keeps the
        // one row, with the message id and the file name.
        assertEquals("[" + message.getId() + " audio/amr voicemail.amr]", rows(resolver.query(audio,
                new String[]{"MSG_ID", "MIME_TYPE", "NAME"}, "MIME_TYPE = ?", new String[]{"audio/amr"}, null), "%s %s %s"));
        try {
            // Opening for writing must throw FileNotFoundException; if it returns, the test fails.
            resolver.openOutputStream(audio);
            fail("attachments are read only");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void statusProvidersReportLastSyncActiveStateAndSettings() throws Exception {
        Account account = StoredVoicemails.activatedAccount(context);
        LocalStore.LocalFolder inbox = StoredVoicemails.store(context, account).getFolder("INBOX");
        // Taken before the status is recorded, so the stored LAST_SYNC_TIME must be at least this
        // value.
        long before = System.currentTimeMillis();
        inbox.setLastSyncStatus(true);

        Cursor sync = resolver.query(Uri.parse("content://com.gardeza.service.vvm.syncstatusprovider/Inbox"),
                null, null, null, null);
        sync.moveToFirst();
        // Every column is read back as text, so the successful status shows as "1".
        assertEquals("1", sync.getString(sync.getColumnIndex("LAST_SYNC_STATUS")));
        assertTrue(sync.getLong(sync.getColumnIndex("LAST_SYNC_TIME")) >= before);
        // The active-status authority takes no path and reports true for the activated account.
        assertEquals("[true]", rows(resolver.query(Uri.parse("content://com.gardeza.service.vvm.vvmstatusprovider"),
                new String[]{"vvmActiveStatus"}, null, null, null), "%s"));
        // Expects PIN 4321 and roaming 1 for the account the helper activated.
        assertEquals("[PIN 4321 roaming 1]", rows(resolver.query(Uri.parse("content://com.gardeza.service.vvm.settingprovider"),
                new String[]{"PIN", "ROAMING"}, null, null, null), "PIN %s roaming %s"));
    }

    @Test
    public void withoutAnAccountProvidersGiveNoDataAndUnknownUrisAreRejected() {
        // With no account these two providers return a null cursor rather than an empty one, so
        // they are checked with assertNull and never passed to rows(), which would fail on null.
        assertNull(resolver.query(Uri.parse(VM + "Inbox"), null, null, null, null));
        assertNull(resolver.query(Uri.parse("content://com.gardeza.service.vvm.syncstatusprovider/Inbox"), null, null, null, null));
        // These two still return one row, holding false and a null PIN; String.format turns that
        // null into the text "null".
        assertEquals("[false]", rows(resolver.query(Uri.parse("content://com.gardeza.service.vvm.vvmstatusprovider"),
                new String[]{"vvmActiveStatus"}, null, null, null), "%s"));
        assertEquals("[null]", rows(resolver.query(Uri.parse("content://com.gardeza.service.vvm.settingprovider"),
                new String[]{"PIN"}, null, null, null), "%s"));

        // An account exists from here on, so the IllegalArgumentException can only come from the
        // unknown Outbox path.
        StoredVoicemails.activatedAccount(context);
        for (String uri : new String[]{VM + "Outbox", "content://com.gardeza.service.vvm.syncstatusprovider/Outbox"}) {
            try {
                resolver.query(Uri.parse(uri), null, null, null, null);
                fail(uri);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Other apps reach the providers only by the manifest's authorities, behind signature permissions. */
    @Test
    public void manifestExportsEachProviderBehindItsSignaturePermission() throws Exception {
        // Each entry holds the authority suffix, the provider class and the permission suffix. The
        // attachment provider alone uses READ_ATTACHMENT.
        String[][] providers = {
                {"voicemailprovider", VoiceMailContentProvider.class.getName(), "ACCESS_PROVIDER"},
                {"syncstatusprovider", SyncStatusProvider.class.getName(), "ACCESS_PROVIDER"},
                {"vvmstatusprovider", VVMActiveStatusProvider.class.getName(), "ACCESS_PROVIDER"},
                {"settingprovider", SettingProvider.class.getName(), "ACCESS_PROVIDER"},
                {"attachmentprovider", AttachmentProvider.class.getName(), "READ_ATTACHMENT"}};
        for (String[] provider : providers) {
            // Resolves by authority from the manifest; an unregistered authority would give null
            // and fail at the next line with a NullPointerException.
            ProviderInfo info = context.getPackageManager().resolveContentProvider("com.gardeza.service.vvm." + provider[0], 0);
            String permission = "com.gardeza.service.vvm.permission." + provider[2];
            assertEquals(provider[1], info.name);
            assertTrue(provider[0], info.exported);
            assertEquals(provider[0], permission, info.readPermission);
            PermissionInfo declared = context.getPackageManager().getPermissionInfo(permission, 0);
            // getProtection() drops the flag bits, so a level such as signature with extra flags
            // still compares equal to PROTECTION_SIGNATURE.
            assertEquals(permission, PermissionInfo.PROTECTION_SIGNATURE, declared.getProtection());
        }
    }

    /**
     * Reads every column of every row as a String and formats each row with all columns as
     * arguments. Unused arguments are ignored, and %n$s picks a column by position. Closes the
     * cursor and returns the list's text form, such as "[a, b]", or "[]" for no rows.
     */
    private static String rows(Cursor cursor, String format) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cursor.getString(i);
            }
            rows.add(String.format(format, values));
        }
        cursor.close();
        return rows.toString();
    }
}
