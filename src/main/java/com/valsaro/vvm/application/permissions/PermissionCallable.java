/*
 * Callable that waits for the sleep time, sixty seconds unless a subclass overrides getSleepTime,
 * then reports the permission as denied. An interrupted sleep throws instead of returning.
 */
package com.valsaro.vvm.application.permissions;

import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

public class PermissionCallable implements Callable<Integer> {

    String permission;

    public PermissionCallable(String permission) {
        this.permission = permission;
    }

    @Override
    public Integer call() throws Exception {
        Thread.sleep(getSleepTime());
        return PackageManager.PERMISSION_DENIED;
    }

    protected int getSleepTime() {
        return 60000;
    }
}
