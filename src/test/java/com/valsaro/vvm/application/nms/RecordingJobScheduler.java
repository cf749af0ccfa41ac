package com.valsaro.vvm.application.nms;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Robolectric's job scheduler drops the work items that JobIntentService.enqueueWork hands it;
 * this one keeps them (service + intent) so the test can run them as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    static final Deque<Object[]> WORK = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Object[] {job.getService(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    static Object[] next() {
        synchronized (WORK) {
            return WORK.poll();
        }
    }

    static ComponentName service(Object[] item) {
        return (ComponentName) item[0];
    }

    static Intent intent(Object[] item) {
        return (Intent) item[1];
    }
}
