/*
 * Runs SITController against a local SesServer and checks the session instance token, the MSISDN
 * and the service name that the controller reports. It also checks the connection error and the
 * broadcast that follow a refusal from SES. setUp starts the server first, so that its URL is
 * known, then writes that URL into the mock configuration as SESService.sesAddr. Each test passes
 * a Result listener to requestSessionInstanceToken and blocks on the listener's latch until a
 * final callback arrives. tearDown resets MockData with null and stops the server before the next
 * test.
 */
package com.valsaro.vvm.sit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockConfigProvider;
import com.valsaro.vvm.application.config.MockData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.sit.SesServer;

/**
 * SITController gets its session instance token from the SES stand-in, reached through the SES url
 * of the app's test config (SESService.sesAddr).
 */
@RunWith(RobolectricTestRunner.class)
public class SITControllerTest {

    private final SesServer ses = new SesServer(0);
    private Application app;

    /** Records what the controller reports; the callbacks arrive on the network thread. */
    private static class Result implements SITController.Listener {
        /**
         * Holds a single count, so the first of onSuccess, onError or onConnectionError releases
         * await. onMsisdn does not count down, because the MSISDN arrives before the token result.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are volatile because the callbacks write them on the network thread while
         * the test thread reads them after await.
         */
        volatile String token, msisdn, connectionError, error;

        @Override public void onSuccess(String sessionInstanceToken) { token = sessionInstanceToken; done.countDown(); }
        @Override public void onMsisdn(String mSISDN) { msisdn = mSISDN; }
        @Override public void onError(String message) { error = message; done.countDown(); }
        @Override public void onConnectionError(String message) { connectionError = message; done.countDown(); }

        Result await() throws InterruptedException {
            // Fails the test after 30 seconds without a final callback, so a silent controller
            // does not hang the run.
            assertTrue("no answer from SITController", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server must be running before ses.getUrl() is read into the configuration below.
        ses.start();
        ConfigProviderManager.setConfigProvider(new MockConfigProvider());
        MockData.createInstance(new Gson().fromJson(
                "{\"SESService\":{\"sesAddr\":\"" + ses.getUrl() + "\"}}", MockData.class));
    }

    @After
    public void tearDown() {
        MockData.createInstance(null);
        ses.stop();
    }

    @Test
    public void obtainsTokenFromSesAndKeepsIt() throws Exception {
        SITController controller = new SITController(app, null);
        Result result = new Result();
        controller.requestSessionInstanceToken(null, result, true);
        result.await();

        // If a connection error did occur, the message shows both error texts.
        assertNull(result.error + " / " + result.connectionError, result.connectionError);
        assertNotNull(result.token);
        // The MSISDN reported through onMsisdn must be the one SES tied to the issued token. The
        // token must also have been requested for DEFAULT_SERVICE_NAME.
        assertEquals(result.msisdn, ses.getMsisdnForToken(result.token));
        assertEquals(SITController.DEFAULT_SERVICE_NAME, ses.getServiceForToken(result.token));

        // stored with its expiry (parsed from the server's answer): a later request is answered
        // from the preferences, without SES
        ses.stop();
        Result again = new Result();
        new SITController(app, null).requestSessionInstanceToken(null, again);
        // A count of zero straight after the call, with SES stopped, shows that the answer came
        // synchronously from the stored token.
        assertEquals(0, again.done.getCount());
        assertEquals(result.token, again.token);
    }

    @Test
    public void refusedTokenRequestIsAConnectionError() throws Exception {
        SITController controller = new SITController(app, null);
        // SES is switched to refusing only once the MSISDN step has answered. That step therefore
        // succeeds, and only the token request is refused.
        Result result = new Result() {
            @Override
            public void onMsisdn(String mSISDN) {
                super.onMsisdn(mSISDN);
                // the MSISDN lookup went through; SES refuses the token request that follows
                ses.setRefusing(true);
            }
        };
        controller.requestSessionInstanceToken(null, result, true);
        result.await();
        // The connection-problem broadcast is sent after the callback, so the network task must
        // finish before the broadcasts are read.
        drainNetworkThread();

        assertNotNull(result.msisdn);
        assertNull(result.token);
        assertNotNull("not a connection error: " + result.error, result.connectionError);
        // The error text must include the code SES answered with, not just name a failure.
        assertTrue(result.connectionError, result.connectionError.contains(String.valueOf(SesServer.RESPONSE_CODE_REFUSED)));
        // After a refusal the controller keeps no token.
        assertNull(controller.getSessionInstanceToken());
        boolean reported = false;
        // Scans every broadcast that Robolectric recorded for the app. One broadcast with the
        // connection-problem action, carrying the refused code as TMOID_ERROR_RESPONSE_CODE, is
        // enough; a missing extra reads as 0 and does not match.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            reported |= BaseIamController.ACTION_IAM_CONNECTION_PROBLEMS.equals(intent.getAction())
                    && intent.getIntExtra(BaseIamController.TMOID_ERROR_RESPONSE_CODE, 0) == SesServer.RESPONSE_CODE_REFUSED;
        }
        assertTrue("no IAM connection-problem broadcast with the server's code", reported);
    }

    /** Waits until the controller's network task (which broadcasts after the callback) has ended. */
    private static void drainNetworkThread() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        // The latch opens when networkIO reaches this no-op task. The wait therefore relies on
        // that executor running tasks in the order they were submitted.
        SynchronizedNetworkCalls.getInstance().networkIO().execute(drained::countDown);
        assertTrue(drained.await(30, TimeUnit.SECONDS));
    }
}
