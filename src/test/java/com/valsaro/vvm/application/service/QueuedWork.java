package com.valsaro.vvm.application.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Job scheduler that keeps the work items JobIntentService.enqueueWork hands it (Robolectric's own
 * drops them), so a test sees which MailService actions the code queued.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> MAIL_SERVICE_WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        if (MailService.class.getName().equals(job.getService().getClassName())) {
            synchronized (MAIL_SERVICE_WORK) {
                MAIL_SERVICE_WORK.add(work.getIntent());
            }
        }
        return super.enqueue(job, work);
    }

    /** The actions queued to MailService since the last call, in order. */
    public static List<String> take() {
        List<String> actions = new ArrayList<>();
        synchronized (MAIL_SERVICE_WORK) {
            for (Intent intent : MAIL_SERVICE_WORK) {
                actions.add(intent.getAction());
            }
            MAIL_SERVICE_WORK.clear();
        }
        return actions;
    }

    /** The last intent queued for the action, or null. */
    public static Intent last(String action) {
        synchronized (MAIL_SERVICE_WORK) {
            for (int i = MAIL_SERVICE_WORK.size() - 1; i >= 0; i--) {
                if (action.equals(MAIL_SERVICE_WORK.get(i).getAction())) {
                    return MAIL_SERVICE_WORK.get(i);
                }
            }
        }
        return null;
    }
}
