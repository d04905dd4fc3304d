/*
 * Installs a CrashReporter as the process-wide handler for uncaught exceptions.
 */
package com.cyvazo.sdk.smartlook.analytics.crash;

public final class CrashHandler {
    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
    }
}
