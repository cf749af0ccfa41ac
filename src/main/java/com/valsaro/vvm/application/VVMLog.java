/*
 * Wraps android.util.Log so that every level, with or without a Throwable, writes only when
 * Build.DEBUG is true and otherwise does nothing. Before forwarding, each call passes its tag
 * through getVVMTag and its message through getMessage, so all output shares the VVM prefix and
 * never carries null or empty text. logMethod adds a debug aid that prints the chain of callers
 * leading to the current point.
 */
package com.valsaro.vvm.application;

import android.util.Log;

import com.valsaro.vvm.Build;

/**
 * Log actions performed by the Visual Voice Mail client. Calls to this class
 * method are only forwarded to the Android system for debug releases.
 *
 */
public class VVMLog
{
    public static final String LOG_TAG = "VVM";

    public static final String VVM_SYNC_STARTED_TAG = LOG_TAG + "_SYNC_STARTED";
    public static final String VVM_IMPORT_TAG = LOG_TAG + "_IMPORT";
    public static final String VVM_TRANSCRIPTION_TAG = "VVMTranscription";
    public static final String VVM_CYD_TAG = LOG_TAG + "_CYD";
    public static final String VVM_MOCKED_TAG = LOG_TAG + "_MOCK";
    public static final String VVM_DEVICE_CONFIG_TAG = "VVMDeviceConfig";
    public static final String VVM_PERMISSION_TAG = LOG_TAG + "_PERMISSION";
    public static final String VVM_GCM_TAG = LOG_TAG + "_GCM";
    public static final String VVM_FLOW_CONTROLLER_TAG = LOG_TAG + "_FlowController";
    public static final String VVM_SMS_CONTROLLER_TAG = LOG_TAG + "_SmsController";
    public static final String VVM_MVVM_TAG = LOG_TAG + "_MVVM";
    public static final String VVM_VMAS_TAG = LOG_TAG + "_VMAS";

    public static final String DEFAULT_EMPTY_MESSAGE = "AN EMPTY LOG MESSAGE WAS RECEIVED";

    /**
     * A null tag or exactly "VVM" gives "VVM"; any other tag gets a dotted prefix. So "VVMSession"
     * becomes "VVM.VVMSession", and the already-prefixed "VVM_GCM" becomes "VVM.VVM_GCM".
     */
    private static String getVVMTag(String tag) {
        if (tag == null || LOG_TAG.equals(tag)) {
            tag = LOG_TAG;
        } else {
            tag = LOG_TAG + '.' + tag;
        }
        return tag;
    }

    /**
     * Replaces null or empty text with the placeholder; a whitespace-only message is not empty and
     * passes through unchanged.
     */
    private static String getMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            msg = DEFAULT_EMPTY_MESSAGE;
        }
        return msg;
    }

    /**
     * When DEBUG is false nothing is logged, but the caller has still built its message string
     * before making the call.
     */
    public static void d(String tag, String msg) {
        if (Build.DEBUG) {
            Log.d(getVVMTag(tag), getMessage(msg));
        }
    }

    public static void d(String tag, String msg, Throwable th) {
        if (Build.DEBUG) {
            Log.d(getVVMTag(tag), getMessage(msg), th);
        }
    }
    public static void e(String tag, String msg) {
        if (Build.DEBUG) {
            Log.e(getVVMTag(tag), getMessage(msg));
        }
    }

    public static void e(String tag, String msg, Throwable th) {
        if (Build.DEBUG) {
            Log.e(getVVMTag(tag), getMessage(msg), th);
        }
    }

    public static void v(String tag, String msg) {
        if (Build.DEBUG) {
            Log.v(getVVMTag(tag), getMessage(msg));
        }
    }

    public static void v(String tag, String msg, Throwable th) {
        if (Build.DEBUG) {
            Log.v(getVVMTag(tag), getMessage(msg), th);
        }
    }

    public static void i(String tag, String msg) {
        if (Build.DEBUG) {
            Log.i(getVVMTag(tag), getMessage(msg));
        }
    }

    public static void i(String tag, String msg, Throwable th) {
        if (Build.DEBUG) {
            Log.i(getVVMTag(tag), getMessage(msg), th);
        }
    }

    public static void w(String tag, String msg) {
        if (Build.DEBUG) {
            Log.w(getVVMTag(tag), getMessage(msg));
        }
    }

    public static void w(String tag, String msg, Throwable th) {
        if (Build.DEBUG) {
            Log.w(getVVMTag(tag), getMessage(msg), th);
        }
    }

    public static void wtf(String tag, String msg) {
        if (Build.DEBUG) {
            Log.wtf(getVVMTag(tag), getMessage(msg));
        }
    }

    public static void wtf(String tag, String msg, Throwable th) {
        if (Build.DEBUG) {
            Log.wtf(getVVMTag(tag), getMessage(msg), th);
        }
    }

    /**
     * Get the chain of callers leading up to the current method.
     * Will only work for debug.
     *
     * @param maxDepth - limit the stack depth to this amount
     */
    private static void logMethod(int maxDepth) {
        // Throwing and catching a private exception captures the current stack without needing a
        // real error.
        if(Build.DEBUG) {
            try {
                throw new StackTraceLogException();
            } catch (StackTraceLogException stl) {
                // Frame 0 is this method, so the loop starts at 1. With the default depth of 4 it
                // logs frames 1 to 3 (logMethod(), its caller and the caller's caller) and stops
                // early on a shorter stack. Each line also passes the exception, so the full trace
                // is printed with every entry, under the tag "VVM.LOGMETH".
                for(int i = 1; (i < maxDepth) && (i < stl.getStackTrace().length); i++) {
                    StackTraceElement ste = stl.getStackTrace()[i];
                    d("LOGMETH", i + " - " + ste.getClassName() + " . " + ste.getMethodName() + " : " + ste.getLineNumber(), stl);
                }
            }
        }
    }

    public static void logMethod() {
        logMethod(4);
    }

    private static class StackTraceLogException extends Exception {}
}
