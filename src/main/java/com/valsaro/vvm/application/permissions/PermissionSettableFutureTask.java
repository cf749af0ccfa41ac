/*
 * Extends FutureTask so a permission request can be completed from outside through set, usually by
 * PermissionHandler.publishPermissionEvent with a PackageManager result code. execute and schedule
 * then turn that Integer result into granted, denied or error callbacks on a Task. A
 * FutureFinishedListener, if set, is told when the future completes by any means.
 */
package com.valsaro.vvm.application.permissions;

import android.content.pm.PackageManager;

import com.valsaro.vvm.application.VVMLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PermissionSettableFutureTask<V> extends FutureTask<V> {

    /**
     * Shared by every instance: two threads in all, and each execute keeps one thread blocked in
     * get() until its future completes.
     */
    protected static ExecutorService executor = Executors.newFixedThreadPool(2);

    private String permission;
    private FutureFinishedListener futureFinishedListener;

    public static ExecutorService getExecutor() {
        return executor;
    }

    public interface FutureFinishedListener {
        // method will be called when future will be marked as done
        void onFinished();
    }

    /**
     * Default callbacks only log; subclasses override them and call super to keep the logging.
     */
    public static class Task {
        private final String TAG = Task.class.getSimpleName();

        private final String permission;

        public Task(String permission) {
            this.permission = permission;
        }

        public void onPermissionGranted() {
            VVMLog.d(TAG, "Requesting permissions: " + permission + " granted!");
        }

        public void onPermissionDenied() {
            VVMLog.d(TAG, "Requesting permissions: " + permission + " not granted.");
        }

        public void onError(Exception e) {
            VVMLog.e(TAG, "Exception occured while requesting permission: " + permission + ": " + e.getMessage());
        }
    }

    public PermissionSettableFutureTask(Callable<V> callable, String permission) {
        super(callable);
        this.permission = permission;
    }

    /**
     * Returns immediately; the Task callbacks run later on an executor thread.
     */
    public void execute(final PermissionSettableFutureTask.Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // V must hold an Integer; a cast failure, cancellation, interruption or an
                    // exception from the callable all end up in onError.
                    int result = (Integer) PermissionSettableFutureTask.this.get();
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        task.onPermissionGranted();
                    } else {
                        task.onPermissionDenied();
                    }
                } catch (Exception e) {
                    task.onError(e);
                }
            }
        });
    }

    /**
     * Adds a blocking callable to the caller's list instead of running anything; when invoked it
     * returns true only for PERMISSION_GRANTED.
     */
    public void schedule(List<Callable<Boolean>> dependentPermissionTasks, final PermissionSettableFutureTask.Task task) {
        dependentPermissionTasks.add(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                try {
                    int result = (Integer) PermissionSettableFutureTask.this.get();
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        task.onPermissionGranted();

                        return true;
                    } else {
                        task.onPermissionDenied();
                    }
                } catch (Exception e) {
                    task.onError(e);
                }

                return false;
            }
        });

    }

    public String getPermission() {
        return permission;
    }

    public FutureFinishedListener getFutureFinishedListener() {
        return futureFinishedListener;
    }

    public void setFutureFinishedListener(FutureFinishedListener futureFinishedListener) {
        this.futureFinishedListener = futureFinishedListener;
    }

    /**
     * FutureTask.set is protected; widening it to public lets PermissionHandler complete the
     * future. Once completed, later sets are ignored.
     */
    @Override
    public void set(V v) {
        super.set(v);
    }

    @Override
    protected void done() {
        super.done();
        if (futureFinishedListener != null) {
            futureFinishedListener.onFinished();
        }
    }


}
