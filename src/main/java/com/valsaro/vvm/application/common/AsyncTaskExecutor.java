/*
 * Runs a listener's work on an AsyncTask background thread and hands the Boolean result back with
 * the context through onPostExecute, which AsyncTask runs on the main thread. Each call to
 * executeParallel or executeSerial builds a fresh WeakReferenceTask. The task holds the context
 * only weakly, so onTaskFinished may receive null if the context was collected before the work
 * ended.
 */
package com.valsaro.vvm.application.common;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AsyncTaskExecutor {

    public interface WeakReferenceTaskListener {
        Boolean runTask(Object... params);
        void onTaskFinished(Context context, Boolean result);
    }

    private static class WeakReferenceTask extends AsyncTask<Object, Void, Boolean> {

        private final WeakReferenceTaskListener listener;
        private final WeakReference<Context> contextReference;

        WeakReferenceTask(Context context, WeakReferenceTaskListener listener) {
            contextReference = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // A null listener turns the task into a no-op that reports FALSE, and onPostExecute
            // then skips the callback.
            return listener != null ? listener.runTask(params) : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                listener.onTaskFinished(contextReference.get(), result);
            }
        }
    }

    public static void executeParallel(Context context,
                                       WeakReferenceTaskListener listener,
                                       Object... params) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other tasks instead of waiting its
        // turn.
        new WeakReferenceTask(context, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void executeSerial(Context context,
                                     WeakReferenceTaskListener listener,
                                     Object... params) {
        // execute() queues on AsyncTask's default serial executor, so tasks started this way run
        // one after another.
        new WeakReferenceTask(context, listener)
                .execute(params);
    }
}
