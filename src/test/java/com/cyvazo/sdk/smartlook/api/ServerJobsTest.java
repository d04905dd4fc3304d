/*
 * Robolectric tests of the SDK's calls to the manager and writer endpoints of RecordingServer: the
 * check and find handshake, identify, update, screenshot upload and event batches. Each test
 * starts the SDK in startLibrary, lets pending work finish with TestSdk.settle, and then reads the
 * requests the server recorded in its lists. The server's answers decide what the SDK stores, so
 * tests change server.config or the SDK's ids before the handshake.
 */
package com.cyvazo.sdk.smartlook.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyvazo.sdk.smartlook.TestSdk;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.UserMetadata;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

import server.RecordingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private RecordingServer server;

    @Before
    public void startLibrary() throws Exception {
        TestSdk.start();
        server = TestSdk.server();
    }

    /**
     * Starts a session and settles, so the check and the find that follows it are both answered
     * before the test goes on.
     */
    private void handshake() throws Exception {
        SessionManager.startSession();
        TestSdk.settle();
    }

    @Test
    public void handshakeStoresInitSettingsAndRecordingInfo() throws Exception {
        // Each value differs from the Config default (2, 15000, false), so the matching assertions
        // below prove the values came from the check's answer.
        server.config.framerate = 4;
        server.config.maxRecordDuration = 20000;
        server.config.mobileData = true;

        // the stand-in packs its answers with gzip, as the client accepts it
        handshake();

        assertEquals(1, server.checks.size());
        JsonObject check = server.checks.get(0).json().getAsJsonObject();
        assertEquals(TestSdk.API_KEY, check.get("appId").getAsString());
        assertEquals(UserMetadata.SDK_VERSION, check.get("sdkVersion").getAsString());

        String vid = DeviceInfo.getVisitorId();
        assertNotNull(vid);
        assertEquals(vid, SessionManager.getInitSettings().getVid());
        assertEquals(4, DeviceInfo.getFps());
        assertEquals(20000, DeviceInfo.getMaxSequenceDuration());
        assertTrue(DeviceInfo.isMobileDataEnabled());
        String stored = FileUtils.readFile(TestSdk.sessionFile("/session_setting/session_init_info.txt").getPath());
        // Both the visitor id and the server's project id end up in the stored init info.
        assertTrue(stored.contains(vid) && stored.contains(server.pid));

        // The find carries the pid from the check's answer, so it can only follow a successful
        // check.
        assertEquals(1, server.finds.size());
        assertEquals(server.pid, server.finds.get(0).json().getAsJsonObject().get("pid").getAsString());
        assertEquals("find", server.finds.get(0).query.get("lookup"));
        FindResponse recording = SessionManager.getRecordingInfo("0");
        assertNotNull(recording.getRid());
        assertEquals(recording.getSid(), SessionManager.getSid());
        assertTrue(FileUtils.readFile(TestSdk.sessionFile("/session_setting/0/session_recording_info.txt").getPath())
                .contains(recording.getRid()));

        // no user id: nothing to identify
        assertEquals(0, server.identifies.size());
    }

    @Test
    public void screenshotIsPostedToTheUrlItIsGiven() throws Exception {
        String url = "https://" + server.host() + "/rec/screenshot?key=signed";

        Request request = ApiClient.uploadScreenshot(new EventsModel(new ArrayList<BaseEvent>()), url).request();

        assertEquals("POST", request.method());
        assertEquals(url, request.url().toString());
    }

    @Test
    public void refusedKeyStoresNoSettings() throws Exception {
        // The server holds a different key, so it answers ok false; no find follows, no visitor id
        // is set and nothing is stored.
        DeviceInfo.setAppId("unknown-key");

        handshake();

        assertEquals(1, server.checks.size());
        assertEquals(0, server.finds.size());
        assertNull(SessionManager.getInitSettings());
        assertNull(DeviceInfo.getVisitorId());
        assertFalse(TestSdk.sessionFile("/session_setting/session_init_info.txt").exists());
    }

    @Test
    public void identifyReachesServerOnceWithUserAndProperties() throws Exception {
        DeviceInfo.setUserId("user-7");
        // The properties go in as a JSON string and reach the server as a nested object.
        DeviceInfo.setUserProperties("{\"plan\":\"pro\"}");

        handshake();
        RecordingUploader.identify();
        TestSdk.settle();

        assertEquals(1, server.identifies.size());
        JsonObject identify = server.identifies.get(0).json().getAsJsonObject();
        assertEquals("user-7", identify.get("uid").getAsString());
        assertEquals(DeviceInfo.getVisitorId(), identify.get("vid").getAsString());
        assertEquals("pro", identify.getAsJsonObject("props").get("plan").getAsString());
        assertTrue(DeviceInfo.isUserIdentified());
    }

    @Test
    public void pendingUpdateClearsOnlyOnOkAnswer() throws Exception {
        handshake();
        // The key, value and pending flag are set after the handshake, so the update carries the
        // vid and sid the server issued.
        DeviceInfo.setUpdateKey("plan");
        DeviceInfo.setUpdateValue("pro");
        DeviceInfo.setUpdatePending(true);

        RecordingUploader.update();
        TestSdk.settle();

        assertEquals(1, server.updates.size());
        JsonObject update = server.updates.get(0).json().getAsJsonObject();
        assertEquals(SessionManager.getInitSettings().getVid(), update.get("vid").getAsString());
        assertEquals(SessionManager.getSid(), update.get("sid").getAsString());
        assertEquals("plan", update.get("key").getAsString());
        assertFalse(DeviceInfo.isUpdatePending());

        // a server that no longer knows the visitor answers ok false
        server.reset();
        DeviceInfo.setUpdatePending(true);
        RecordingUploader.update();
        TestSdk.settle();

        assertEquals(1, server.updates.size());
        assertTrue(DeviceInfo.isUpdatePending());
    }

    @Test
    public void flushedEventsArePostedAndTheirFileDeletedOnlyWithNetwork() throws Exception {
        handshake();

        // Offline, the flush writes batch 0 to disk without posting it.
        TestSdk.setWifi(false);
        Tracker.trackEvent("offline", new JSONObject("{\"price\":3}"));
        Tracker.flush();
        TestSdk.settle();

        File batch = TestSdk.sessionFile("/analytics/0/0_analytics_data");
        assertTrue(batch.exists());
        assertEquals(0, server.events.size());

        TestSdk.setWifi(true);
        Tracker.trackEvent("purchase", new JSONObject("{\"price\":5,\"basket\":{\"items\":2}}"));
        Tracker.flush();
        TestSdk.settle();

        // Only the online batch is posted: batch 0 stays on disk unposted, while the posted batch
        // 1 leaves no file behind.
        assertEquals(1, server.events.size());
        RecordingServer.Request posted = server.events.get(0);
        assertEquals(SessionManager.getSid(), posted.query.get("sid"));
        assertEquals(SessionManager.getRecordingInfo("0").getRid(), posted.query.get("rid"));
        JsonArray events = posted.json().getAsJsonArray();
        assertEquals(1, events.size());
        JsonObject event = events.get(0).getAsJsonObject();
        assertEquals("purchase", event.get("name").getAsString());
        assertEquals(5, event.getAsJsonObject("props").get("price").getAsInt());
        // The nested basket object is not sent, while the number price is.
        assertFalse(event.getAsJsonObject("props").has("basket"));
        assertFalse(TestSdk.sessionFile("/analytics/0/1_analytics_data").exists());
        assertTrue(batch.exists());
    }
}
