/*
 * Robolectric tests of how the recording session follows the app's lifecycle and the SDK's
 * controls: an uncaught crash, ViewTracker.stopMonitoring and resumeMonitoring, setDisabled, and
 * the delay before the last activity stop archives the session. Results are read from
 * SessionManager state, from files under the session folder reached through TestSdk.sessionFile,
 * and from the checks that the RecordingServer has received. Each test advances time with
 * TestSdk.pass so delayed archiving and polling run.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.view.Surface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvazo.sdk.smartlook.TestSdk;
import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.RecordingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest {

    /** Every file below a folder, depth first. */
    private static List<File> filesBelow(File folder) {
        List<File> files = new ArrayList<>();
        // listFiles returns null for a path that is not a folder or cannot be read, and the loop
        // condition then adds nothing.
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                files.addAll(filesBelow(children[i]));
            } else {
                files.add(children[i]);
            }
        }
        return files;
    }

    @Test
    public void uncaughtExceptionIsStoredAsCrashEventThenArchivesAndReachesThePreviousHandler() throws Exception {
        TestSdk.addAvcEncoder();
        TestSdk.start();
        final List<Throwable> passedOn = new ArrayList<>();
        // The handler is installed after TestSdk.start and before the host starts; the crash must
        // reach it exactly once, as the same object.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn.add(throwable);
            }
        });
        TestSdk.host();
        String session = SessionManager.getCurrentSessionId();
        TestSdk.pass(600);

        final IllegalStateException crash = new IllegalStateException("checkout crashed");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        // join returns only after the worker's uncaught-exception handling has finished, so the
        // checks below see its effects.
        worker.start();
        worker.join();

        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
        assertFalse(SessionManager.hasSession());
        JsonObject crashEvent = null;
        // Every batch in the session's analytics folder is scanned, and the last CrashEvent found
        // is kept.
        for (File batch : filesBelow(TestSdk.sessionFile(session, "/analytics/"))) {
            for (JsonElement event : new JsonParser().parse(FileUtils.readFile(batch.getPath())).getAsJsonArray()) {
                if ("CrashEvent".equals(event.getAsJsonObject().get("name").getAsString())) {
                    crashEvent = event.getAsJsonObject();
                }
            }
        }
        assertEquals("error", crashEvent.get("type").getAsString());
        String stackTrace = crashEvent.getAsJsonObject("props").get("stackTrace").getAsString();
        assertTrue(stackTrace.startsWith("java.lang.IllegalStateException: checkout crashed"));
        // The exception is created in this test method, so its trace includes this class.
        assertTrue(stackTrace.contains("LifecycleJobsTest"));
        // the recording is finished: its segment and its frame list are written
        assertTrue(TestSdk.sessionFile(session, "/session/0/session.txt").exists());
        assertTrue(TestSdk.sessionFile(session, "/video_images/0/config.txt").exists());
    }

    @Test
    public void stoppedMonitoringStaysStoppedUntilResumed() throws Exception {
        TestSdk.addAvcEncoder();
        TestSdk.startHost();
        RecordingServer server = TestSdk.server();
        String stopped = SessionManager.getCurrentSessionId();
        TestSdk.pass(600);

        // The latch is released in finally, so the held background work can go on whether or not
        // the checks pass.
        CountDownLatch encoding = TestSdk.holdBackgroundTasks();
        try {
            ViewTracker.stopMonitoring(true);
            TestSdk.settle();

            // the recording is finished: its segment saved, its frame list written, its encoding queued
            assertFalse(SessionManager.hasSession());
            assertTrue(TestSdk.sessionFile(stopped, "/session/0/session.txt").exists());
            assertTrue(TestSdk.sessionFile(stopped, "/video_images/0/config.txt").exists());
        } finally {
            encoding.countDown();
        }
        TestSdk.pass(300);
        // Taken after the 300 ms pass; every file of the stopped session must be older than this.
        long stoppedAt = System.currentTimeMillis();
        // A new activity opened while monitoring is stopped must not add a server check.
        int checks = server.checks.size();
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.pass(800);
        assertFalse(SessionManager.hasSession());
        assertEquals(checks, server.checks.size());
        // no frame is captured, and nothing else is written, while stopped
        for (File file : filesBelow(TestSdk.sessionFile(stopped, "").getParentFile())) {
            assertTrue(file.getPath(), file.lastModified() < stoppedAt);
        }

        ViewTracker.resumeMonitoring();
        TestSdk.pass(300);

        assertTrue(SessionManager.hasSession());
        // Resuming starts a new session with a new id and exactly one more check.
        assertNotEquals(stopped, SessionManager.getCurrentSessionId());
        assertEquals(checks + 1, server.checks.size());
        assertTrue(SessionManager.hasRecordingInfo("0"));
        next.pause().stop();
    }

    @Test
    public void activityOpenedFromAnotherIsStillPolledAfterTheFirstStops() throws Exception {
        ActivityController<Activity> first = TestSdk.startHost();

        // The first activity is paused and the second opened before the first stops, as when one
        // activity starts another.
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.settle();
        first.stop();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        TestSdk.pass(700); // the activity poll runs every 500 ms

        JsonArray orientations = TestSdk.saveSegment().getAsJsonArray("orientation_events");
        // The latest orientation entry holds 1, so the second activity is still polled after the
        // first has stopped.
        assertEquals(1, orientations.get(orientations.size() - 1).getAsJsonObject().get("orientation").getAsInt());
        second.pause().stop();
    }

    @Test
    public void stopsWhoseStartWasNotCountedLeaveTheNextBackgroundingWorking() throws Exception {
        // the activity stops while monitoring is stopped, and another one is monitored on resume
        ActivityController<Activity> first = TestSdk.startHost();
        ViewTracker.stopMonitoring(true);
        first.pause().stop();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        ViewTracker.resumeMonitoring();
        TestSdk.pass(300);
        assertTrue(SessionManager.hasSession());
        second.pause().stop();
        // 500 ms is longer than the archive delay, so the session must be gone.
        TestSdk.pass(500);
        assertFalse(SessionManager.hasSession());

        // an activity starts and stops while tracking is disabled
        ViewTracker.setDisabled(true);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        ViewTracker.setDisabled(false);
        ActivityController<Activity> third = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.pass(300);
        assertTrue(SessionManager.hasSession());
        third.pause().stop();
        TestSdk.pass(500);
        assertFalse(SessionManager.hasSession());
    }

    @Test
    public void lastActivityStopArchivesAfterItsDelayUnlessAnotherStartsFirst() throws Exception {
        ActivityController<Activity> first = TestSdk.startHost();
        String session = SessionManager.getCurrentSessionId();

        first.pause().stop();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity started before the delay ran out, so the same session continues.
        TestSdk.pass(500);
        assertEquals(session, SessionManager.getCurrentSessionId());

        second.pause().stop();
        TestSdk.pass(500);
        assertFalse(SessionManager.hasSession());
        // The archived session is kept as pending rather than dropped.
        assertTrue(SessionManager.hasPendingSessions());
    }
}
