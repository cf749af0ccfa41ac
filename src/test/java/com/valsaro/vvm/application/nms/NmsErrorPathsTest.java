/*
 * Runs activation and inbox syncs against an NMS told to fail its next request, then checks
 * preferences, the default account, the local Inbox store and the sync status broadcast. Each test
 * builds its own NmsStandIns, so failures queued with failNext do not leak into other tests. Sync
 * results are read through two helpers: storedVoicemails counts Inbox rows and lastSyncStatus
 * reads the newest status broadcast.
 */
package com.valsaro.vvm.application.nms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;
import com.valsaro.vvm.sit.SITController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;

/** What the default (MVVM) flow does when the NMS answers 401, 404, 500 or an empty list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class NmsErrorPathsTest {

    /**
     * This is the action of the broadcast that lastSyncStatus looks for. It must match the action
     * the app sends, or every status check throws.
     */
    private static final String SYNC_STATUS = "com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS";

    private NmsStandIns world;

    @Before
    public void setUp() throws Exception {
        world = new NmsStandIns();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** A line the NMS does not know (404 on the service profile) does not become MVVM ready. */
    @Test
    public void unknownLineDoesNotBecomeMvvmReady() {
        // Queued before activate, so the 404 is answered during activation. The test then expects
        // neither MVVM ready nor an account.
        world.nms.failNext(404);
        world.activate();

        assertFalse(Preferences.getPreferences(world.app).isMVVMReady());
        assertNull(Account.getDefaultAccount(world.app));
    }

    /** A token the NMS no longer takes (401) is replaced by a new SIT from the SES and the sync goes on. */
    @Test
    public void rejectedTokenIsRenewedAndTheSyncSucceeds() {
        world.activate();
        String oldToken = sitController().getSessionInstanceToken();
        // The validator accepts only a token that differs from the current one and that the SES
        // maps to an MSISDN. So the sync can succeed only after the app obtains a new SIT.
        world.nms.setTokenValidator((token, box) -> !token.equals(oldToken) && world.ses.getMsisdnForToken(token) != null);
        world.nms.depositVoicemail(world.box, NmsInboxTest.CALLER, new Date(), NmsInboxTest.amr(1), "audio/amr", null);

        MailService.actionSyncInbox(world.app, null);
        world.runJobs();

        assertNotEquals(oldToken, sitController().getSessionInstanceToken());
        assertEquals(1, storedVoicemails());
        assertTrue(lastSyncStatus());

        // a 403 that names the SIT as not found is answered with a new token and the request sent again
        world.nms.depositVoicemail(world.box, NmsInboxTest.CALLER, new Date(), NmsInboxTest.amr(1), "audio/amr", null);
        // Only the next request fails with this body. The second voicemail can be stored only if
        // the request is sent again after the token is renewed.
        world.nms.failNext(403, "AUTH_SIT-NOT_FOUND");
        MailService.actionSyncInbox(world.app, null);
        world.runJobs();
        assertEquals(2, storedVoicemails());
        assertTrue(lastSyncStatus());
    }

    /** A server error on the message list fails the sync (reported as such) and leaves the store as it was. */
    @Test
    public void serverErrorFailsTheSync() {
        world.activate();
        world.nms.depositVoicemail(world.box, NmsInboxTest.CALLER, new Date(), NmsInboxTest.amr(1), "audio/amr", null);
        world.nms.failNext(500);

        MailService.actionSyncInbox(world.app, null);
        world.runJobs();

        // The status broadcast reports failure, and nothing reaches the Inbox store even though a
        // voicemail waits on the server.
        assertFalse(lastSyncStatus());
        assertEquals(0, storedVoicemails());

        // the retry fails too, in the background and later than five minutes after boot: the user is told
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // failNext covers one request only, so it is queued again for this retry.
        world.nms.failNext(500);
        MailService.actionSyncInbox(world.app, null);
        world.runJobs();
        assertNotNull(shadowOf(world.app.getSystemService(NotificationManager.class))
                .getNotification(VVMConstants.SYNC_FAILED_NOTIF));
    }

    /** An empty mailbox syncs successfully to an empty inbox. */
    @Test
    public void emptyMailboxSyncsToAnEmptyInbox() {
        world.activate();

        MailService.actionSyncInbox(world.app, null);
        world.runJobs();

        assertTrue(lastSyncStatus());
        assertEquals(0, storedVoicemails());
    }

    /**
     * A new controller is built on each call, with the brand the tests use, so each token read
     * goes through getSessionInstanceToken at that moment.
     */
    private SITController sitController() {
        return new SITController(world.app, new BrandInfo("gardeza", false));
    }

    /**
     * Counts every row of the Inbox content URI with no selection; try-with-resources closes the
     * cursor.
     */
    private int storedVoicemails() {
        try (Cursor inbox = world.app.getContentResolver().query(
                android.net.Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox"),
                null, null, null, null)) {
            return inbox.getCount();
        }
    }

    /**
     * Walks the broadcasts from newest to oldest, so after several syncs the last one's SUCCESSFUL
     * extra is returned. A missing extra reads as false, and no status broadcast at all fails the
     * test.
     */
    private boolean lastSyncStatus() {
        List<Intent> broadcasts = shadowOf(world.app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (SYNC_STATUS.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i).getBooleanExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
            }
        }
        throw new AssertionError("no " + SYNC_STATUS + " broadcast");
    }
}
