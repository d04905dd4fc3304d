/*
 * Test harness that runs the library through its public start path under Robolectric. start clears
 * the library's static state by reflection, resets the recording server, sets up storage and wifi,
 * and stores the context and the API key. host then runs HostExample.start and settles. The
 * waiting helpers spin the main looper and poll OkHttp's dispatcher, so a test looks at the
 * library only after its calls and posted callbacks have finished. server() sets
 * ApiClient.managerHost only on first use, and postedEvents reads the server field directly, so
 * start or startHost comes first.
 */
package com.cyvazo.sdk.smartlook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.cyvazo.sdk.example.HostExample;
import com.cyvazo.sdk.smartlook.analytics.SessionCacheManager;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.keyboard.KeyboardObserver;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.analytics.video.VideoEncodingQueue;
import com.cyvazo.sdk.smartlook.api.ApiClient;
import com.cyvazo.sdk.smartlook.api.ManagerHost;
import com.cyvazo.sdk.smartlook.util.AppContext;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Dispatcher;
import server.RecordingServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the library as its caller does, against the stand-in recording server, with a device
 * that has free storage and wifi. The library keeps its state in statics, and one JVM runs every
 * test, so that state is cleared first.
 */
public final class TestSdk {
    public static final String API_KEY = "test-api-key";
    /**
     * Created on first use and kept for the life of the JVM; it is null until server() has run.
     */
    private static RecordingServer server;

    private TestSdk() {
    }

    /** The stand-in, started once; the manager host points at it before the client is built. */
    public static RecordingServer server() throws Exception {
        if (server == null) {
            server = new RecordingServer(new RecordingServer.Config(API_KEY));
            ApiClient.managerHost = new ManagerHost(server.host());
        }
        return server;
    }

    public static Application start() throws Exception {
        clearLibraryState();
        // reset and a fresh Config replace whatever an earlier test left on the shared server
        // instance; the field can be used directly here because server() has just set it.
        server().reset();
        server.config = new RecordingServer.Config(API_KEY);

        Application application = RuntimeEnvironment.getApplication();
        // Registers 1,000,000 blocks, 500,000 of them free and 500,000 available, for the files
        // directory, so half of the storage reads as free.
        ShadowStatFs.registerStats(application.getFilesDir(), 1_000_000, 500_000, 500_000);
        // Reports a connected wifi network as the active one.
        setWifi(true);

        // The context goes first, because DeviceInfo.setAppId writes its preferences through
        // AppContext.
        AppContext.setContext(application);
        DeviceInfo.setAppId(API_KEY);
        return application;
    }

    /** The library started by the host, as the example does it, with the handshake done. */
    public static ActivityController<Activity> startHost() throws Exception {
        start();
        return host();
    }

    /** The host's start alone, for a test that sets up the server or the device first. */
    public static ActivityController<Activity> host() throws Exception {
        ActivityController<Activity> host = HostExample.start(API_KEY);
        // settle lets the calls that the start triggered finish before the test continues.
        settle();
        return host;
    }

