package com.sysanex.sdk.utils;

/**
 * Log of the SDK. Every call is handed on to {@link android.util.Log} under the caller's tag.
 */
public class Log {

    /**
     * Passes tag and message on unchanged; nothing is filtered.
     */
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
