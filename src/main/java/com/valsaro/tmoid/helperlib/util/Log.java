/*
 * Static logging switch shared by the whole process. mode and the application tag are volatile, so
 * every thread sees the latest init or stop without taking a lock on each call. Messages pass only
 * in PRINT_TO_LOG mode, under a tag that joins the application tag and the caller's tag.
 */
package com.valsaro.tmoid.helperlib.util;

import android.content.Context;

/**
 * Logger of the helper library. Messages go to the Android log under the library's tag, prefixed
 * with the tag of the application that initialised the logger; {@link #stop()} turns logging off
 * until the next {@link #init(Context, LoggingMode, String)}.
 */
public final class Log {

    public enum LoggingMode {
        /** Nothing is logged. */
        NONE,
        /** Messages are printed to the Android log. */
        PRINT_TO_LOG
    }

    /**
     * Logging is on by default, so messages are printed even before init.
     */
    private static volatile LoggingMode mode = LoggingMode.PRINT_TO_LOG;
    private static volatile String applicationTag;

    private Log() {
    }

    public static synchronized void init(Context context, LoggingMode loggingMode, String tag) {
        // A null mode turns logging off, so the start message below is then not printed.
        mode = loggingMode == null ? LoggingMode.NONE : loggingMode;
        applicationTag = tag;
        d("TMO-Helperlib", "Logging started for " + (context != null ? context.getPackageName() : null));
    }

    public static synchronized void stop() {
        mode = LoggingMode.NONE;
    }

    public static void d(String tag, String message) {
        if (isLogging()) {
            android.util.Log.d(tag(tag), message);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (isLogging()) {
            android.util.Log.d(tag(tag), message, throwable);
        }
    }

    public static void e(String tag, String message) {
        if (isLogging()) {
            android.util.Log.e(tag(tag), message);
        }
    }

    private static boolean isLogging() {
        return mode == LoggingMode.PRINT_TO_LOG;
    }

    private static String tag(String tag) {
        String prefix = applicationTag;
        // Example: application tag App and tag X give App.X. With no application tag, the caller's
        // tag is used unchanged.
        return prefix == null ? tag : prefix + "." + tag;
    }
}
