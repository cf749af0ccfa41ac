/*
 * Gathers the agent's helpers: request ids unique within the process, a way to carry a possibly
 * null Exception in a Parcel, and UserInfo. UserInfo collects application, agent library and
 * device identity once, when it is built. It reads the device agent string from Configuration and
 * passes each part through noSpaces, so the parts can be joined with spaces into a user agent.
 */
package com.valsaro.tmoid.agent.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.telephony.euicc.EuiccManager;

import com.valsaro.tmoid.agent.Configuration;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public final class Utils {

    private static final String DEFAULT_LIBRARY_NAME = "IAM_Device_Agent";
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Message ids start at a random point so the ids of one run do not repeat those of the last.
     */
    private static final AtomicInteger internalUId = new AtomicInteger(new SecureRandom().nextInt(1 << 20));

    private Utils() {
    }

    /**
     * A new id, unique within the process, for a request message.
     */
    public static int getNewInternalUId() {
        // incrementAndGet keeps ids unique across threads, and the first id is the random start
        // plus one. Since the start is below 2^20, the ids wrap to negative values only after
        // about two billion requests.
        return internalUId.incrementAndGet();
    }

    /**
     * Writes a presence flag followed by the serialized exception, so a null exception round-trips
     * as null.
     */
    public static void writeExceptionToParcel(Exception exception, Parcel dest) {
        // The leading int lets the reader tell null from a value before it tries to read a
        // serialized object.
        if (exception == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeSerializable(exception);
        }
    }

    public static Exception readExceptionFromParcel(Parcel in) {
        // The int must be read first, mirroring writeExceptionToParcel; otherwise the serialized
        // data is read from the wrong position.
        if (in.readInt() == 0) {
            return null;
        }
        Serializable serializable = in.readSerializable();
        // Anything that is not an Exception comes back as null, and so does a null serializable.
        return serializable instanceof Exception ? (Exception) serializable : null;
    }

    /**
     * Identifies the application, the agent library and the device in requests to the server.
     */
    public static class UserInfo {
        private final String applicationName;
        private final String applicationVersion;
        private final String libraryName;
        private final String libraryVersion;
        private final String deviceModel;
        private final String deviceOs;
        private final Boolean embeddedUICC;

        /**
         * All values are read once here, so later changes to the configuration or the package do
         * not reach an existing instance.
         */
        public UserInfo(Context context) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // applicationInfo may be null. In that case, or when there is no label, the package
            // name is used instead.
            CharSequence label = applicationInfo != null ? applicationInfo.loadLabel(packageManager) : null;
            applicationName = noSpaces(label != null ? label.toString() : context.getPackageName());
            String version = null;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // stays unknown
            }
            // A versionName of null and a missing package both give UNKNOWN.
            applicationVersion = version != null ? noSpaces(version) : UNKNOWN;

            // The integrating application names the agent as "name/version" in the configuration.
            String deviceAgent = Configuration.load(context).getDeviceAgent();
            // For example, "Agent Lib/1.2 beta" splits at the first slash into the name Agent_Lib
            // and the version 1.2_beta. A string without a slash becomes the whole name with
            // version UNKNOWN. With no string at all, DEFAULT_LIBRARY_NAME is used.
            if (deviceAgent != null && deviceAgent.contains("/")) {
                libraryName = noSpaces(deviceAgent.substring(0, deviceAgent.indexOf('/')));
                libraryVersion = noSpaces(deviceAgent.substring(deviceAgent.indexOf('/') + 1));
            } else {
                libraryName = deviceAgent != null ? noSpaces(deviceAgent) : DEFAULT_LIBRARY_NAME;
                libraryVersion = UNKNOWN;
            }
            deviceModel = noSpaces(Build.MODEL != null ? Build.MODEL : UNKNOWN);
            // The release is not passed through noSpaces and gets no separator: release 13 gives
            // "Android13".
            deviceOs = "Android" + Build.VERSION.RELEASE;
            embeddedUICC = isEmbeddedUICCEnabled(context);
        }

        private static Boolean isEmbeddedUICCEnabled(Context context) {
            // EuiccManager is only available from P on. Below P the result is null, which means
            // unknown, not false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return null;
            }
            EuiccManager euiccManager = (EuiccManager) context.getSystemService(Context.EUICC_SERVICE);
            // A missing eUICC service is also reported as null, meaning unknown.
            return euiccManager != null ? euiccManager.isEnabled() : null;
        }

        /** The user agent separates its parts with spaces, so none may contain one. */
        private static String noSpaces(String value) {
            // trim() runs first, so only inner spaces become underscores. Callers pass only
            // non-null values, because a null would throw here.
            return value.trim().replace(' ', '_');
        }

        public String getApplicationName() {
            return applicationName;
        }

        public String getApplicationVersion() {
            return applicationVersion;
        }

        public String getLibraryName() {
            return libraryName;
        }

        public String getLibraryVersion() {
            return libraryVersion;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceOs() {
            return deviceOs;
        }

        /**
         * Whether the device has an enabled embedded SIM; null when it cannot tell.
         */
        public Boolean getEmbeddedUICC() {
            return embeddedUICC;
        }
    }
}
