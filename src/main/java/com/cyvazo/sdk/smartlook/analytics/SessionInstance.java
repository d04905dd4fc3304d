/*
 * Collects the event log of one recording session (screen starts and stops, orientation changes,
 * focus selectors, touches and keyboard input) and writes it to disk as numbered chunks. Capture
 * methods append to in-memory lists. saveSession serializes those lists with Gson into a folder
 * named by recordCounter, then either marks the session closing or resets the lists and start time
 * for the next chunk. Server answers arrive through setInitUserResponse and
 * setInitRecordingResponse, which persist them, gate recording and analytics, and call
 * requestMissingRecordings to ask for the next chunk still lacking a response. recordCounter ties
 * saved chunk folders, response map keys and upload paths together.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.media.MediaCodecList;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.View;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.events2.ActiveActivity;
import com.cyvazo.sdk.smartlook.analytics.events2.ActiveState;
import com.cyvazo.sdk.smartlook.analytics.events2.ActiveType;
import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SessionData;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.overlay.ScreenNames;
import com.cyvazo.sdk.smartlook.analytics.video.VideoSupport;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;
import com.cyvazo.sdk.smartlook.api.RecordingUploader;
import com.cyvazo.sdk.smartlook.api.SessionInitializer;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.ObjectFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInstance {
    /**
     * Screen start and stop entries for the current chunk; saveSession swaps in a fresh list when
     * recording continues.
     */
    private ArrayList<ActiveActivity> activeActivities = new ArrayList<>();
    private ArrayList<SelectorEvent> selectors = new ArrayList<>();
    private ArrayList<KeyboardEvent> keyboardEvents = new ArrayList<>();
    private ArrayList<MultiTouchEvent> multitouches = new ArrayList<>();
    private ArrayList<OrientationEvent> orientationEvents = new ArrayList<>();
    /**
     * Last activity passed to startActivityScreen, held weakly so the session does not keep it
     * alive; null until the first activity starts.
     */
    private WeakReference<Activity> weakActivity = null;
    /**
     * Views registered through addSensitiveView, held weakly, so an entry's get may return null
     * once its view is collected.
     */
    private ArrayList<WeakReference<View>> sensitiveViews = new ArrayList<>();

    /**
     * Epoch millis when the current chunk began; 0 means startSession has not run yet, which is
     * the guard startSession checks.
     */
    private long start = 0L;
    /**
     * Epoch millis of the first startVideo call in the current chunk; 0 means no video yet, and
     * saveSession puts it back to 0.
     */
    private long videoStart = 0L;
    /**
     * Set by each onFocusGained and read by the next onFocusLost to compute how long focus was
     * held.
     */
    private long focusGainedTime = 0L;

    private InitUserResponse initUserResponse;
    /**
     * Server responses per chunk, keyed by the chunk number as a decimal string ("0", "1", ...),
     * matching recordCounter values.
     */
    private HashMap<String, FindResponse> initRecordingResponses = new HashMap<>();

    /**
     * Taken from the most recent recording response, so each setInitRecordingResponse overwrites
     * it.
     */
    private String sid = null;
    private boolean isClosing = false;
    /**
     * Number of chunks saved so far, which is also the number of the chunk now being collected;
     * saveSession uses it in the path and then increments it.
     */
    private int recordCounter = 0;
    private boolean isBackgroundSession = false;

    /**
     * Start time per screen name so the matching stop can compute a duration; starting the same
     * name again overwrites the earlier time.
     */
    private HashMap<String, Long> screenStartTimes = new HashMap<>();

    /**
     * Random 18-character name used as the folder key for every file this session writes.
     */
    private String sessionName = FileUtils.randomAlphanumeric(18);

    public SessionInstance(boolean isBackgroundSession) {
        this.isBackgroundSession = isBackgroundSession;
    }

    // ----------------------------------------------------------------------------------------------------
    // region EVENT CAPTURING
    // ----------------------------------------------------------------------------------------------------

    public final void startSession() {
        long now = System.currentTimeMillis();

        // Only the first call initializes the session and sets start; later calls while start is
        // nonzero do nothing.
        if (start == 0L) {
            SessionInitializer.initialize(false);

            // Reset screen start times
            screenStartTimes = new HashMap<>();

            start = now;
        }
    }

    public final void startActivityScreen(Activity lifeCycleComponent) {
        long now = System.currentTimeMillis();
        // The same name must come back in stopActivityScreen for the duration lookup to match.
        String className = ScreenNames.getActivityName(lifeCycleComponent);

        screenStartTimes.put(className, now);
        ActiveActivity activeActivity = new ActiveActivity(now, className, ActiveType.activity, ActiveState.start, -1L);
        activeActivities.add(activeActivity);

        Tracker.trackTypedEvent("Screen", activeActivity.id, className, ActiveType.activity);

        // Remembers the activity for getActivity and getDecorView, and samples its orientation
        // with the same timestamp as the start event.
        weakActivity = new WeakReference<>(lifeCycleComponent);
        recordOrientation(lifeCycleComponent, now);
    }

    public final void stopActivityScreen(Activity lifeCycleComponent) {
        long now = System.currentTimeMillis();
        String className = ScreenNames.getActivityName(lifeCycleComponent);

        long timeFrameMillis = 0L;
        try {
            // get returns null for a screen that was never started; unboxing that null into a long
            // throws NullPointerException, which is caught so timeFrameMillis stays 0.
            timeFrameMillis = screenStartTimes.get(className);
        } catch (NullPointerException ex) {
            // Do nothing
        }

        // Stays -1 when no start was found; for example, a start at 1000 and a stop at 4500 give
        // 3500 ms.
        long duration = -1L;
        if (timeFrameMillis != 0) {
            duration = now - timeFrameMillis;
        }

        ActiveActivity activeActivity = new ActiveActivity(now, className, ActiveType.activity, ActiveState.stop, duration);
        activeActivities.add(activeActivity);

        Tracker.trackTimedEvent("Screen", activeActivity.id, className, ActiveType.activity, duration);
    }

    /**
     * Fragment counterpart of startActivityScreen: the name is passed in, and weakActivity and
     * orientation are left untouched.
     */
    public final void startFragmentScreen(String className) {
        long now = System.currentTimeMillis();

        screenStartTimes.put(className, now);
        ActiveActivity activeActivity = new ActiveActivity(now, className, ActiveType.fragment, ActiveState.start, -1L);
        activeActivities.add(activeActivity);

        Tracker.trackTypedEvent("Screen", activeActivity.id, className, ActiveType.fragment);
    }

    public final void stopFragmentScreen(String className) {
        long now = System.currentTimeMillis();

        long timeFrameMillis = 0L;
        try {
            // Same null-unboxing case as stopActivityScreen: an unknown fragment name leaves 0 and
            // yields a duration of -1.
            timeFrameMillis = screenStartTimes.get(className);
        } catch (NullPointerException ex) {
            // Do nothing
        }

        long duration = -1L;
        if (timeFrameMillis != 0) {
            duration = now - timeFrameMillis;
        }

        ActiveActivity activeActivity = new ActiveActivity(now, className, ActiveType.fragment, ActiveState.stop, duration);
        activeActivities.add(activeActivity);

        Tracker.trackTimedEvent("Screen", activeActivity.id, className, ActiveType.fragment, duration);
    }

    public final void recordOrientation(Activity activity, long timestamp) {
        int orientation = 0;

        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:   // 0
                orientation = 0;
                break;
            case Surface.ROTATION_90:   // 1
                orientation = 1;
                break;
            case Surface.ROTATION_180:  // 2
                orientation = 0;
                break;
            case Surface.ROTATION_270:  // 3
                orientation = 3;
                break;
        }

        // Appends only when the code changes, so the samples 0, 0, 1 produce two events.
        if (orientationEvents.size() == 0 ||
                orientationEvents.get(orientationEvents.size() - 1).orientation != orientation) {
            orientationEvents.add(new OrientationEvent(timestamp, orientation));
        }
    }

    public final void addSelector(SelectorEvent selector) {
        selectors.add(selector);
    }

    public final void onFocusGained(SelectorEvent selector) {
        focusGainedTime = System.currentTimeMillis();

        Logger.debug("FocusSelector", "Focus gained: " + ObjectFormatter.format(selector));
        selectors.add(selector);
    }

    public final void onFocusLost(SelectorEvent selector) {
        // Measured from the most recent onFocusGained, whichever field that was; gained at 2000
        // and lost at 2750 gives 750 ms.
        selector.duration = System.currentTimeMillis() - focusGainedTime;

        Logger.debug("FocusSelector", "Focus lost: " + ObjectFormatter.format(selector));
        selectors.add(selector);
        try {
            // Converts the selector to a JSONObject through its Gson JSON; on JSONException only
            // the tracking call is skipped, and the selector stays recorded.
            JSONObject props = new JSONObject(new Gson().toJson(selector));
            Tracker.trackNamedEvent("Selector", "focus", props);
        } catch (JSONException ex) { /* ¯\_(ツ)_/¯ */
        }
    }

    public final void addMultitouch(MultiTouchEvent multitouch) {
        multitouches.add(multitouch);
    }

    public final void addKeyboardEvent(KeyboardEvent keyboardEvent) {
        keyboardEvents.add(keyboardEvent);
    }

    public final void addSensitiveView(View viewWithText) {
        sensitiveViews.add(new WeakReference<>(viewWithText));
    }

    public final ArrayList<WeakReference<View>> getSensitiveViews() {
        // Returns the live list, so callers see later additions.
        return sensitiveViews;
    }

    public final int getRotationDegrees() {
        int rotation = 0;

        // Reads the newest orientation code and maps 0 to 3 onto 0, 90, 180 and 270 degrees; any
        // other code gives 0. At least one orientation event must exist.
        int currentOrientation = orientationEvents.get(orientationEvents.size() - 1).orientation;
        switch (currentOrientation) {
            case 0:
                rotation = 0;
                break;
            case 1:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
        }

        return rotation;
    }

    public final long getStartTime() {
        return start;
    }

    public final String getSessionName() {
        return sessionName;
    }

    /**
     * @return The root view of the current activity's window
     */
    public final View getDecorView() {
        // Needs an activity that was started and is still reachable; follows its window's decor
        // view to that view's root.
        return weakActivity.get().getWindow().peekDecorView().getRootView();
    }

    /**
     * @return Current Activity instance
     */
    public final Activity getActivity() {
        // Null both before any activity has started and after the remembered activity has been
        // collected.
        return weakActivity == null ? null : weakActivity.get();
    }
    // endregion

    // ----------------------------------------------------------------------------------------------------
    // region SESSION HANDLING
    // ----------------------------------------------------------------------------------------------------

    public final void startVideo() {
        // Only the first call per chunk counts, until saveSession resets videoStart to 0.
        if (videoStart == 0) {
            videoStart = System.currentTimeMillis();
        }
    }

    /**
     * With finishRecording the lists are left as they are and the session is only marked closing.
     * Otherwise the next missing chunk response is requested and the lists and times are reset.
     */
    public final void saveSession(boolean finishRecording) {
        // Create session data container for current temporary session
        SessionData sessionData = new SessionData(multitouches, selectors, activeActivities, keyboardEvents,
                System.currentTimeMillis(), start, orientationEvents, sessionName, recordCounter, videoStart);

        // Use the same counter as recordings and get the final path for a session save
        String relPath = "/session/" + recordCounter + "/";
        // Chunk 0 goes under /session/0/ and the next under /session/1/, both inside this
        // session's folder.
        File directory = new File(FileUtils.getSessionDir(relPath, sessionName));

        new StringBuilder(" : saving session to : ").append(directory.getPath());
        String dirPath = FileUtils.getSessionDir(relPath, sessionName);
        FileUtils.writeFile(new Gson().toJson(sessionData), dirPath + "session.txt");
        new StringBuilder(" : serialized data : ").append(new Gson().toJson(sessionData));

        // Incremented after writing, so requestMissingRecordings below already covers the number
        // of the new chunk.
        recordCounter++;

        if (finishRecording) {
            isClosing = true;
        } else {
            // Recording requests need the user response; without it nothing is requested here.
            if (initUserResponse != null) {
                requestMissingRecordings();
            }

            // Reset time data
            start = System.currentTimeMillis();
            // A fresh chunk has no video until startVideo is called again.
            videoStart = 0L;

            // Reset temporary session
            activeActivities = new ArrayList<>();
            selectors = new ArrayList<>();
            keyboardEvents = new ArrayList<>();
            multitouches = new ArrayList<>();

            // Keep only the last orientation state, moved to the new start time
            if (orientationEvents.size() > 0) {
                OrientationEvent lastOrientationEvent = orientationEvents.get(orientationEvents.size() - 1);
                orientationEvents = new ArrayList<>();
                // The previous chunk's JSON was already written above, so changing this reused
                // object's time does not alter the saved file.
                lastOrientationEvent.time = start;
                orientationEvents.add(lastOrientationEvent);
            }
        }
    }

    public final boolean isClosing() {
        return isClosing;
    }

    /**
     * Without a user response the session init runs again; with one, the lowest chunk still
     * lacking a recording response is requested.
     */
    public final void finishSessionRecording(String recordNumber) {
        if (initUserResponse == null) {
            SessionInitializer.initialize(false);
        } else {
            requestMissingRecordings();
        }
    }

    /**
     * Scans 0 through recordCounter inclusive and issues one findSession, then stops; with
     * responses for 0 and 1 and recordCounter 3, it requests "2". Each setInitRecordingResponse
     * calls back here, so chunks are requested one at a time in ascending order.
     */
    private void requestMissingRecordings() {
        // Request the first recording that has no response yet
        for (int i = 0; i <= recordCounter; i++) {
            String recordNumber = String.valueOf(i);

            if (initRecordingResponses.get(recordNumber) == null) {
                SessionInitializer.findSession(false, recordNumber);
                break;
            }
        }
    }

    public final void setInitUserResponse(@NonNull InitUserResponse initUserResponse) {
        this.initUserResponse = initUserResponse;

        // Persisted as session_setting/session_init_info.txt under the session folder.
        FileUtils.writeFile(new Gson().toJson(initUserResponse),
                FileUtils.getSessionDir("/session_setting/", sessionName) + "session_init_info.txt");

        // Both checks read the response just stored, so they must run after the assignment. A
        // refusal stops recording and deletes saved screen images, or clears the tracker cache.
        stopRecordingIfNotAllowed();
        clearAnalyticsIfNotAllowed();
    }

    public final InitUserResponse getInitUserResponse() {
        return initUserResponse;
    }

    public final void setInitRecordingResponse(@NonNull FindResponse initRecordingResponse, String recordNumber) {
        // A later response for the same number replaces the earlier one.
        initRecordingResponses.put(recordNumber, initRecordingResponse);
        sid = initRecordingResponse.getSid();

        FileUtils.writeFile(new Gson().toJson(initRecordingResponse),
                FileUtils.getSessionDir("/session_setting/" + recordNumber + "/", sessionName) + "session_recording_info.txt");

        // Upload an earlier recording once its duration config has been written
        if (Integer.valueOf(recordNumber) < recordCounter) {
            // Only chunks below recordCounter are already saved. For chunk 1 with recordCounter 3
            // this reads video_images/1/config_duration.txt, and when the read yields null no
            // upload starts. A non-numeric recordNumber makes Integer.valueOf throw
            // NumberFormatException.
            String durationConfig = FileUtils.readFile(
                    FileUtils.getSessionDir("/video_images/" + recordNumber + "/", sessionName) + "config_duration.txt");
            if (durationConfig != null) {
                RecordingUploader.uploadRecordingData(sessionName, false, recordNumber);
            }
        }

        // Chains to the next chunk without a response, so each answer triggers the following
        // request.
        requestMissingRecordings();
    }

    // A wrapper for getting record settings for current session
    public final FindResponse getInitRecordingResponse(String recordNumber) {
        // Null when no response has arrived for that number.
        return initRecordingResponses.get(recordNumber);
    }

    public final String getSid() {
        return sid;
    }
    // endregion

    // ----------------------------------------------------------------------------------------------------
    // region RECORDING & ANALYTICS CAPABILITIES
    // ----------------------------------------------------------------------------------------------------

    private void stopRecordingIfNotAllowed() {
        // On refusal, recording stops and this session's captured screen images are deleted.
        if (!isRecordingAllowed()) {
            AnalyticsConfigurator.stopRecording();
            AnalyticsConfigurator.deleteScreenImages(sessionName);
        }
    }

    private void clearAnalyticsIfNotAllowed() {
        if (!isAnalyticsAllowed()) {
            Tracker.clearCache();
        }
    }

    public final boolean isRecordingAllowed() {
        // A missing user response counts as allowed, so recording can proceed before the server
        // answers; the device checks below still apply.
        boolean isRecordingAllowed = initUserResponse == null ? true : initUserResponse.isRecordingAllowed();

        // Recording also needs API 18+, storage and video support
        return isRecordingAllowed && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                FileUtils.isStorageUseLow() && VideoSupport.findEncoder(MediaCodecList.ALL_CODECS) != null;
    }

    public final boolean isAnalyticsAllowed() {
        // Same default as recording: allowed until a user response says otherwise, provided
        // storage use is low.
        return (initUserResponse == null ? true : initUserResponse.isAnalyticsAllowed()) &&
                FileUtils.isStorageUseLow();
    }

    public final boolean hasRecordingForCurrentSession() {
        // True only when both the user response and a response for the chunk now being collected
        // exist.
        return initUserResponse != null &&
                initRecordingResponses.get(String.valueOf(recordCounter)) != null;
    }

    public final boolean hasRecordingAt(int sessionNumber) {
        return initUserResponse != null &&
                initRecordingResponses.get(String.valueOf(sessionNumber)) != null;
    }

    public final boolean hasRecordingFor(String sessionNumber) {
        return initUserResponse != null &&
                initRecordingResponses.get(sessionNumber) != null;
    }

    /**
     * With isAnalyticsOnlyAt, splits a chunk that has a response by whether recording is currently
     * allowed; with no response both return false.
     */
    public final boolean isRecordingReadyAt(int sessionNumber) {
        return hasRecordingAt(sessionNumber) && isRecordingAllowed();
    }

    public final boolean isAnalyticsOnlyAt(int sessionNumber) {
        return hasRecordingAt(sessionNumber) && !isRecordingAllowed();
    }
    // endregion

    public final int getRecordCounter() {
        return recordCounter;
    }

    public final boolean isBackgroundSession() {
        return isBackgroundSession;
    }

    @Override
    public final String toString() {
        return "SessionInstance{" +
                "activeActivities=" + activeActivities +
                ", selectors=" + selectors +
                ", keyboard_events" + keyboardEvents +
                ", multitouches=" + multitouches +
                ", orientation_events=" + orientationEvents +
                ", weakActivity=" + weakActivity +
                ", sensitiveViews=" + sensitiveViews +
                ", sessionName='" + sessionName + '\'' +
                ", start=" + start +
                ", videoStart=" + videoStart +
                ", initUserResponse=" + initUserResponse +
                ", initRecordingResponse=" + initRecordingResponses +
                ", isClosing=" + isClosing +
                ", recordCounter=" + recordCounter +
                ", isBackgroundSession=" + isBackgroundSession +
                '}';
    }
}
