/*
 * Turns the library's objects into log text: Gson JSON for events, frames and touches, readable
 * byte sizes, activity identity strings and status codes. Most helpers write through Logger;
 * format, formatBytes and formatActivity only return the string. FormatInterceptor sits in an
 * OkHttp chain and logs each call's method, URL and status, along with the JSON bodies
 * pretty-printed.
 */
package com.cyvazo.sdk.smartlook.util;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.ViewFrame;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Readable forms of the library's objects for the debug log.
 */
public abstract class ObjectFormatter {
    private static final String TAG = "ObjectFormatter";

    private ObjectFormatter() {
    }

    public static String format(Object object) {
        // A new Gson per call; fields are serialized by name, private ones included, and null
        // fields are left out.
        return new Gson().toJson(object);
    }

    /**
     * 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        // Below 1024 no unit letter is needed, and this check also keeps unit at 1 or more for the
        // charAt below.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // unit is the floor of the logarithm to base 1024; for example 1536 gives 1 and "1.5 KB",
        // and 2,000,000 gives 2 and "1.9 MB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static String formatActivity(Activity activity) {
        // Class name plus the identity hash in hex, so two instances of one activity class are
        // told apart even when equals or toString is overridden.
        return activity == null ? "null" : activity.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(activity));
    }

    public static String formatEvent(SelectorEvent event) {
        // Logs the JSON and also returns it, so the caller can reuse the same string.
        String formatted = format(event);
        Logger.debug(TAG, "Selector: " + formatted);
        return formatted;
    }

    public static void logStorage(long folderSize, long freeMemory, float percentage, boolean isStorageUseLow) {
        Logger.log(TAG, "SDK folder " + formatBytes(folderSize) + " of free " + formatBytes(freeMemory)
                + " (" + percentage + " %), isStorageUseLow " + isStorageUseLow);
    }

    /**
     * Status of GestureSource.registerListener: 0 installed, 1 already installed, 2 not readable,
     * 3 no listener or no view.
     */
    public static void logListenerStatus(int status, View view) {
        Logger.debug(TAG, "Touch listener status " + status + " on " + (view == null ? "null" : view.getClass().getSimpleName()));
    }

    public static void logTouch(String gesture, MultiTouchEvent event) {
        Logger.debug(TAG, gesture + ": " + format(event));
    }

    /**
     * Status of KeyboardObserver.startObserving: 0 OK, 1 no activity, 2 wrong soft input mode,
     * 3 no root view.
     */
    public static void logKeyboardStatus(int status) {
        Logger.debug(TAG, "Keyboard observing status " + status);
    }

    public static void logKeyboardState(String state, ViewFrame keyboard) {
        Logger.debug(TAG, "Keyboard " + state + ": " + format(keyboard));
    }

    /**
     * Logs only the exception's toString, its class and message, without the stack trace, using
     * the source class's simple name as the tag.
     */
    public static void logException(Exception exception, Class<?> source) {
        Logger.debug(source.getSimpleName(), exception.toString());
    }

    /**
     * Logs each request and its response, JSON bodies pretty printed. The bodies are copied, not
     * consumed, so the call goes on unchanged.
     */
    public static final class FormatInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Logger.debug(TAG, "--> " + request.method() + " " + request.url());
            RequestBody body = request.body();
            // Only JSON bodies are copied out; any other request body is not read for the log.
            if (body != null && isJson(body.contentType())) {
                Buffer buffer = new Buffer();
                // writeTo fills a separate Buffer and leaves the request as it was, so
                // chain.proceed still sends the same body.
                body.writeTo(buffer);
                Logger.debug(TAG, String.valueOf(JsonFormatter.prettyPrint(buffer.readUtf8())));
            }

            // An IOException from the network passes straight to the caller after the request line
            // has already been logged.
            Response response = chain.proceed(request);
            Logger.debug(TAG, "<-- " + response.code() + " " + response.message() + " " + request.url());
            // peekBody copies at most 1 MiB without consuming the response, so the caller still
            // reads the full body; a null result from prettyPrint is not logged.
            String json = JsonFormatter.prettyPrint(response.peekBody(1024 * 1024).string());
            if (json != null) {
                Logger.debug(TAG, json);
            }
            return response;
        }

        private static boolean isJson(MediaType type) {
            // Matches only a subtype that is exactly json: application/json passes, while
            // application/vnd.api+json does not.
            return type != null && "json".equals(type.subtype());
        }
    }
}
