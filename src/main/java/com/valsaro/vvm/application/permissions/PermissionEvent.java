package com.valsaro.vvm.application.permissions;

/**
 * Publish this object as an event after onRequestPermissionsResult() is called in the PermissionActivityHelper.
 */
public class PermissionEvent {
    private String permission;
    private int eventCode;

    public String getPermission() {
        return permission;
    }

    public int getEventCode() {
        return eventCode;
    }

    public PermissionEvent(String permission, int eventCode) {
        this.permission = permission;
        this.eventCode = eventCode;
    }
}
