/*
 * Builds and tears down everything one MVVM test needs: a local SES server and a local NMS server,
 * the app's config pointed at their URLs, a telephony and connectivity state the app accepts, and
 * a way to drive the app's background work to completion. The constructor resets process-wide
 * singletons, starts both servers, links NMS token checks to SES-issued tokens, then writes the
 * config and device state. Tests call activate first, then queue actions and call runJobs or
 * await; runJobs delegates to QueuedWork and uses settle to drain the network executor, the
 * AsyncTask executor and the main looper between steps. stop must run after each test: it destroys
 * shown activities, stops the servers and executor, and resets process state again.
 */
package com.valsaro.vvm.application.nms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockConfigProvider;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.devconfig.DeviceConfigWrapper;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.service.QueuedWork;
import com.valsaro.vvm.sit.SynchronizedNetworkCalls;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.nms.NmsServer;
import stubs.sit.SesServer;

/**
 * The outside world of the default (MVVM) flow for one test: the SES (SIT) and NMS stand-ins on
 * 127.0.0.1, the app pointed at them through its own settings (debug test config: SES url; device
 * config: nmsUri), a device on mobile data whose IMEI the SES knows as the line MSISDN, and a job
 * runner for the work the app queues on its JobIntentServices.
 */
final class NmsStandIns {

    /**
     * The SES maps IMEI to this MSISDN, and the NMS mailbox is created for the same number, so
     * tokens and box ids line up.
     */
    static final String MSISDN = "15550001234";
    static final String IMEI = "356938035643809";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server URLs are read back after start and written into the app's config, so the app always
     * talks to wherever these servers listen.
     */
    final SesServer ses = new SesServer(0);
    final NmsServer nms = new NmsServer(0);
    /**
     * Mailbox id returned by the NMS for MSISDN; tests pass it to nms.getPin and similar lookups.
     */
    final String box;
    /**
     * Service instances built for queued work, keyed by class name, so all work for one service
     * runs on the same instance.
     */
    private final Map<String, Object> services = new HashMap<>();
    /**
     * Every activity shown, newest on top; stop destroys them in reverse order of creation.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The activity currently resumed, or null; only it is paused and stopped when another screen
     * opens.
     */
    private ActivityController<? extends Activity> front;
    /** The app's AsyncTasks run here, one after another, so the test can wait for them. */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();

    NmsStandIns() throws IOException {
        // Runs before anything else so singletons left by a previous test cannot hold an old
        // Application or config.
        resetProcessState();
        // Routes the app's AsyncTasks to the single-thread executor so settle can wait for them
        // instead of racing them.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ses.start();
        nms.start();
        ses.addDevice(IMEI, MSISDN);
        // Must follow addDevice: the mailbox is keyed by the same MSISDN the SES returns for the
        // device's IMEI.
        box = nms.addMailbox(MSISDN);
        // the NMS takes the session tokens the SES issued for the box's line
        nms.setTokenValidator((token, boxId) -> {
            String line = ses.getMsisdnForToken(token);
            return line != null && boxId.endsWith(line);
        });

        ConfigProviderManager.setConfigProvider(new MockConfigProvider());
        // The mock config carries only the SES address, so every other setting comes from
        // MockConfigProvider's defaults.
        MockData.createInstance(new Gson().fromJson(
                "{\"SESService\":{\"sesAddr\":\"" + ses.getUrl() + "\"}}", MockData.class));
        try (InputStream in = app.getResources().openRawResource(R.raw.device_config)) {
            JsonObject config = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The app's own raw device config is reused with only nms_uri replaced, so every other
            // device setting stays as shipped.
            config.getAsJsonObject("device_configuration").getAsJsonObject("configuration")
                    .addProperty("nms_uri", nms.getBaseUrl());
            ConfigProviderManager.setDeviceConfig(DeviceConfigWrapper.parse(config.toString()).getDeviceConfiguration());
        }

        // The IMEI read below needs READ_PHONE_STATE; without it the app could not identify the
        // device to the SES.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei(IMEI);
        // A ready SIM with a serial number makes the app treat the device as having a usable line.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("8901260000000000001");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as cellular with internet, so checks for mobile data pass.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
    }

    /** Opens a screen the way the system does: the one in front is paused and stopped first. */
    <T extends Activity> T show(Class<T> type, Intent intent) {
        // Only the front screen is paused and stopped; older screens stay created, as in a back
        // stack, until stop destroys them.
        if (front != null) {
            front.pause().stop();
            front = null;
        }
        // setup() runs the activity through create, start and resume, so the returned activity is
        // in the foreground.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        front = screen;
        return screen.get();
    }

    /**
     * The audio the app stored (attachments of the local store, as its AttachmentProvider serves
     * them) becomes playable: Robolectric's media player knows only sources it is told about.
     */
    void makeStoredAudioPlayable() {
        // Only rows with MIME type audio/amr are registered; any other stored attachment stays
        // unknown to the media player.
        try (Cursor attachments = app.getContentResolver().query(VVMConstants.ATTACHMENT_PROVIDER_CONTENT_URI,
                null, "MIME_TYPE = ?", new String[] {"audio/amr"}, null)) {
            while (attachments.moveToNext()) {
                Uri stored = Uri.parse(attachments.getString(attachments.getColumnIndex("CONTENT_URI")));
                // Each stored URI is registered as a 2000 ms clip with no preparation delay, so
                // prepare and play succeed on it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, stored), new ShadowMediaPlayer.MediaInfo(2000, 0));
            }
        }
    }

