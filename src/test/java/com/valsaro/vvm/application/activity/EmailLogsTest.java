/*
 * Runs the paths that share the logs on a bare Robolectric activity. The menu handler hides its
 * entry. EmailLogsUtil reports by toast why it cannot share: first with external storage not
 * mounted, then with storage mounted but no log to extract.
 */
package com.valsaro.vvm.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.utils.EmailLogsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * E-mailing the logs. The log is read from the device's logcat tool, which a JVM host has not, so
 * here only the paths that end before the share intent run: the user is told why nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailLogsTest {

    /**
     * A plain Activity serves as the host. JUnit creates a new test instance for each test, so
     * every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void releaseBuildHidesTheEmailLogsMenuEntry() {
        TextView entry = new TextView(activity);
        new EmailLogsMenuHandler(activity).handleMenuEmailLogs(entry, null);
        // Only the entry's visibility is checked after the handler runs.
        assertEquals(View.GONE, entry.getVisibility());
    }

    @Test
    public void logsThatCannotBeWrittenOrReadAreNotSharedAndTheUserIsTold() {
        new EmailLogsUtil(activity).emailLogs();
        // The toast is posted to the main looper, so the looper is drained before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.copy_to_sd_card_not_mount), ShadowToast.getTextOfLatestToast());

        // With storage reported mounted, emailLogs gets past the mount check and fails on the log
        // itself, which gives the second message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new EmailLogsUtil(activity).emailLogs();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Can not extract log to file"));
        // Neither failure starts an activity, so no share intent was queued.
        assertNull("no share intent", shadowOf(activity).getNextStartedActivity());
    }
}
