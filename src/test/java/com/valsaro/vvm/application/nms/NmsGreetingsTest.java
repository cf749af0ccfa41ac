/*
 * Exercises the greetings screens against the world's NMS mailbox and checks the server's stored
 * greetings after each action. setUp activates a line, deposits an active greeting Work and an
 * inactive Home, shows GreetingsActivity, runs the queued fetch and waits for both rows, then
 * makes stored audio playable. open clicks a row by its visible text and launches the
 * GreetingViewActivity it asked for, and greeting looks up a server greeting by subject. After
 * each user action, runJobs runs the queued request and await polls the server until the change
 * appears.
 */
package com.valsaro.vvm.application.nms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.AudioRecorder;
import com.valsaro.vvm.application.activity.GreetingViewActivity;
import com.valsaro.vvm.application.activity.GreetingsActivity;
import com.valsaro.vvm.application.activity.RenameGreetingActivity;
import com.valsaro.vvm.application.service.QueuedWork;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubs.nms.NmsServer;

/** Greetings of the default (MVVM) flow: list, set active, rename, delete, record and upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class NmsGreetingsTest {

    private NmsStandIns world;
    private GreetingsActivity greetings;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        world = new NmsStandIns();
        world.activate();
        world.nms.depositGreeting(world.box, "Work", NmsInboxTest.amr(2), true);
        world.nms.depositGreeting(world.box, "Home", NmsInboxTest.amr(2), false);
        greetings = world.show(GreetingsActivity.class, null);
        list = (ListView) greetings.findViewById(android.R.id.list);
        // The fetch the activity queues only runs here, so the list stays empty until after this
        // call.
        world.runJobs();
        world.await("the greetings list", () -> list.getChildCount() == 2);
        world.makeStoredAudioPlayable();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** The greetings of the server are listed; one opened and set active becomes the active one on the server. */
    @Test
    public void greetingsAreListedAndOneIsSetActive() {
        List<String> texts = NmsInboxTest.texts(list);
        assertTrue(texts.toString(), texts.contains("Work") && texts.contains("Home"));

        Activity home = open("Home");
        home.findViewById(R.id.set_active).performClick();
        world.runJobs();

        // Only one greeting is expected to be active: Home gains the flag and Work, active since
        // setUp, loses it.
        world.await("the active greeting on the server", () -> greeting("Home").isActiveGreeting());
        assertFalse(greeting("Work").isActiveGreeting());
    }

    /** A greeting renamed in its view is kept on the server under the new name, with its audio. */
    @Test
    public void greetingIsRenamed() {
        // Home's audio is taken before renaming, so the renamed greeting can be compared byte for
        // byte.
        byte[] audio = greeting("Home").audio;
        Activity home = open("Home");
        home.findViewById(R.id.renameButton).performClick();
        // The view starts the rename screen for a result. Robolectric only records that intent, so
        // the test starts the activity itself.
        Intent rename = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity renaming = world.show(RenameGreetingActivity.class, rename);
        // a name already in use is refused with its message
        ((EditText) renaming.findViewById(R.id.greetingName)).setText("Work");
        renaming.findViewById(R.id.nextButton).performClick();
        assertEquals(renaming.getString(R.string.incorrect_greeting_name, "Work"), ShadowToast.getTextOfLatestToast());
        // The refused name leaves the screen open for another try.
        assertFalse(renaming.isFinishing());
        ((EditText) renaming.findViewById(R.id.greetingName)).setText("Kids");
        renaming.findViewById(R.id.nextButton).performClick();
        world.runJobs();

        world.await("the renamed greeting on the server", () -> greeting("Kids") != null);
        assertArrayEquals(audio, greeting("Kids").audio);
        assertNull(greeting("Home"));
    }

    /** A greeting deleted in its view (after the confirmation) is deleted on the server. */
    @Test
    public void greetingIsDeleted() {
        Activity home = open("Home");
        home.findViewById(R.id.deleteButton).performClick();
        // Confirming in the alert dialog is what deletes; the Work greeting must be left
        // untouched.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_button).performClick();
        world.runJobs();

        world.await("the deleted greeting gone from the server", () -> greeting("Home") == null);
        assertNotNull(greeting("Work"));
    }

    /** A greeting recorded in the recorder dialog and saved under a name is uploaded to the server. */
    @Test
    public void recordedGreetingIsUploaded() throws Exception {
        // Granted up front so recording goes ahead without a permission request.
        shadowOf(world.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // what Robolectric's player knows of the recording it plays back in the dialog
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        greetings.findViewById(R.id.addNewButton).performClick();
        world.settle();
        Dialog recorder = ((DialogFragment) greetings.getSupportFragmentManager().findFragmentByTag("recorder")).getDialog();

        recorder.findViewById(R.id.recordButton).performClick();
        // the microphone's AMR encoder writes the recording while the user speaks for 4 s
        byte[] recording = NmsInboxTest.amr(4);
        // Writes four seconds of AMR (6 + 200 × 32 = 6406 bytes) to the recorder's temp file
        // between the two Record presses. The uploaded greeting is later compared with these same
        // bytes.
        FileUtils.writeByteArrayToFile(new File(AudioRecorder.getTempAudioFileName(greetings)), recording);
        // Advances the main looper four seconds to match the length of the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        recorder.findViewById(R.id.recordButton).performClick();
        // a blank name and a name already in use are refused with their messages; the dialog stays
        for (String name : new String[] {" ", "Work"}) {
            ((EditText) recorder.findViewById(R.id.greeting_name)).setText(name);
            recorder.findViewById(R.id.ok_button).performClick();
            // A blank name trims to empty and gets the empty-name message. Any other refused name
            // gets the in-use message with that name.
            assertEquals(name.trim().isEmpty() ? greetings.getString(R.string.empty_greeting_name_error_message)
                    : greetings.getString(R.string.incorrect_greeting_name, name), ShadowToast.getTextOfLatestToast());
            assertTrue(recorder.isShowing());
        }
        ((EditText) recorder.findViewById(R.id.greeting_name)).setText("Holiday");
        recorder.findViewById(R.id.ok_button).performClick();
        world.runJobs();

        world.await("the uploaded greeting on the server", () -> greeting("Holiday") != null);
        assertArrayEquals(recording, greeting("Holiday").audio);
    }

    /**
     * Scans only the rows currently laid out as children. A label not among them fails the test,
     * listing the texts it did see.
     */
    private Activity open(String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (NmsInboxTest.texts(row).contains(label)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // Clicking only records the intent. It must target GreetingViewActivity, and is
                // then launched through world.show.
                Intent view = shadowOf(greetings).getNextStartedActivity();
                assertEquals(GreetingViewActivity.class.getName(), view.getComponent().getClassName());
                return world.show(GreetingViewActivity.class, view);
            }
        }
        throw new AssertionError("no greeting " + label + " in " + NmsInboxTest.texts(list));
    }

    /**
     * Returns the first server greeting whose subject equals the argument, or null when none does.
     * The tests rely on that null to confirm a deletion or that the old name is gone after a
     * rename.
     */
    private NmsServer.StoredMessage greeting(String subject) {
        for (NmsServer.StoredMessage greeting : world.nms.getGreetings(world.box)) {
            if (subject.equals(greeting.subject)) {
                return greeting;
            }
        }
        return null;
    }
}