    void stop() {
        if (front != null) {
            front.pause().stop();
            front = null;
        }
        // Pops newest first, so screens are destroyed in reverse order of their creation.
        while (!screens.isEmpty()) {
            screens.pop().destroy();
        }
        nms.stop();
        ses.stop();
        // shutdownNow interrupts any AsyncTask still running, so no background work outlives the
        // test.
        asyncTasks.shutdownNow();
        // Clears again so this test's singletons do not reach the next test's constructor.
        resetProcessState();
    }

    /** Activation as the app starts it when the line is migrated: CHECK_MIGRATION_STATUS. */
    void activate() {
        // The migration flag is written before the check is queued, so the queued check finds the
        // line marked as migrated.
        Preferences.getPreferences(app).setIsMVVMMigratedBySMS(true);
        MailService.actionCheckMigrationStatus(app, true);
        runJobs();
    }

    /**
     * Runs the work the app queued (JobIntentService work, the SIT network thread, the main
     * looper) until none is left.
     */
    void runJobs() {
        // Builds each JobIntentService the first time its component gets work and reuses it
        // afterwards; a class name that does not load fails the test instead of losing work.
        if (!QueuedWork.run(component -> services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("work on " + component + " failed", e);
            }
        }), this::settle, 200)) {
            // A false result from QueuedWork.run, with 200 passed as its bound, fails the test
            // instead of looping on.
            throw new AssertionError("the app keeps queueing work");
        }
    }

    /** Lets the SIT network thread finish what it has and runs what it posted to the main thread. */
    void settle() {
        // Three rounds let work handed from one place to another, such as a network reply posting
        // to the main thread that queues more work, be picked up in the same call.
        for (int i = 0; i < 3; i++) {
            drain(SynchronizedNetworkCalls.getInstance().networkIO());
            drain(asyncTasks);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (settling the app between looks) until the condition holds, at most 10 s. */
    void await(String what, BooleanSupplier condition) {
        // The deadline is checked only after the condition, so a condition that already holds
        // passes even after a slow settle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short sleep gives server threads time to answer between checks; an interrupt
                // sets the flag again and the loop continues until the deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Queues a marker task and waits for it; on an executor that runs tasks in order, such as
     * asyncTasks, the marker running means everything submitted before it has finished.
     */
    private static void drain(Executor executor) {
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(done::countDown);
        try {
            // A background task that blocks for 30 s fails the test instead of hanging it.
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("a background thread of the app did not finish");
            }
        } catch (InterruptedException e) {
            // An interrupt sets the flag again and returns without failing, so the caller goes on
            // with whatever has finished.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A device runs one application per process; Robolectric runs many in one. The app's
     * process-wide singletons that hold the application or its state are dropped between tests.
     */
    static void resetProcessState() {
        // Dropped first, so leftover work cannot run against the singletons cleared below.
        QueuedWork.clear();
        NMSServiceFactory.destroyNMSService();
        NMSAccountManager.cancelRetryPolicy();
        clear("com.valsaro.vvm.application.Preferences", "sPreferences");
        clear("com.valsaro.vvm.application.AccountManager", "sInstance");
        clear("com.valsaro.vvm.application.MessagingController", "inst");
        clear("com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController", "mInstance");
        clear("com.valsaro.vvm.application.ContactCache", "mInstance");
        clear("com.valsaro.vvm.application.preferences.VVMOnChangeMonitor", "instance");
        clear("com.valsaro.vvm.application.gcm.InboxSyncSolicitor", "instance");
        clear("com.valsaro.vvm.application.connectivity.Connectivity", "INTERNET_CONNECTIVITY");
        // No field name: every static AtomicReference is emptied and every static Collection is
        // cleared, while other static fields keep their values.
        clear("com.valsaro.vvm.application.MessagingControllerListeners", null);
    }

    @SuppressWarnings("unchecked")
    private static void clear(String className, String fieldName) {
        try {
            Class<?> type = Class.forName(className);
            for (Field field : type.getDeclaredFields()) {
                // Instance fields are always skipped; reading a static field with get(null) needs
                // no object.
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        || (fieldName != null && !field.getName().equals(fieldName))) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // AtomicReferences are usually final, so their content is cleared rather than the
                // field itself.
                if (value instanceof AtomicReference) {
                    ((AtomicReference<Object>) value).set(null);
                } else if (value instanceof java.util.Collection && fieldName == null) {
                    ((java.util.Collection<?>) value).clear();
                } else if (fieldName != null && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    // A non-final singleton field set to null makes the next getInstance-style
                    // call build a fresh object for the current Application.
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A renamed class or field fails the test here rather than leaving old state in place
            // without notice.
            throw new AssertionError(e);
        }
    }
}
