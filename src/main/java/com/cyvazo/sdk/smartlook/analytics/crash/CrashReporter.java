/*
 * Reports an uncaught exception as a crash event carrying its full stack trace, then passes it to
 * the handler that was the default before this one. The constructor both captures that earlier
 * handler and registers itself as the new default.
 */
package com.cyvazo.sdk.smartlook.analytics.crash;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.util.AnalyticsSwitcher;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter() {
        // Captured before registering, so the chained call at the end reaches the earlier handler
        // rather than this one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Writer sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Writes the full trace into sw; that text becomes the crash payload.
        throwable.printStackTrace(pw);

        new StringBuilder(" : stack trace is : ").append(throwable.getLocalizedMessage());
        new StringBuilder(" : stack trace is : ").append(throwable.toString());
        new StringBuilder(" : stack trace is : ").append(throwable.getMessage());
        new StringBuilder(" : stack trace is : ").append(sw.toString());

        try {
            // Any failure while building or sending the event is caught, so the earlier handler
            // still receives the crash.
            CrashPayload payload = new CrashPayload(sw.toString());
            JSONObject props = new JSONObject(new Gson().toJson(payload));
            // Send crash event
            Tracker.trackCrashEvent("CrashEvent", props);
        } catch (Exception ex) {
            // Do nothing
        } finally {
            // Runs whether or not the crash event was sent.
            AnalyticsSwitcher.applyAnalyticsState(true);
        }

        // Pass the crash to default crash Handler
        defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * Gson turns its stackTrace field into the event's JSON properties.
     */
    private final class CrashPayload {
        String stackTrace;

        public CrashPayload(String stackTrace) {
            this.stackTrace = stackTrace;
        }
    }
}
