package com.cyvazo.sdk.smartlook;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyvazo.sdk.smartlook.analytics.SessionCacheManager;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.api.ApiClient;
import com.cyvazo.sdk.smartlook.api.ManagerHost;
import com.cyvazo.sdk.smartlook.util.AppContext;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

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
        server().reset();
        server.config = new RecordingServer.Config(API_KEY);

        Application application = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(application.getFilesDir(), 1_000_000, 500_000, 500_000);
        setWifi(true);

        AppContext.setContext(application);
        DeviceInfo.setAppId(API_KEY);
        return application;
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Runs the main looper until no call is under way and no callback is due. */
    public static void settle() throws InterruptedException {
        Dispatcher dispatcher = ApiClient.getOkHttpClient().dispatcher();
        long deadline = System.currentTimeMillis() + 15_000;
        int quiet = 0;
        while (quiet < 3) {
            ShadowLooper.idleMainLooper();
            boolean idle = dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (System.currentTimeMillis() > deadline) {
                fail("the library's calls did not settle");
            }
            Thread.sleep(20);
        }
    }

    public static File sessionFile(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "sessions/" + SessionManager.getCurrentSessionId() + path);
    }

    private static void clearLibraryState() throws Exception {
        set(SessionManager.class, "currentSession", null);
        set(SessionManager.class, "sessions", new HashMap<>());
        set(SessionCacheManager.class, "initialized", false);
        set(SessionCacheManager.class, "pendingSessionNames", null);
        set(SessionCacheManager.class, "currentSession", null);
        ScheduledThreadPoolExecutor flushExecutor = (ScheduledThreadPoolExecutor) get(Tracker.class, "flushExecutor");
        if (flushExecutor != null) {
            flushExecutor.shutdownNow();
        }
        set(Tracker.class, "flushExecutor", null);
        set(Tracker.class, "sessionProps", null);
        set(Tracker.class, "persistentProps", null);
        set(Tracker.class, "pendingEvents", new ArrayList<>());
        set(Tracker.class, "eventStartTimes", new HashMap<>());
        set(Tracker.class, "writeClosed", false);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
