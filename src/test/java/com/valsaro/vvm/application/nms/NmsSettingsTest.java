/*
 * Checks that a voicemail PIN change queued through MailService reaches the local NMS server and
 * is reported back by a SET_PIN_STATUS broadcast. Each test gets a fresh, already activated
 * NmsStandIns. It queues the PIN action, runs the app's queued work to completion, then compares
 * the server's PIN with the success flag or error message of the newest status broadcast.
 */
package com.valsaro.vvm.application.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.nms.NmsServer;

/** The voicemail PIN settings of the default (MVVM) flow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class NmsSettingsTest {

    /**
     * Action of the broadcast that carries a PIN change result; lastPinStatus looks for it among
     * everything the application sent.
     */
    private static final String PIN_STATUS = "com.valsaro.vvm.intent.action.SET_PIN_STATUS";

    private NmsStandIns world;

    @Before
    public void setUp() throws Exception {
        // The constructor resets process-wide state and starts both servers, so every test begins
        // from the same world.
        world = new NmsStandIns();
        // The PIN change needs an activated account, so activation runs before each test.
        world.activate();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** SET_PIN changes the PIN on the server and reports success. */
    @Test
    public void pinChangeReachesTheServer() {
        // Arguments are the old PIN, then the new one; the call only queues work, which nothing
        // runs until runJobs.
        MailService.actionSetPin(world.app, NmsServer.DEFAULT_PIN, "97531");
        world.runJobs();

        assertEquals("97531", world.nms.getPin(world.box));
        assertTrue(lastPinStatus().getBooleanExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", false));
    }

    /** A wrong old PIN leaves the server PIN as it was and is reported as a failure with a message. */
    @Test
    public void wrongOldPinIsRefused() {
        MailService.actionSetPin(world.app, "0000", "97531");
        world.runJobs();

        // A refused change must leave the server's PIN untouched, not half-applied.
        assertEquals(NmsServer.DEFAULT_PIN, world.nms.getPin(world.box));
        Intent status = lastPinStatus();
        assertFalse(status.getBooleanExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", true));
        String message = status.getStringExtra("com.valsaro.vvm.intent.extra.ERROR_MESSAGE");
        // The message is passed as the assertion text, so a failure shows what the app actually
        // reported.
        assertTrue(message, message.contains(NmsServer.REASON_WRONG_PIN));
    }

    private Intent lastPinStatus() {
        List<Intent> broadcasts = shadowOf(world.app).getBroadcastIntents();
        // Scanning from the end returns the newest status broadcast, so results left by activation
        // or earlier steps are ignored.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (PIN_STATUS.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        // Reaching here means the app sent no PIN status at all, which is a failure distinct from
        // a wrong result.
        throw new AssertionError("no " + PIN_STATUS + " broadcast");
    }
}
