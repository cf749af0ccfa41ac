/*
 * Tests the voicemail inbox under Robolectric by depositing a voicemail in the mailbox of
 * `world.nms`, then pulling it in with either `MailService.actionSyncInbox` or an FCM push.
 * `world.runJobs` runs the resulting work, and each test then checks the stored attachment bytes,
 * the inbox list, playback, the home screen widget count or the server's \Seen flag. `setUp`
 * builds a fresh `world` and AMR clip for each test, and `tearDown` stops that world. Each test
 * follows the same order: deposit, sync, run jobs, then show activities and wait on their views.
 */
package com.valsaro.vvm.application.nms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.vvm.application.AppLauncher;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.activity.MessageViewActivity;
import com.valsaro.vvm.application.gcm.VVMFcmListenerService;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;
import com.valsaro.vvm.application.widget.VVMWidget;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The inbox of the default (MVVM) flow: sync into the local store, the list, playback, push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class NmsInboxTest {

    /**
     * Sender of every deposited voicemail, so it must appear among the inbox row texts.
     */
    static final String CALLER = "+14255550111";

    /**
     * Recreated for each test, so no mailbox or store contents carry over between tests.
     */
    private NmsStandIns world;
    /**
     * Three seconds of AMR audio, compared byte for byte with what sync stores.
     */
    private byte[] audio;

    @Before
    public void setUp() throws Exception {
        world = new NmsStandIns();
        world.activate();
        audio = amr(3);
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** SYNC_INBOX fetches the server's voicemail (audio and transcription) into the local store; the inbox lists it. */
    @Test
    public void inboxSyncFillsTheStoreAndTheListShowsIt() throws Exception {
        world.nms.depositVoicemail(world.box, CALLER, new Date(), audio, "audio/amr", "Call me back");
        MailService.actionSyncInbox(world.app, null);
        // The assertions that follow need the queued sync to have run, so the jobs are run before
        // anything is read.
        world.runJobs();

        // Equality shows the whole audio body reached the attachment store unchanged.
        assertArrayEquals(audio, read(storedAudioUri()));

        Activity main = world.show(MainActivity.class, null);
        ListView list = inboxList(main);
        // The list fills asynchronously, so the test polls for the single row instead of reading
        // the list at once.
        world.await("the inbox list", () -> list.getChildCount() == 1);
        List<String> texts = texts(list);
        // The collected texts are used as the failure message, so a failure shows what the rows
        // actually held.
        assertTrue(texts.toString(), texts.contains("Call me back"));
        assertTrue(texts.toString(), texts.contains(CALLER));
    }

    /**
     * A voicemail opened from the list plays its stored audio and is marked \Seen on the server;
     * the home screen widget shows the unread count of each step.
     */
    @Test
    public void playingAVoicemailMarksItReadOnTheServer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(world.app));
        // The widget exists before the sync so that its count view reflects each later update.
        int widget = widgets.createWidget(VVMWidget.class, R.layout.widget);
        // no transcription: opening it does not mark it read, playing does
        world.nms.depositVoicemail(world.box, CALLER, new Date(), audio, "audio/amr", null);
        MailService.actionSyncInbox(world.app, null);
        world.runJobs();
        world.makeStoredAudioPlayable();
        // After sync there is one unread voicemail, so the count reads "1".
        assertEquals("1", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_count)).getText().toString());

        Activity main = world.show(MainActivity.class, null);
        ListView list = inboxList(main);
        world.await("the inbox list", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Robolectric records the intent rather than launching the activity, so the test shows
        // `MessageViewActivity` itself with that intent.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageViewActivity.class.getName(), view.getComponent().getClassName());

        Activity message = world.show(MessageViewActivity.class, view);
        world.await("the message page", () -> message.findViewById(R.id.playPauseButton) != null);
        // Still unseen after opening, which confirms that only playing marks it read.
        assertFalse(world.nms.getMessages(world.box).get(0).isSeen());
        View play = message.findViewById(R.id.playPauseButton);
        play.performClick();
        // the player only starts once it is prepared on the stored attachment (the only source it can open here)
        assertEquals(message.getString(R.string.pause), play.getContentDescription());
        // The \Seen update is queued work, so it only reaches the server after the jobs run.
        world.runJobs();
        world.await("the \\Seen flag on the server", () -> world.nms.getMessages(world.box).get(0).isSeen());
        // With no unread messages left, the count view is hidden instead of showing zero.
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.widget_count).getVisibility());
    }

    /** Play all in the view grouped by sender: the playing row is checked and shows the player in place of its text. */
    @Test
    public void playAllInTheGroupedViewShowsThePlayerOnThePlayingRow() throws Exception {
        world.nms.depositVoicemail(world.box, CALLER, new Date(), audio, "audio/amr", "Call me back");
        MailService.actionSyncInbox(world.app, null);
        world.runJobs();
        world.makeStoredAudioPlayable();

        MainActivity main = world.show(MainActivity.class, null);
        world.await("the inbox list", () -> inboxList(main).getChildCount() == 1);
        main.onNavigationItemSelected(MainActivity.GROUPED_MODE, 0);
        // Lets the mode switch finish before the play-all button is looked up.
        world.settle();
        main.getWindow().getDecorView().findViewById(R.id.playAllButton).performClick();
        // The click adds the play-all fragment, which is found by its tag.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("play_all_fragment").getView()
                .findViewById(android.R.id.list);
        // The wait requires both the row and its player panel, since the panel can appear after
        // the row.
        world.await("the player on the playing row", () -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.player_panel) != null);
        View row = list.getChildAt(0);
        assertTrue(((Checkable) row.findViewById(R.id.container_item)).isChecked());
        assertEquals(View.GONE, row.findViewById(R.id.messageText).getVisibility());
    }

    /** The NMS push for a new voicemail (FCM -> VVMFcmListenerService) fetches that voicemail. */
    @Test
    public void pushMessageSyncsTheNewVoicemail() throws Exception {
        String id = world.nms.depositVoicemail(world.box, CALLER, new Date(), audio, "audio/amr", null);
        Map<String, String> data = new HashMap<>();
        data.put("push-message", world.nms.pushMessageFor(world.box, id));

        // Builds the service and calls `onMessageReceived` directly with a message made from
        // `data`, so no FCM connection is involved.
        Robolectric.buildService(VVMFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        world.runJobs();

        assertArrayEquals(audio, read(storedAudioUri()));
    }

    /**
     * Queries the attachment provider for `audio/amr` rows and fails if none exist. When there are
     * several rows it returns the `CONTENT_URI` of the first, and the cursor is closed on return.
     */
    private Uri storedAudioUri() {
        try (Cursor attachments = world.app.getContentResolver().query(VVMConstants.ATTACHMENT_PROVIDER_CONTENT_URI,
                null, "MIME_TYPE = ?", new String[] {"audio/amr"}, null)) {
            assertTrue("no stored audio", attachments.moveToFirst());
            return Uri.parse(attachments.getString(attachments.getColumnIndex("CONTENT_URI")));
        }
    }

    /**
     * Reads the whole content behind `uri` through the content resolver and closes the stream
     * afterwards.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = world.app.getContentResolver().openInputStream(uri)) {
            return IOUtils.toByteArray(in);
        }
    }

    static ListView inboxList(Activity main) {
        // Both the cast and the tag lookup assume `main` is a `MainActivity` whose inbox fragment
        // has been attached.
        View fragmentView = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("inbox_fragment").getView();
        return (ListView) fragmentView.findViewById(android.R.id.list);
    }

    /** AMR-NB (12.2 kbit/s frames of 20 ms) of the given length. */
    static byte[] amr(int seconds) {
        // The size is a 6-byte header plus 50 frames per second of 32 bytes each, so `amr(3)`
        // gives 6 + 150 × 32 = 4806 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
        out.write(header, 0, header.length);
        // A 20 ms frame length gives 50 frames per second.
        for (int frame = 0; frame < seconds * 50; frame++) {
            out.write(0x3C);
            for (int i = 0; i < 31; i++) {
                // `write(int)` keeps only the low 8 bits, so `frame + i` wraps past 255 and the
                // payload changes from frame to frame.
                out.write(frame + i);
            }
        }
        return out.toByteArray();
    }

    /**
     * Collects the visible strings under `view` through `AppLauncher`, for membership checks on
     * list rows.
     */
    static List<String> texts(View view) {
        return AppLauncher.visibleTexts(view);
    }
}
