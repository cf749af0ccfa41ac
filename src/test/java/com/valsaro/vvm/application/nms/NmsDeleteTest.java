/*
 * Drives the inbox's delete mode through the real MainActivity and checks the effect on the
 * world's NMS mailbox. setUp activates a line, deposits three voicemails a minute apart, syncs
 * them and waits for three inbox rows, so every test starts with three messages on both sides. The
 * delete helper opens delete mode, checks rows and presses Delete. The tests then move the main
 * looper past the undo window and run queued jobs, because the server delete is only expected
 * after that.
 */
package com.valsaro.vvm.application.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Date;

/** Deleting voicemails from the inbox (delete mode, undo toast) in the default (MVVM) flow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class NmsDeleteTest {

    private NmsStandIns world;
    private MainActivity main;
    private ListView inbox;

    @Before
    public void setUp() throws Exception {
        world = new NmsStandIns();
        world.activate();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Callers are +14255550100 to +14255550102, dated now, one minute earlier and two
            // minutes earlier (i * 60000 ms). Each carries one second of AMR.
            world.nms.depositVoicemail(world.box, "+1425555010" + i, new Date(now - i * 60000L),
                    NmsInboxTest.amr(1), "audio/amr", null);
        }
        MailService.actionSyncInbox(world.app, null);
        // Runs the queued sync so the store holds all three voicemails before the activity reads
        // it.
        world.runJobs();
        main = world.show(MainActivity.class, null);
        inbox = NmsInboxTest.inboxList(main);
        world.await("the inbox list", () -> inbox.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** Two voicemails selected and deleted are deleted on the server once the undo window has passed. */
    @Test
    public void severalDeletedVoicemailsLeaveTheServerAfterTheUndoWindow() {
        // This is the id of the message the server lists first; after rows 0 and 1 are deleted, it
        // must be the one left.
        String oldest = world.nms.getMessages(world.box).get(0).id;

        delete(0, 1);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("undo"));
        // Right after Delete the server still holds all three messages, because the delete waits
        // for the undo window.
        assertEquals(3, world.nms.getMessages(world.box).size());

        // Runs the main-looper tasks due within ten seconds. This has to reach past the undo
        // window for the deletes to be queued at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        world.runJobs();

        world.await("the deletes on the server", () -> world.nms.getMessages(world.box).size() == 1);
        assertEquals(oldest, world.nms.getMessages(world.box).get(0).id);
        world.await("the inbox list", () -> inbox.getChildCount() == 1);
    }

    /** A deleted voicemail whose delete is undone stays, on the server and in the list. */
    @Test
    public void undoneDeleteKeepsTheVoicemail() {
        delete(2);
        Fragment undo = main.getSupportFragmentManager().findFragmentByTag("undo");
        assertNotNull(undo);
        world.await("the list without the deleted voicemail", () -> inbox.getChildCount() == 2);

        // Undo is pressed while its fragment is still shown, before the looper is advanced.
        undo.getView().findViewById(R.id.undo_buttoncontainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        world.runJobs();

        assertEquals(3, world.nms.getMessages(world.box).size());
        world.await("the restored voicemail in the list", () -> inbox.getChildCount() == 3);
    }

    /** Delete mode from the action bar, the given rows checked, Delete pressed. */
    private void delete(int... rows) {
        main.findViewById(R.id.deleteButton).performClick();
        world.settle();
        ListView selection = (ListView) main.getSupportFragmentManager().findFragmentByTag("delete_fragment")
                .getView().findViewById(android.R.id.list);
        // Header rows shift every adapter position. So the count check leaves headers and footers
        // out, and each row index is offset by them: with one header, row 0 is position 1.
        int headers = selection.getHeaderViewsCount();
        world.await("the delete list", () -> selection.getCount() - headers - selection.getFooterViewsCount() == 3);
        for (int row : rows) {
            int position = headers + row;
            selection.performItemClick(selection.getChildAt(position), position, selection.getItemIdAtPosition(position));
        }
        main.getSupportFragmentManager().findFragmentByTag("delete_fragment").getView()
                .findViewById(R.id.delete_button).performClick();
        world.settle();
    }
}
