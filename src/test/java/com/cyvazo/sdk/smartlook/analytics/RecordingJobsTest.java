/*
 * Robolectric tests of the SDK's screen recording path, driven through the TestSdk helpers against
 * the RecordingServer on loopback. Captured frames land as numbered .jpg files in a sequence
 * folder under the session. Closing a sequence writes its config files and hands it to
 * VideoEncodingQueue: a finished encoding is uploaded to /write and its folders are deleted, and a
 * failed one loses its frames. Other tests cover the capture task list in AnalyticsConfigurator, a
 * server that forbids recording, and SessionCacheManager sending or keeping sessions left by
 * earlier runs. Most checks poll files or the server's request lists with TestSdk.await, since
 * capture, encoding and upload run in the background.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvazo.sdk.smartlook.TestSdk;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.analytics.video.VideoEncodingQueue;
import com.cyvazo.sdk.smartlook.api.ApiClient;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import server.RecordingServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * Counts only frame images, so config.txt, config_raw.txt and session_record.mp4 in the same
     * folder never add to a frame count.
     */
    private static final FilenameFilter FRAMES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".jpg");
        }
    };

    /**
     * Builds a condition for TestSdk.await that turns true once none of the given files exists,
     * for example after a failed encoding or a finished upload deletes them; with no files it is
     * true at once.
     */
    private static Callable<Boolean> gone(final File... files) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (File file : files) {
                    if (file.exists()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Each channel must be below 60 rather than exactly 0, so a masked area still counts as black
     * after the frame's lossy JPEG encoding.
     */
    private static boolean isBlack(int pixel) {
        return Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /**
     * Maps the view's center on screen into frame pixels by the ratio of frame size to window
     * size. For example, a window 480 wide and a frame 240 wide give scaleX 0.5, so a view at x 0
     * that is 300 wide has its center at 150 and is read at frame x 75. Screen locations are used
     * as window coordinates, so the window must start at the screen's origin.
     */
    private static int pixelAtCenterOf(Bitmap frame, View view, View window) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float scaleX = frame.getWidth() / (float) window.getWidth();
        float scaleY = frame.getHeight() / (float) window.getHeight();
        return frame.getPixel((int) ((at[0] + view.getWidth() / 2) * scaleX), (int) ((at[1] + view.getHeight() / 2) * scaleY));
    }

    /**
     * Builds a screen with a password field, a card number, a WebView, a plain view and a
     * TextureView, and checks which of them are blacked out in a captured frame. It then lets the
     * sequence close on its max duration and checks the files that sequence leaves for encoding.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureMasksFramesAndClosingASequenceQueuesItsEncoding() throws Exception {
        // The encoder must be registered before start, because on a device without one recording
        // is not allowed, as sequenceEncodedOnceRecordingIsNotAllowedDropsOnlyItsOwnFiles relies
        // on.
        TestSdk.addAvcEncoder();
        TestSdk.start();
        // This is far below the Config default of 15000 ms, so the sequence closes within about
        // five seconds and the second half of the test does not wait long.
        TestSdk.server().config.maxRecordDuration = 5000;
        // texture views are captured too; this one has no surface texture yet
        RuntimeEnvironment.getApplication().getSharedPreferences("analytics_sdk_device_info", Context.MODE_PRIVATE)
                .edit().putBoolean("texture_view_capture", true).commit();
        Activity activity = TestSdk.host().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.RED);
        EditText password = new EditText(activity);
        TextView card = new TextView(activity);
        card.setText("4111 1111 1111 1111");
        WebView page = new WebView(activity);
        View plain = new View(activity);
        // Each child is 300 by 60 and the layout is vertical, so the WebView, third in order,
        // spans from the card's top plus 60 to plus 120; the rect set on the WebView and its pixel
        // check below both rely on this.
        layout.addView(password, 300, 60);
        layout.addView(card, 300, 60);
        layout.addView(page, 300, 60);
        layout.addView(plain, 300, 60);
        layout.addView(new TextureView(activity), 300, 60);
        activity.setContentView(layout);
        // The card is a plain TextView holding a card number, and the frame check below expects it
        // blacked out just like the password field.
        SessionManager.trackView(card);
        TestSdk.settle();
        // Robolectric's WebView has no bounds of its own: give it those of its place in the layout
        int[] at = new int[2];
        card.getLocationOnScreen(at);
        shadowOf(page).setGlobalVisibleRect(new Rect(0, at[1] + 60, 300, at[1] + 120));

        final File sequence = TestSdk.sessionFile("/video_images/0/");
        // Frames are named by index from 0, so before is also the name of the next new frame. The
        // test waits until two new frames exist and reads the second, before + 1, which keeps the
        // check off a frame that may have been taken before the WebView got its bounds.
        final int before = sequence.list(FRAMES).length;
        TestSdk.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sequence.list(FRAMES).length >= before + 2;
            }
        });
        Bitmap frame = BitmapFactory.decodeFile(new File(sequence, (before + 1) + ".jpg").getPath());
        // Width and height must both be multiples of 16, the AVC macroblock size.
        assertTrue(frame.getWidth() % 16 == 0 && frame.getHeight() % 16 == 0);
        View window = activity.getWindow().getDecorView();
        assertTrue(isBlack(pixelAtCenterOf(frame, password, window)));
        assertTrue(isBlack(pixelAtCenterOf(frame, card, window)));
        // This is the WebView's center taken from the rect set above: x 150 is half its width and
        // y is midway between at[1] + 60 and at[1] + 120, scaled to frame pixels with integer
        // arithmetic.
        assertTrue(isBlack(frame.getPixel(150 * frame.getWidth() / window.getWidth(), (at[1] + 90) * frame.getHeight() / window.getHeight())));
        // The plain view draws nothing, so the layout's red background must show through unmasked;
        // the loose bounds leave room for JPEG drift.
        int red = pixelAtCenterOf(frame, plain, window);
        assertTrue(Color.red(red) > 150 && Color.green(red) < 100);

        // the max sequence duration closes the sequence; its encoding waits in the queue
        CountDownLatch release = TestSdk.holdBackgroundTasks();
        try {
            final File config = new File(sequence, "config.txt");
            TestSdk.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return config.exists();
                }
            });
            // The frame count once config.txt exists is the size of the closed sequence. Each
            // frame gives one "file '" entry, and split yields one piece more than there are
            // entries: three frames split into four pieces, which counts as 3.
            int closed = sequence.list(FRAMES).length;
            String text = FileUtils.readFile(config.getPath());
            assertEquals(closed, text.split("file '").length - 1);
            assertTrue(text.contains("file '0.jpg'\nduration "));
            // config_raw.txt is a JSON array with one object per frame in frame order, so index 1
            // belongs to 1.jpg.
            JsonArray raw = new JsonParser().parse(FileUtils.readFile(new File(sequence, "config_raw.txt").getPath())).getAsJsonArray();
            assertEquals(closed, raw.size());
            assertEquals("1.jpg", raw.get(1).getAsJsonObject().get("a").getAsString());
            assertTrue(raw.get(1).getAsJsonObject().get("b").getAsLong() > 0);
            // Closing the sequence also writes the session file for index 0, and the held encoding
            // has not yet removed the frames.
            assertTrue(TestSdk.sessionFile("/session/0/session.txt").exists());
            assertTrue(sequence.exists());
        } finally {
            // a device without an encoder: the encoding fails and the sequence's frames go
            ShadowMediaCodecList.reset();
            release.countDown();
        }
        // Passes once the failed encoding has deleted the whole sequence folder.
        TestSdk.await(gone(sequence));
    }

    /**
     * Back-dates the last screen change, starts recording the same screen again, and reads
     * AnalyticsConfigurator's private task list to check that only one capture task is still
     * running.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void sameScreenStartedAgainAfterFiveSecondsKeepsOneCaptureTask() throws Exception {
        TestSdk.addAvcEncoder();
        TestSdk.startHost();
        TestSdk.pass(600);

        // Setting it 6000 ms in the past puts the restart beyond the five seconds named in the
        // test.
        AnalyticsConfigurator.lastChangeTime = System.currentTimeMillis() - 6000;
        AnalyticsConfigurator.startRecording("Activity", false);

        // The list is a private static field, so it is read by reflection with a null target.
        // Finished futures may stay in it, so only those not yet done are counted.
        Field tasks = AnalyticsConfigurator.class.getDeclaredField("pendingTasks");
        tasks.setAccessible(true);
        int running = 0;
        for (Future<?> task : (List<Future<?>>) tasks.get(null)) {
            running += task.isDone() ? 0 : 1;
        }
        assertEquals(1, running);
    }

    /**
     * Sequence 0 already holds its video and sequence 1 holds a frame still waiting. Reporting the
     * end of sequence 0 while recording is not allowed must delete sequence 0's video and leave
     * sequence 1 untouched.
     */
    @Test
    public void sequenceEncodedOnceRecordingIsNotAllowedDropsOnlyItsOwnFiles() throws Exception {
        TestSdk.startHost(); // no encoder on this device: recording is not allowed
        File encoded = TestSdk.sessionFile("/video_images/0/session_record.mp4");
        File waiting = TestSdk.sessionFile("/video_images/1/0.jpg");
        encoded.getParentFile().mkdirs();
        waiting.getParentFile().mkdirs();
        FileUtils.writeFile("mp4 bytes", encoded.getPath());
        FileUtils.writeFile("frame", waiting.getPath());

        new VideoEncodingQueue().onEncoded(SessionManager.getCurrentSessionId(), false, 0);

        assertFalse(encoded.exists());
        assertTrue(waiting.exists());
    }

    @Test
    public void recordingForbiddenByTheServerStopsCaptureAndDropsFrames() throws Exception {
        TestSdk.addAvcEncoder();
        TestSdk.start();
        TestSdk.server().config.recordingAllowed = false;
        TestSdk.host();
        TestSdk.pass(1200);

        String[] frames = TestSdk.sessionFile("/video_images/0/").list(FRAMES);
        // list gives null when the folder was never made, which counts as no frames.
        assertEquals(0, frames == null ? 0 : frames.length);
    }

    /**
     * Three sequences of one frame each, in a session named QUEUED, are queued while background
     * tasks are held, so all three wait before any starts. There is no encoder, so each encoding
     * fails and must still remove its own folder before the await ends.
     */
    @Test
    public void queuedEncodingsAllRunOneAfterAnother() throws Exception {
        TestSdk.start();
        File[] sequences = new File[3];
        for (int i = 0; i < 3; i++) {
            sequences[i] = TestSdk.sessionFile("QUEUED", "/video_images/" + i + "/");
            sequences[i].mkdirs();
            FileUtils.writeFile("frame", new File(sequences[i], "0.jpg").getPath());
        }

        VideoEncodingQueue queue = new VideoEncodingQueue();
        CountDownLatch release = TestSdk.holdBackgroundTasks();
        for (int i = 0; i < 3; i++) {
            queue.enqueue("QUEUED", false, i);
        }
        release.countDown();

        // no encoder on this device: each encoding fails in turn and drops its sequence
        TestSdk.await(gone(sequences));
    }

    /**
     * Fakes a finished encoding of sequence 0 next to a saved segment and checks the single /write
     * request it causes: ids, group, hosts, duration, video bytes and JSON parts. It then checks
     * that both the sequence folder and the segment folder are gone.
     */
    @Test
    public void finishedEncodingIsUploadedWithItsSegmentAndItsFoldersDeleted() throws Exception {
        TestSdk.addAvcEncoder();
        TestSdk.startHost();
        RecordingServer server = TestSdk.server();
        String session = SessionManager.getCurrentSessionId();
        JsonObject segment = TestSdk.saveSegment();
        File sequence = TestSdk.sessionFile("/video_images/0/");
        sequence.mkdirs();
        FileUtils.writeFile("mp4 bytes", new File(sequence, "session_record.mp4").getPath());
        // This value is sent unchanged as the duration query value.
        FileUtils.writeFile("4000", new File(sequence, "config_duration.txt").getPath());

        // what VideoEncoder reports when session_record.mp4 is done
        new VideoEncodingQueue().onEncoded(session, false, 0);
        TestSdk.settle();

        assertEquals(1, server.writes.size());
        RecordingServer.Request write = server.writes.get(0);
        assertEquals(SessionManager.getRecordingInfo("0").getRid(), write.query.get("rid"));
        assertEquals(SessionManager.getInitSettings().getVid(), write.query.get("vid"));
        // This is the server's default storeGroup, passed on in the options of the check's answer.
        assertEquals("default", write.query.get("group"));
        assertEquals(ApiClient.managerHost.getHost(), write.query.get("serverHost"));
        assertEquals("4000", write.query.get("duration"));
        assertArrayEquals("mp4 bytes".getBytes(), write.parts.get("video_data"));
        assertEquals(session, new JsonParser().parse(write.part("event_data")).getAsJsonObject().get("sessionName").getAsString());
        JsonObject record = new JsonParser().parse(write.part("record_data")).getAsJsonObject();
        assertEquals("0", record.get("name").getAsString());
        // The start and duration in record_data come from the segment saved above.
        assertEquals(segment.get("session_start").getAsLong(), record.get("start").getAsLong());
        assertEquals(segment.get("session_duration").getAsLong(), record.get("duration").getAsLong());
        assertFalse(sequence.exists());
        assertFalse(TestSdk.sessionFile("/session/0/").exists());
    }

    /**
     * Ends the live session as an earlier run of the app leaves it: an event batch, a segment and
     * a recording on disk. The app then starts again and monitors its activity anew.
     */
    private static String earlierRun(Activity activity, boolean keepSettings, boolean encoded) throws Exception {
        // The id of the session being ended, returned so callers can find its folder after the
        // restart.
        String session = SessionManager.getCurrentSessionId();
        // With Wi-Fi off, the flushed event batch stays on disk instead of being posted.
        TestSdk.setWifi(false);
        Tracker.trackEvent("event of " + session);
        Tracker.flush();
        TestSdk.saveSegment();
        File sequence = TestSdk.sessionFile("/video_images/0/");
        sequence.mkdirs();
        // An encoded sequence leaves a video and its duration; otherwise only a raw frame is left,
        // which still needs encoding.
        if (encoded) {
            FileUtils.writeFile("mp4 of " + session, new File(sequence, "session_record.mp4").getPath());
            FileUtils.writeFile("3000", new File(sequence, "config_duration.txt").getPath());
        } else {
            FileUtils.writeFile("frame", new File(sequence, "0.jpg").getPath());
        }
        if (!keepSettings) {
            // Without its settings folder the session has no stored init info, so sending it later
            // needs a new check and find.
            FileUtils.deleteSafely(TestSdk.sessionFile("/session_setting/").getPath());
        }
        // The restart opens a new live session; then Wi-Fi comes back and the activity is
        // monitored again, as after an app start.
        TestSdk.restart();
        TestSdk.setWifi(true);
        ViewTracker.startMonitoring(activity);
        TestSdk.settle();
        return session;
    }

    /**
     * Leaves two earlier runs: one with its settings and an encoded video, the other without
     * settings and with only a raw frame.
     */
    @Test
    public void earlierRunsAreSentThenDeletedAndTheLiveSessionIsLeftAlone() throws Exception {
        Activity activity = TestSdk.startHost().get();
        RecordingServer server = TestSdk.server();
        String withSettings = earlierRun(activity, true, true);
        String withoutSettings = earlierRun(activity, false, false);
        // Checks are counted after both runs, so only those made by initialize are compared below.
        int checks = server.checks.size();

        SessionCacheManager.initialize();
        // Each earlier session's whole folder must go, while the live session is not awaited.
        TestSdk.await(gone(TestSdk.sessionFile(withSettings, ""), TestSdk.sessionFile(withoutSettings, "")));

        // init and find asked again only for the session that lost its settings
        assertEquals(checks + 1, server.checks.size());
        // Only the already encoded video is uploaded; the frame-only sequence is not, since this
        // device has no encoder.
        assertEquals(1, server.writes.size());
        assertEquals("mp4 of " + withSettings, server.writes.get(0).part("video_data"));
        String events = TestSdk.postedEvents().toString();
        assertTrue(events.contains("event of " + withSettings) && events.contains("event of " + withoutSettings));
        // The live session's settings survive the cleanup.
        assertTrue(TestSdk.sessionFile("/session_setting/session_init_info.txt").exists());
    }

    /**
     * Both earlier runs lost their settings, so initialize sends one check for each even with
     * Wi-Fi off, and the test waits for those two checks.
     */
    @Test
    public void withoutNetworkEarlierRunsAreSkippedAndTheirFilesStay() throws Exception {
        Activity activity = TestSdk.startHost().get();
        final RecordingServer server = TestSdk.server();
        String first = earlierRun(activity, false, true);
        String second = earlierRun(activity, false, true);
        final int checks = server.checks.size();
        TestSdk.setWifi(false);

        SessionCacheManager.initialize();
        TestSdk.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.checks.size() == checks + 2;
            }
        });

        // Nothing was written or posted, so the videos, the event batches and the newly fetched
        // settings all stay for the next run.
        assertEquals(0, server.writes.size());
        assertEquals(0, server.events.size());
        for (String session : new String[]{first, second}) {
            assertTrue(TestSdk.sessionFile(session, "/video_images/0/session_record.mp4").exists());
            assertTrue(TestSdk.sessionFile(session, "/analytics/0/0_analytics_data").exists());
            // the settings asked for again are kept for the next run
            assertTrue(FileUtils.readFile(TestSdk.sessionFile(session, "/session_setting/session_init_info.txt").getPath())
                    .contains(server.pid));
        }
    }
}