    /** A device with an AVC encoder, so that recording is allowed and frames are captured. */
    public static void addAvcEncoder() {
        // Adds an encoder that lists video/avc, which is what VideoSupport.findEncoder looks for,
        // with a 720 by 1280 format and surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** Saves the live session's segment, as the library does, and reads back its session.txt. */
    public static JsonObject saveSegment() throws Exception {
        // The counter is read before saveSession, so the path names the segment being saved even
        // if the save moves the counter on.
        int segment = SessionManager.getRecordCounter();
        SessionManager.saveSession(false);
        settle();
        // The file sits at sessions/<current session id>/session/<segment>/session.txt under the
        // files directory; getAsJsonObject throws if the file does not hold a JSON object.
        return new JsonParser().parse(FileUtils.readFile(sessionFile("/session/" + segment + "/session.txt").getPath()))
                .getAsJsonObject();
    }

    /** Every event that the analytics writer received. */
    public static List<JsonObject> postedEvents() {
        List<JsonObject> events = new ArrayList<>();
        // Each recorded body is read as a JSON array of events, and the arrays are joined in the
        // order the server stored the requests; a body that is not an array throws.
        for (RecordingServer.Request request : server.events) {
            for (JsonElement event : request.json().getAsJsonArray()) {
                events.add(event.getAsJsonObject());
            }
        }
        return events;
    }

    /**
     * Returns the first item whose key field, read as a string, equals value, and fails the test
     * with an AssertionError that lists the items when none matches; every item must be a JSON
     * object.
     */
    public static JsonObject find(Iterable<JsonElement> items, String key, String value) {
        for (JsonElement item : items) {
            JsonElement field = item.getAsJsonObject().get(key);
            if (field != null && value.equals(field.getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + key + " " + value + " in " + items);
    }

    /** A touch as the device delivers it to a view: in its own coordinates, raw ones on screen. */
    public static void touch(View target, int action, int screenX, int screenY) {
        // For example, a view whose origin is at (100, 200), touched at screen point (150, 260),
        // receives local coordinates (50, 60).
        int[] origin = new int[2];
        target.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0; obtain sets the local and
        // raw coordinates to the screen point, and offsetLocation then shifts only the local ones.
        MotionEvent event = MotionEvent.obtain(now, now, action, screenX, screenY, 0);
        event.offsetLocation(-origin[0], -origin[1]);
        target.dispatchTouchEvent(event);
    }

    /** Waits, running the main looper, while the library's timers run. */
    public static void pass(long millis) throws InterruptedException {
        // Real time passes here: every 20 ms the main looper runs its queued work, and settle then
        // waits for any calls that this work started.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        settle();
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, rather than a disconnected wifi
        // network.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Runs the main looper until no call is under way and no callback is due. */
    public static void settle() throws InterruptedException {
        // The dispatcher's counts of running and queued calls show network work that the looper
        // cannot see.
        Dispatcher dispatcher = ApiClient.getOkHttpClient().dispatcher();
        long deadline = System.currentTimeMillis() + 15_000;
        int quiet = 0;
        // Idle must hold on three checks in a row, about 60 ms, so that a callback posted just as
        // a call ends, which may start another call, is not missed.
        while (quiet < 3) {
            ShadowLooper.idleMainLooper();
            boolean idle = dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            // After 15 seconds of real time the test fails instead of hanging.
            if (System.currentTimeMillis() > deadline) {
                fail("the library's calls did not settle");
            }
            Thread.sleep(20);
        }
    }

    public static File sessionFile(String path) {
        return sessionFile(SessionManager.getCurrentSessionId(), path);
    }

    public static File sessionFile(String session, String path) {
        // The path is appended straight after the session id, so it must begin with a slash, as in
        // "/session/0/session.txt".
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sessions/" + session + path);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        // The condition is checked before the looper runs, so a condition that already holds
        // returns after settle alone; an exception from the condition ends the wait.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        settle();
    }

    /**
     * Holds the device's serial background executor, which AsyncTask.execute uses, busy until the
     * returned latch is counted down.
     */
    public static CountDownLatch holdBackgroundTasks() {
        final CountDownLatch release = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so while this runnable waits, every later
        // AsyncTask.execute queues behind it; the wait ends only when the latch is counted down or
        // the thread is interrupted.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        return release;
    }

    /** The app's process ends and starts again: the library's state goes, its files stay. */
    public static void restart() throws Exception {
        // Only static state is cleared; files under the files directory and the preferences are
        // kept, as after a process restart.
        clearLibraryState();
    }

    /**
     * Captured when this class is initialized; clearLibraryState puts it back, which undoes any
     * default handler set after that point.
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private static void clearLibraryState() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
        // Each old executor is stopped before it is replaced, so its scheduled tasks cannot run
        // against the fresh state.
        for (String executor : new String[]{"delayedExecutor", "periodicExecutor", "pollingExecutor"}) {
            shutdown(ViewTracker.class, executor);
        }
        set(ViewTracker.class, "delayedExecutor", null);
        set(ViewTracker.class, "periodicExecutor", new ScheduledThreadPoolExecutor(2));
        set(ViewTracker.class, "pollingExecutor", null);
        set(ViewTracker.class, "startedCount", 0);
        set(ViewTracker.class, "monitoring", new AtomicBoolean(false));
        set(ViewTracker.class, "suspended", new AtomicBoolean(false));
        set(ViewTracker.class, "currentActivity", null);
        set(ViewTracker.class, "decorSize", null);
        set(ViewTracker.class, "focusedViews", new HashMap<>());
        set(ViewTracker.class, "focusRestored", false);
        set(ViewTracker.class, "focusListener", null);
        set(ViewTracker.class, "disabled", false);
        // The configurator's executor is stopped and replaced the same way, and its other fields
        // go back to empty collections, zero and null.
        shutdown(AnalyticsConfigurator.class, "executor");
        set(AnalyticsConfigurator.class, "executor", new ScheduledThreadPoolExecutor(2));
        set(AnalyticsConfigurator.class, "maxVideoSize", null);
        set(AnalyticsConfigurator.class, "currentScreenName", null);
        set(AnalyticsConfigurator.class, "lastChangeTime", 0L);
        set(AnalyticsConfigurator.class, "frameIndex", 0);
        set(AnalyticsConfigurator.class, "recording", new AtomicBoolean(false));
        set(AnalyticsConfigurator.class, "encodingQueue", new VideoEncodingQueue());
        set(AnalyticsConfigurator.class, "frames", new ArrayList<>());
        set(AnalyticsConfigurator.class, "pendingTasks", new ArrayList<>());
        set(AnalyticsConfigurator.class, "videoWidth", 0);
        set(AnalyticsConfigurator.class, "videoHeight", 0);
        set(KeyboardObserver.class, "listenerRef", null);
        set(KeyboardObserver.class, "lastFrame", null);

        set(SessionManager.class, "currentSession", null);
        set(SessionManager.class, "sessions", new HashMap<>());
        set(SessionCacheManager.class, "initialized", false);
        set(SessionCacheManager.class, "pendingSessionNames", null);
        set(SessionCacheManager.class, "currentSession", null);
        // The flush executor is stopped and left null, while ViewTracker's periodic executor gets
        // a new pool of two threads.
        shutdown(Tracker.class, "flushExecutor");
        set(Tracker.class, "flushExecutor", null);
        set(Tracker.class, "sessionProps", null);
        set(Tracker.class, "persistentProps", null);
        set(Tracker.class, "pendingEvents", new ArrayList<>());
        set(Tracker.class, "eventStartTimes", new HashMap<>());
        set(Tracker.class, "writeClosed", false);
    }

    /**
     * A null field is skipped; the field must hold an ExecutorService, or the cast fails.
     */
    private static void shutdown(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(null);
        if (executor != null) {
            // shutdownNow drops queued tasks and interrupts running ones, and does not wait for
            // them to end.
            executor.shutdownNow();
        }
    }

    /**
     * Sets a static field, private ones included; a missing name throws NoSuchFieldException, and
     * a static final field throws IllegalAccessException even after setAccessible.
     */
    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
