/*
 * Robolectric shadow of the platform job scheduler implementation. It records each enqueue(job,
 * work) call as a service component and work intent in a static list, then passes the call on to
 * the standard shadow. Tests read the list with take() and last(), which look only at MailService
 * items, or drain it with run(), which calls each item's onHandleWork reflectively on a service
 * the caller supplies. The list is static and shared by every test in the process, so tests take
 * or clear it when they start. Every access locks the list, because enqueue may be called off the
 * test thread.
 */
package com.valsaro.vvm.application.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Job scheduler that keeps the work items JobIntentService.enqueueWork hands it (Robolectric's own
 * drops them), service and intent in order, so a test sees which MailService actions the code
 * queued or runs the work as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Each entry is a two-element array: [0] the ComponentName of the target service, [1] the work
     * Intent, kept in enqueue order.
     */
    private static final List<Object[]> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Object[] {job.getService(), work.getIntent()});
        }
        // Passing the call on keeps Robolectric's own bookkeeping and return value.
        return super.enqueue(job, work);
    }

    /** Forgets all queued work. */
    public static void clear() {
        synchronized (WORK) {
            WORK.clear();
        }
    }

    /** The actions queued to MailService since the last call, in order; forgets all queued work. */
    public static List<String> take() {
        // Only MailService actions are returned, but the clear below drops every item, those for
        // other services included.
        List<String> actions = new ArrayList<>();
        synchronized (WORK) {
            for (Object[] item : WORK) {
                if (isMailService(item)) {
                    actions.add(((Intent) item[1]).getAction());
                }
            }
            WORK.clear();
        }
        return actions;
    }

    /** The last intent queued to MailService for the action, or null. */
    public static Intent last(String action) {
        synchronized (WORK) {
            // Searches from the newest item back, so the latest matching intent wins.
            for (int i = WORK.size() - 1; i >= 0; i--) {
                Intent intent = (Intent) WORK.get(i)[1];
                if (isMailService(WORK.get(i)) && action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Runs the queued work in order as the job engine would: settle, then each item on the
     * onHandleWork of the service serviceFor gives for its component (null: the item is dropped),
     * settle after each, until the queue is empty or limit items ran. True if the queue emptied.
     */
    public static boolean run(Function<ComponentName, Object> serviceFor, Runnable settle, int limit) {
        // Settling first lets work posted before the call reach the queue.
        settle.run();
        // The counter only rises for items that actually ran. Dropped items do not count, so more
        // than limit items can leave the queue.
        for (int ran = 0; ran < limit; ) {
            Object[] item;
            synchronized (WORK) {
                // Each item is removed under the lock, but the work runs outside it. Work that
                // onHandleWork enqueues is appended and runs later in the same loop.
                item = WORK.isEmpty() ? null : WORK.remove(0);
            }
            if (item == null) {
                return true;
            }
            ComponentName component = (ComponentName) item[0];
            Intent intent = (Intent) item[1];
            Object service = serviceFor.apply(component);
            if (service == null) {
                // An item with no service is removed without running and is not put back.
                continue;
            }
            try {
                Method onHandleWork = findOnHandleWork(service.getClass());
                // onHandleWork is protected in JobIntentService, so reflection must be allowed to
                // call it.
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, intent);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper, so the failure carries the service's own
                // exception as its cause.
                throw new AssertionError("work " + intent + " on " + component + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("work " + intent + " on " + component + " failed", e);
            }
            ran++;
            settle.run();
        }
        synchronized (WORK) {
            // False when the limit stopped the loop with work still queued.
            return WORK.isEmpty();
        }
    }

    private static boolean isMailService(Object[] item) {
        return MailService.class.getName().equals(((ComponentName) item[0]).getClassName());
    }

    /**
     * getDeclaredMethod sees only one class's own methods, so the search walks up the superclasses
     * until one declares onHandleWork(Intent).
     */
    private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException("onHandleWork in " + type);
    }
}
