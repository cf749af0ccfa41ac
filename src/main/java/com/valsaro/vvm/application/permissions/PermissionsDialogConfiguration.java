/*
 * Base for the missing-permission dialog variants: a static factory picks the subclass matching a
 * ConfigurationType, and each subclass supplies the missing permissions, message text and
 * close-button text for the dialog it is built with. Shared styling for marked text is built here
 * from that dialog, which also serves as the Context for resource lookups.
 */
package com.valsaro.vvm.application.permissions;

import android.support.v4.content.ContextCompat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PermissionsDialogConfiguration {
    public enum ConfigurationType {
        CRITICAL_PERMISSIONS_CONFIG,
        NON_CRITICAL_PERMISSIONS_CONFIG,
        SYSTEM_PERMISSIONS_CONFIG
    }

    /**
     * Passed to ContextCompat.getColor, so the dialog object doubles as the Context for resource
     * lookups.
     */
    final PermissionsMissingDialog mContext;

    final static String STYLE_MARKER = "@";

    /**
     * Maps each enum value to its concrete configuration; the default branch logs and returns
     * null.
     */
    static PermissionsDialogConfiguration getConfigurationFor(ConfigurationType type, PermissionsMissingDialog context) {

        PermissionsDialogConfiguration configuration;

        switch (type) {
            case CRITICAL_PERMISSIONS_CONFIG:
                configuration = new CriticalPermissionsDialogConfiguration(context);
                break;

            case NON_CRITICAL_PERMISSIONS_CONFIG:
                configuration = new NonCriticalPermissionsDialogConfiguration(context);
                break;

            case SYSTEM_PERMISSIONS_CONFIG:
                configuration = new SystemPermissionsDialogConfiguration(context);
                break;

            default:
                VVMLog.e("VVM", "Unsupported configurationType= " + type);
                configuration = null;
                break;
        }

        return configuration;
    }

    PermissionsDialogConfiguration(PermissionsMissingDialog context) {
        this.mContext = context;
    }

    abstract String[] getMissingPermissions();

    abstract CharSequence getDialogMessageText(String[] missingPermissions);

    abstract String getDialogCloseButtonText();

    /**
     * Builds one entry keyed by STYLE_MARKER holding a tmus_magenta foreground colour span and a
     * bold span; new span objects are created on every call.
     */
    Map<String, Set<CharacterStyle>> getTmoAccentStyling() {

        Set<CharacterStyle> tmoTextStyles = new HashSet<>(2);

        tmoTextStyles.add(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.tmus_magenta)));
        tmoTextStyles.add(new StyleSpan(android.graphics.Typeface.BOLD));

        Map<String, Set<CharacterStyle>> tmoStyles = new HashMap<>(1);
        tmoStyles.put(STYLE_MARKER, tmoTextStyles);

        return tmoStyles;
    }
}
