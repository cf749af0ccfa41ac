/*
 * Wraps every work item the job engine hands out in SafeWorkItem, so that no item's completion can
 * throw back into the service. dequeueWork turns a SecurityException into null, which is the same
 * answer an empty queue gives, so that job simply stops taking work.
 */
package android.support.v4.app;

import android.content.Intent;

import com.valsaro.vvm.application.VVMLog;

/**
 * JobIntentService whose work items cannot crash the service: on some devices the job engine
 * throws a SecurityException when the next work item is dequeued after the job was stopped, and an
 * IllegalArgumentException ("Given work is not active") when a finished item is completed. Both
 * are caught here; the work is then treated as done. Lives in android.support.v4.app because the
 * members it guards are package-private in JobIntentService.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    private static final String TAG = "VVM_SafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        try {
            GenericWorkItem work = super.dequeueWork();
            // Null passes through unwrapped, so an empty queue still ends the processing loop as
            // before.
            return work != null ? new SafeWorkItem(work) : null;
        } catch (SecurityException e) {
            VVMLog.e(TAG, "dequeueWork failed, no more work for this job", e);
            return null;
        }
    }

    /**
     * Delegates to the engine's work item and swallows the exceptions its complete() can throw.
     */
    private static final class SafeWorkItem implements GenericWorkItem {
        private final GenericWorkItem mWork;

        SafeWorkItem(GenericWorkItem work) {
            mWork = work;
        }

        @Override
        public Intent getIntent() {
            return mWork.getIntent();
        }

        @Override
        public void complete() {
            try {
                // Any IllegalArgumentException or SecurityException is logged and dropped, so
                // complete() always returns normally to its caller.
                mWork.complete();
            } catch (IllegalArgumentException | SecurityException e) {
                VVMLog.e(TAG, "complete failed, work item already finished", e);
            }
        }
    }
}
