/*
 * Checks behind PermissionHandler: runtime permissions, settings write access, overlay drawing.
 */
package com.valsaro.vvm.application.permissions;

public interface PermissionVerificator {
    boolean isPermissionGranted(String permission);
    boolean isWriteSettingsOn();
    boolean isDrawOverlaySettingsOn();
}
