/*
 * Records the current screen as numbered JPEG frames and hands each finished sequence to video
 * encoding and upload. startRecording either continues the running sequence or closes it.
 * scheduleCapture runs a fixed-rate task that screenshots the activity, blacks out tracked views,
 * scales the image and appends a FrameEntry. finishRecording writes the frame list as config files
 * and queues encoding. All state is static and shared between the caller's thread and the executor
 * threads: frames, frameIndex, lastChangeTime and the recording flag.
 */
package com.cyvazo.sdk.smartlook.analytics.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.events2.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.video.VideoEncodingQueue;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.api.RecordingUploader;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AnalyticsConfigurator {
    /**
     * Computed lazily on the first startRecording and reused as the size bound for every scaled
     * frame.
     */
    private static VideoSize maxVideoSize = null;
    /**
     * Replaced by a fresh two-thread pool in scheduleCapture after stopRecording shuts it down,
     * because a shut-down executor rejects new tasks.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
    private static String currentScreenName = null;
    /**
     * Start time in milliseconds of the current sequence, where 0 means no sequence has started
     * yet; frame durations and the sequence length limit are measured from it.
     */
    public static long lastChangeTime = 0;
    /**
     * Index of the next frame, which also names its file, so a sequence holds 0.jpg, 1.jpg and so
     * on.
     */
    private static int frameIndex = 0;
    /**
     * True while capture should run; scheduleCapture only schedules a task when it is false, and
     * the task checks it on each tick.
     */
    private static AtomicBoolean recording = new AtomicBoolean(false);
    private static VideoEncodingQueue encodingQueue = new VideoEncodingQueue();
    /**
     * Frames of the open sequence in capture order; writeConfigFiles takes them and replaces the
     * list.
     */
    private static ArrayList<FrameEntry> frames = new ArrayList<>();
    private static ArrayList<Future> pendingTasks = new ArrayList<>();
    /**
     * Size of the first scaled frame; once videoHeight is non-zero, fitBitmap no longer changes
     * them.
     */
    public static int videoWidth, videoHeight;

    /**
     * Called on a screen change; with forceRecreationOfSession set, the capture task also calls it
     * to cut a sequence that has grown too long.
     */
    public static void startRecording(String screenName, boolean forceRecreationOfSession) {

        if (maxVideoSize == null) {
            maxVideoSize = VideoSize.computeMaxVideoSize();
        }

        Logger.debug(" : startNewRecording : currentRecordedScreen : " + currentScreenName);
        Logger.debug(" : startNewRecording : screenName : " + screenName);

        // Example: with lastChangeTime 10000 and now 13000 the gap is 3000 < 5000, so the call
        // joins the current sequence; at 16000 it does not.
        boolean batchStartSinceLastChange = lastChangeTime != 0 && System.currentTimeMillis() - lastChangeTime < 5000;
        // On the very first call the timer starts now, but batchStartSinceLastChange is already
        // false, so the else branch runs.
        if (lastChangeTime == 0)
            lastChangeTime = System.currentTimeMillis();

        new StringBuilder(" : startNewRecording : batchStartSinceLastChange : ").append(lastChangeTime);
        if (batchStartSinceLastChange) {
            currentScreenName = screenName;
            // Only the flag and name are updated here; this branch schedules no capture task.
            recording.set(true);

        } else {

            // The running capture task is stopped, so that scheduleCapture starts the only one.
            stopRecording();
            frameIndex = 0;

            // Restarted so the new sequence's first frame duration and its length limit count from
            // this call.
            lastChangeTime = System.currentTimeMillis();
            if ((currentScreenName != null && !currentScreenName.equals(screenName)) || forceRecreationOfSession) {
                // Closes the previous screen's sequence before currentScreenName is overwritten;
                // sendEvent false makes finishRecording queue the encoding itself.
                finishRecording(false, SessionManager.getCurrentSessionId(), false);
            }

            // A null currentScreenName on the first recording skips this reset; scheduleCapture
            // clears the frames anyway.
            if (currentScreenName != null && (!currentScreenName.equals(screenName) || forceRecreationOfSession)) {
                frameIndex = 0;
                frames = new ArrayList<>();
            }

            currentScreenName = screenName;
            scheduleCapture();
        }
    }

    /**
     * Starts one capture task unless the flag says one is running or the session forbids
     * recording. The first run is immediate and the period is 1000 / fps milliseconds, e.g. 100 ms
     * at 10 fps.
     */
    private static void scheduleCapture() {

        if (!recording.get() && SessionManager.isRecordingAllowed()) {

            recording.set(true);

            if (executor.isShutdown())
                executor = new ScheduledThreadPoolExecutor(2);

            frameIndex = 0;
            frames = new ArrayList<>();

            Runnable task = new Runnable() {
                public void run() {
                    // Ticks that start after stopRecording clears the flag do nothing.
                    if (recording.get()) {

                        try {
                            // The directory comes from the session's record counter and the file
                            // from frameIndex, e.g. counter 3 and index 7 give
                            // video_images/3/7.jpg under the session directory.
                            String path = FileUtils.getSessionDir("/video_images/" + SessionManager.getRecordCounter() + "/", SessionManager.getCurrentSessionId()) + frameIndex + ".jpg";
                            Logger.debug(" : recording : captureVideoSequenceIfPossible path : " + path);
                            View view = SessionManager.getCurrentView();
                            view.setDrawingCacheEnabled(true);
                            // Bounds are collected before the screenshot and painted black on it,
                            // so tracked views and, when web view recording is off, web views are
                            // covered in the saved frame.
                            ArrayList<ViewFrame> rects = collectRects(view);
                            Bitmap bitmap = WindowScreenshot.captureActivity(SessionManager.getCurrentActivity());
                            bitmap = maskRects(bitmap, rects);
                            bitmap = fitBitmap(bitmap, maxVideoSize.getWidth(), maxVideoSize.getHeight());
                            view.setDrawingCacheEnabled(false);

                            File file = new File(path);
                            FileOutputStream fOut = new FileOutputStream(file);
                            try {
                                // JPEG quality 30 of 100 keeps each frame file small.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }

                            // The video start is taken once per sequence, after its first frame
                            // is written.
                            if (frameIndex == 0) {
                                SessionManager.startVideo();
                            }

                            long now = System.currentTimeMillis();
                            String name = frameIndex + ".jpg";
                            // The first duration counts from lastChangeTime and later ones from
                            // the previous frame; frames at 1000, 1100 and 1250 ms after a change
                            // at 950 get 50, 100 and 150.
                            if (frames.size() == 0)
                                frames.add(new FrameEntry(name, now - lastChangeTime, now));
                            else {
                                FrameEntry last = frames.get(frames.size() - 1);
                                frames.add(new FrameEntry(name, now - last.timestamp, now));
                            }

                            reportSessionUrl();
                            frameIndex++;

                            // A configured maximum below 5 is treated as unset and replaced by
                            // 15000 ms.
                            long recordingDuration = DeviceInfo.getMaxSequenceDuration();
                            if (recordingDuration < 5) {
                                recordingDuration = 15000;
                            }
                            // Over the limit, the sequence is closed and a new one started; that
                            // call shuts down this task's executor and creates a new one.
                            if (System.currentTimeMillis() - lastChangeTime > recordingDuration) {
                                startRecording(currentScreenName, true);
                            }
                        } catch (Exception anything) {
                            new StringBuilder(" : error is ; ").append(anything.getMessage());
                            new StringBuilder(" : error is ; ").append(anything.toString());
                            new StringBuilder(" : error is ; ").append(anything.getLocalizedMessage());
                        }
                    }
                }
            };

            pendingTasks.add(executor.scheduleAtFixedRate(task, 0, 1000 / DeviceInfo.getFps(), TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Finds the crash-reporting class and its static setString by reflection, so that library is
     * optional. A missing class or a failing call is caught and nothing is set. It runs after each
     * frame while the integration is on and a session URL exists.
     */
    private static void reportSessionUrl() {
        if (DeviceInfo.isCrashlyticsIntegrationEnabled() && DeviceInfo.getSessionUrl() != null) {
            try {
                Class crashlytics = Class.forName("com.crashlytics.android.Crashlytics");
                Method method = crashlytics.getMethod("setString", String.class, String.class);
                method.invoke(null, "Smartlook session URL: ", DeviceInfo.getSessionUrl());
            } catch (Exception injectionSL) {
                new StringBuilder(" : injectionSL is ; ").append(injectionSL.getMessage());
            }
        }
    }

    /**
     * Bounds are relative to the root view, which is cast to ViewGroup; a root that is not a
     * ViewGroup throws, and the capture task's catch skips that frame.
     */
    private static ArrayList<ViewFrame> collectRects(View view) {
        ArrayList<ViewFrame> frames = new ArrayList<>();
        for (WeakReference<View> reference : SessionManager.getTrackedViews()) {
            // Weak references let tracked views be garbage collected; cleared entries are skipped.
            View child = reference.get();
            if (child != null) {
                ViewFrame frame = ScreenNames.getBoundsOfChild((ViewGroup) view, child);
                if (frame != null) {
                    frames.add(frame);
                }
            }
        }

        if (!DeviceInfo.isWebViewRecordingEnabled()) {
            ScreenNames.collectWebViewBounds((ViewGroup) view, frames);
        }

        return frames;
    }

    /**
     * Draws on the passed bitmap itself and returns that same bitmap.
     */
    private static Bitmap maskRects(Bitmap bitmap, ArrayList<ViewFrame> rects) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        for (ViewFrame r : rects) {
            canvas.drawRect(r.getX(), r.getY(), r.getW(), r.getH(), paint);
        }

        return bitmap;
    }

    /**
     * Rotates by the reported angle when it is 90 or 270, then fits the frame inside maxWidth by
     * maxHeight, keeping its aspect ratio.
     */
    private static Bitmap fitBitmap(Bitmap source, int maxWidth, int maxHeight) {
        int rotationAngle = SessionManager.getRotationDegrees();
        if (rotationAngle == 90 || rotationAngle == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        int newWidth;
        int newHeight;

        float bitmapAspectRation = source.getWidth() / (float) source.getHeight();
        float deviceAspectRation = maxWidth / (float) maxHeight;
        // Example: a 1080x2160 frame (ratio 0.5) into a 720x1280 bound (0.5625) takes this branch,
        // giving height 1280 and width 640.
        if (deviceAspectRation > bitmapAspectRation) {
            newHeight = maxHeight;
            newWidth = (int) (newHeight * bitmapAspectRation);
        } else {
            newWidth = maxWidth;
            newHeight = (int) (newWidth / bitmapAspectRation);
        }

        //make sure that we have even numbers as image dimensions
        if (newWidth % 2 == 1)
            newWidth++;
        if (newHeight % 2 == 1)
            newHeight++;

        // Example: 655 becomes 656 above and stays 656, a multiple of 16; 650 becomes 640.
        newWidth = newWidth - (newWidth % 16);
        newHeight = newHeight - (newHeight % 16);

        // Only the first frame's size is stored, so later frames of another shape do not change
        // the recorded video size.
        if (videoHeight == 0) {
            videoHeight = newHeight;
            videoWidth = newWidth;
            DeviceInfo.setVideoHeight(newHeight);
            DeviceInfo.setVideoWidth(newWidth);
        }

        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Shuts the executor down, cancels every scheduled capture with interruption and clears the
     * flag so scheduleCapture can start again. When the executor is already shut down, it only
     * resets the flag and frameIndex.
     */
    public static void stopRecording() {
        if (!executor.isShutdown()) {
            executor.shutdownNow();
            for (Future future : pendingTasks) {
                future.cancel(true);
            }
            pendingTasks = new ArrayList<>();
        }

        recording.set(false);
        frameIndex = 0;
    }

    /**
     * Removes the session's whole video_images directory, so every sequence goes.
     */
    public static void deleteScreenImages(String sessionId) {
        FileUtils.deleteSafely(FileUtils.getSessionDir("/video_images/", sessionId));
    }

    public static void deleteSequenceImages(String sessionId, int sequenceIndex) {
        FileUtils.deleteSafely(FileUtils.getSessionDir("/video_images/" + sequenceIndex + "/", sessionId));
    }

    /**
     * Queues encoding of an explicit sequence on the same queue finishRecording uses.
     */
    public static void saveSequence(@NonNull String sessionId, boolean sendEvent, int sequenceIndex) {
        encodingQueue.enqueue(sessionId, sendEvent, sequenceIndex);
    }

    /**
     * Capture is stopped first, so no frame is appended to frames while writeConfigFiles copies
     * it. When the session forbids recording, all its images are deleted instead.
     */
    public static void finishRecording(boolean sendEvent, String sessionId, boolean isStopped) {
        stopRecording();
        if (SessionManager.getSession(sessionId).isRecordingAllowed()) {
            if (!isStopped) {
                Tracker.sendCachedEvents(isStopped, sendEvent, sessionId);
            }

            // After this call, getRecordCounter() - 1 is the index of the sequence just closed.
            // writeConfigFiles and the enqueue call rely on that.
            SessionManager.getSession(sessionId).saveSession(isStopped);

            writeConfigFiles(sessionId);
            // With sendEvent true, nothing is queued for encoding here.
            if (!sendEvent) {
                encodingQueue.enqueue(sessionId, false, SessionManager.getSession(sessionId).getRecordCounter() - 1);
            }
        } else {
            deleteScreenImages(sessionId);
        }
    }

    /**
     * When the encoding failed, only this sequence's images and the stale files are removed. When
     * it succeeded, a sequence that is neither ready nor discarded is left untouched.
     */
    public static void finishSequence(@NonNull String sessionId, boolean encoded, int sequenceIndex) {
        if (!encoded) {
            deleteSequenceImages(sessionId, sequenceIndex);
            RecordingUploader.deleteStaleFiles(sessionId);
        } else {
            // A ready sequence is uploaded with its index passed as a string.
            if (SessionManager.getSession(sessionId).isRecordingReadyAt(sequenceIndex)) {
                sendSequenceEvent(sessionId, sequenceIndex);
            } else if (SessionManager.getSession(sessionId).isAnalyticsOnlyAt(sequenceIndex)) {
                deleteSequenceImages(sessionId, sequenceIndex);
                RecordingUploader.deleteStaleFiles(sessionId);
            }
        }
    }

    private static void sendSequenceEvent(@NonNull String sessionId, int sequenceIndex) {
        RecordingUploader.uploadRecordingData(sessionId, false, String.valueOf(sequenceIndex));
    }

    /**
     * Writes two files into the closed sequence's directory. config.txt holds file and duration
     * lines, with duration in seconds: 3.jpg with 150 ms gives file '3.jpg' and duration 0.15.
     * config_raw.txt holds the same list as JSON.
     */
    private static void writeConfigFiles(@NonNull String sessionId) {
        // The list is copied and replaced first, so frames captured later land in the next
        // sequence's list.
        ArrayList<FrameEntry> tempFrames = new ArrayList<>(frames);
        frames = new ArrayList<>();
        String configContent = "";
        for (FrameEntry frame : tempFrames) {
            configContent += "\nfile '" + frame.fileName + "'\n" +
                    "duration " + (frame.duration / (float) 1000) + " \n";
        }


        FileUtils.writeFile(configContent, FileUtils.getSessionDir("/video_images/" + (SessionManager.getSession(sessionId).getRecordCounter() - 1) + "/", sessionId) + "config.txt");

        FileUtils.writeFile(new Gson().toJson(tempFrames), FileUtils.getSessionDir("/video_images/" + (SessionManager.getSession(sessionId).getRecordCounter() - 1) + "/", sessionId) + "config_raw.txt");
    }

    /**
     * One captured frame: its file name, its milliseconds since the previous frame (since the
     * sequence start for the first) and its capture time.
     */
    public static final class FrameEntry {

        public FrameEntry(String fileName, long duration, long timestamp) {
            this.fileName = fileName;
            this.duration = duration;
            this.timestamp = timestamp;
        }

        // JSON keys written to config_raw.txt
        @SerializedName("a")
        public String fileName;
        @SerializedName("b")
        public long duration;
        /**
         * transient keeps the capture time out of config_raw.txt; it only serves to compute the
         * next frame's duration.
         */
        public transient long timestamp;
    }
}
