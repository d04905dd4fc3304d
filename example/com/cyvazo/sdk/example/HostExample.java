package com.cyvazo.sdk.example;

import android.app.Activity;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.crash.CrashHandler;
import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.api.ApiClient;
import com.cyvazo.sdk.smartlook.api.ManagerHost;
import com.cyvazo.sdk.smartlook.util.AppContext;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.RecordingServer;

/**
 * The host's part in starting the library, as an app or the Unity player does it, run under
 * Robolectric, the Android host here, against the stand-in recording server:
 *
 *     mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Hands the library the Application and the API key, installs the crash handler and registers
     * the activity callbacks; then the app's activity starts. The Unity player keeps its activity
     * in UnityPlayer.currentActivity, where the library finds it.
     */
    public static ActivityController<Activity> start(String apiKey) throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);

        // The Application goes in first: DeviceInfo.setAppId writes SharedPreferences through
        // AppContext's context, which is null until this call.
        AppContext.setContext(RuntimeEnvironment.getApplication());
        DeviceInfo.setAppId(apiKey);
        CrashHandler.install();
        ViewTracker.registerActivityCallbacks();

        // Callbacks are registered before setup, so they already see this activity being created,
        // started and resumed.
        controller.setup();
        // Set before findUnityActivity, which reads the activity from this field.
        UnityPlayer.currentActivity = controller.get();
        ViewTracker.startMonitoring(ViewTracker.findUnityActivity());
        return controller;
    }

    @Test
    public void run() throws Exception {
        RecordingServer server = new RecordingServer(new RecordingServer.Config("example-api-key"));
        // Set before start, so calls made during startup already go to the recording server.
        ApiClient.managerHost = new ManagerHost(server.host());

        start("example-api-key");
        // Polls at most 200 times with 50 ms pauses, about 10 s, idling the main looper so posted
        // work runs; stops early once recording info for "0" exists.
        for (int i = 0; i < 200 && !SessionManager.hasRecordingInfo("0"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        System.out.println("Session " + SessionManager.getCurrentSessionId() + " started against " + server.host()
                + ": visitor " + DeviceInfo.getVisitorId() + ", recording " + SessionManager.getRecordingInfo("0"));
        server.stop();
    }
}
