/*
 * Forwards messages to android.util.Log at debug, info and verbose levels, under either a fixed
 * tag or a tag the caller passes. Only the tagged overloads format the message, and only when
 * arguments are given.
 */
package com.cyvazo.sdk.smartlook.util;

import android.util.Log;

/**
 * Thin front of android.util.Log; a message with arguments is formatted with String.format.
 */
public abstract class Logger {
    private static final String TAG = "AnalyticsSdk";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    public static void log(String tag, String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is logged as it is, so a literal % in it cannot make
        // String.format throw.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
