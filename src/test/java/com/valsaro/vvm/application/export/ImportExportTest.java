/*
 * Tests voicemail export to a file and import back, AMR backup import, and copy-to of one
 * voicemail's audio, reading the results back through the app's content provider. setUp drops the
 * Preferences and AccountManager singletons, runs AsyncTasks inline, reports storage as writable
 * and creates an exports directory under the cache dir. Tests build an activated account with
 * StoredVoicemails, then drive the import/export dialog, run the importer tasks directly with a
 * recording callback, or drive CopyToActivity. They idle the main looper so callbacks and toasts
 * arrive before any assert. inbox() turns each row into one string, so a whole store compares in
 * one assertion.
 */
package com.valsaro.vvm.application.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.StoredVoicemails;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.activity.CopyToActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Export of the voicemails to a file and back, AMR backup import, and "copy to" of one voicemail's audio. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * The inbox content URI, queried by inbox() and by the copy-to test for a voicemail's audio
     * URI.
     */
    private static final String INBOX = "content://com.gardeza.service.vvm.voicemailprovider/Inbox";

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        // the app keeps these per process; Robolectric runs each test's application in this one
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        // Nulling both fields makes the next getPreferences or getInstance build them again
        // against this test's application.
        ReflectionHelpers.setStaticField(AccountManager.class, "sInstance", null);
        // the import/export tasks run at once; their results still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is reported writable: the write permission is granted and external storage is
        // mounted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Export and backup files live under this test's cache dir, which Robolectric gives fresh
        // to each test.
        dir = new File(app.getCacheDir(), "exports");
        dir.mkdirs();
    }

    /** The inbox as other screens read it: sender, imported flag, text and audio of each voicemail. */
    private List<String> inbox() throws Exception {
        List<String> rows = new ArrayList<>();
        // Rows are sorted by SENDER so that the string form of the list is stable.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(INBOX),
                new String[]{"SENDER", "IMPORTED", "TEXT_CONTENT", "CONTENT_URI"}, null, null, "SENDER")) {
            while (cursor.moveToNext()) {
                try (InputStream audio = app.getContentResolver().openInputStream(Uri.parse(cursor.getString(3)))) {
                    // Reads the whole audio stream behind CONTENT_URI. "audio" means it is byte
                    // for byte the test AMR data; anything else prints "other audio".
                    boolean amr = java.util.Arrays.equals(StoredVoicemails.amr(), IOUtils.toByteArray(audio));
                    // A null TEXT_CONTENT would print as "text=null", so an expected "text=" shows
                    // that an empty string was stored.
                    rows.add(cursor.getString(0) + " imported=" + cursor.getString(1) + " text=" + cursor.getString(2)
                            + (amr ? " audio" : " other audio"));
                }
            }
        }
        return rows;
    }

    /**
     * Appends "complete" or "error " plus the message for every outcome, so the tests can assert
     * both the order and the number of callbacks.
     */
    private static AsyncTaskCallback recording(final List<String> results) {
        return new AsyncTaskCallback() {
            @Override
            public void onComplete() {
                results.add("complete");
            }

            @Override
            public void onError(Exception e) {
                results.add("error " + e.getMessage());
            }
        };
    }

    /** The import/export dialog of the inbox menu: picks the tab, types the path and presses the action. */
    private void runDialog(Activity activity, int tab, File file) {
        // Opens a new dialog each call and takes the latest one shown. The tab is clicked before
        // the path is typed and the action pressed, so the action runs in the chosen mode.
        new ImportExportController(activity).showDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(tab).performClick();
        ((EditText) dialog.findViewById(R.id.ie_path_input)).setText(file.getPath());
        dialog.findViewById(R.id.ie_action_btn).performClick();
        // The task runs inline, but its result is posted to the main looper, which this idle
        // delivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportedVoicemailsComeBackOnANewAccountByImport() throws Exception {
        Account account = StoredVoicemails.activatedAccount(app);
        StoredVoicemails.deposit(app, account, "INBOX", "+12065550123", "Voice message", false);
        StoredVoicemails.deposit(app, account, "INBOX", "+12065550124", "Voice message", true, "Call me back");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The export target inside the test's own directory; a non-empty file afterwards shows the
        // export wrote something.
        File export = new File(dir, "VisualVoicemailExport_1.vvm");
        runDialog(activity, R.id.ie_export_tab, export);
        assertTrue(export.length() > 0);

        // After deleting the account and activating a new one, the size-0 check proves the later
        // rows come from the import and not from leftovers.
        account.delete(Preferences.getPreferences(app));   // the app set up again: a new, empty store
        StoredVoicemails.activatedAccount(app);
        assertEquals(0, inbox().size());
        runDialog(activity, R.id.ie_import_tab, export);
        // Sorted by sender, both rows must come back flagged imported=1, with the second one's
        // text kept and both audios byte-identical.
        assertEquals("[+12065550123 imported=1 text= audio, +12065550124 imported=1 text=Call me back audio]",
                inbox().toString());
    }

    @Test
    public void importOfAFileThatIsNoExportFailsAndStoresNothing() throws Exception {
        StoredVoicemails.activatedAccount(app);
        File notAnExport = new File(dir, "voicemail.amr");
        FileUtils.writeByteArrayToFile(notAnExport, StoredVoicemails.amr());
        List<String> results = new ArrayList<>();
        AsyncTaskCallback callback = recording(results);
        // Both importers share one callback and run inline in this order. The first gets a raw AMR
        // file that is not an export; the second gets a path that does not exist.
        new MessagesAsyncImporter(app, callback).execute(notAnExport.getPath());
        new MessagesAsyncImporter(app, callback).execute(new File(dir, "missing.vvm").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("error"));
        // The missing file is reported with the exact message "Wrong path.". The wrong-format file
        // only has to report some error.
        assertEquals("error Wrong path.", results.get(1));
        assertEquals(0, inbox().size());
    }

    @Test
    public void amrBackupFilesBecomeImportedVoicemailsAndOtherFilesAreFlagged() throws Exception {
        StoredVoicemails.activatedAccount(app);
        File backup = new File(dir, "backup");
        // Backup files are named digits.digits with an .amr or .txt suffix. The .txt with the same
        // base holds the text in a text element, and the second .amr has the right name but no
        // audio inside.
        FileUtils.writeByteArrayToFile(new File(backup, "12065550123.1700000000.amr"), StoredVoicemails.amr());
        FileUtils.writeStringToFile(new File(backup, "12065550123.1700000000.txt"), "<text>Call me back</text>",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(backup, "12065550124.1700000100.amr"), "not audio at all", StandardCharsets.UTF_8);
        List<String> results = new ArrayList<>();
        new AmrAsyncImporter(app, recording(results)).execute(backup.getPath());
        shadowOf(Looper.getMainLooper()).idle();

        // A single "complete" shows that the bad file does not fail the whole import. The good one
        // arrives with the sender from its file name and its text, while the bad one is only
        // recorded as the latest activation error.
        assertEquals("[complete]", results.toString());
        assertEquals("[12065550123 imported=1 text=Call me back audio]", inbox().toString());
        assertEquals(VVM.ErrorMessages.IMPORT_FAILURE_AMR_ERROR.name(),
                Preferences.getPreferences(app).getLatestActivationErrorName());
    }

    @Test
    public void copyToSavesTheAudioOfOneVoicemailAndKeepsAnExistingFile() throws Exception {
        Account account = StoredVoicemails.activatedAccount(app);
        StoredVoicemails.deposit(app, account, "INBOX", "+12065550123", "Voice message", false);
        String audio;
        // Takes the audio URI of the only voicemail, which CopyToActivity receives as the vm_uri
        // extra.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(INBOX), new String[]{"CONTENT_URI"}, null, null, null)) {
            cursor.moveToFirst();
            audio = cursor.getString(0);
        }

        // Registers block counts for the exports directory, so a free-space query on it reports
        // room.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        // The same directory and name are used twice. The first save succeeds and closes the
        // screen; the second finds from-mom.amr already there, shows a toast and keeps the screen
        // open.
        for (int attempt = 0; attempt < 2; attempt++) {
            CopyToActivity copyTo = Robolectric.buildActivity(CopyToActivity.class,
                    new Intent(app, CopyToActivity.class).putExtra("vm_uri", audio)).setup().get();
            ((EditText) copyTo.findViewById(R.id.save_directory_text)).setText(dir.getPath());
            ((EditText) copyTo.findViewById(R.id.file_name_text)).setText("from-mom");
            copyTo.findViewById(R.id.save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (attempt == 0) {
                assertEquals(app.getString(R.string.copy_to_successful), ShadowToast.getTextOfLatestToast());
                assertTrue(copyTo.isFinishing());
            } else {
                assertEquals(app.getString(R.string.copy_to_file_name_already_exists), ShadowToast.getTextOfLatestToast());
                assertFalse("the name can be changed", copyTo.isFinishing());
            }
        }
        // The ".amr" suffix is added to the typed name, and the saved file holds exactly the
        // voicemail's audio bytes.
        assertArrayEquals(StoredVoicemails.amr(), FileUtils.readFileToByteArray(new File(dir, "from-mom.amr")));
    }
}
