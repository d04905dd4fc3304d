/*
 * Static front for the live session. startSession creates one SessionInstance, and tracking calls,
 * init data and recording queries are forwarded to it. Most track and setter calls do nothing with
 * no live session. The rotation, tracked views, current view, activity, finishScreen, record
 * counter and recording index calls dereference currentSession directly, so they need a live
 * session. archiveSession moves the live session into a map keyed by its name and clears
 * currentSession; the archived instance stays reachable through getSession.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SessionManager {
    /**
     * Null until startSession, and null again after archiveSession.
     */
    private static SessionInstance currentSession;
    /**
     * Archived sessions by name. archiveSession adds entries and nothing here removes them.
     */
    private static HashMap<String, SessionInstance> sessions = new HashMap<>();

    /**
     * Only one live session: calls while one exists are ignored. Tracker.resumeWriting runs before
     * the instance is created and started.
     */
    public static void startSession() {
        if (currentSession == null) {
            Tracker.resumeWriting();
            currentSession = new SessionInstance(false);
            currentSession.startSession();
        }
    }

    public static void trackActivityStart(Activity activity) {
        if (currentSession != null)
            currentSession.startActivityScreen(activity);
    }

    public static void trackActivityStop(Activity a) {
        if (currentSession != null)
            currentSession.stopActivityScreen(a);
    }

    public static void trackScreenStart(String id) {
        if (currentSession != null)
            currentSession.startFragmentScreen(id);
    }

    public static void trackScreenStop(String id) {
        if (currentSession != null)
            currentSession.stopFragmentScreen(id);
    }

    public static void trackOrientation(Activity activity) {
        if (currentSession != null)
            currentSession.recordOrientation(activity, System.currentTimeMillis());
    }

    public static void trackSelector(SelectorEvent event) {
        if (currentSession != null)
            currentSession.addSelector(event);
    }

    public static void trackEvent(MultiTouchEvent event) {
        if (currentSession != null)
            currentSession.addMultitouch(event);
    }

    public static void trackInteraction(KeyboardEvent event) {
        if (currentSession != null)
            currentSession.addKeyboardEvent(event);
    }

    public static void trackView(View view) {
        if (currentSession != null)
            currentSession.addSensitiveView(view);
    }

    /************************ CALLS FOR START/STOP SESSION ***************************/
    public static void saveSession(boolean stopRecord) {
        if (currentSession != null)
            currentSession.saveSession(stopRecord);
    }

    /**
     * With no current session, only the archived sessions count.
     */
    public static boolean hasPendingSessions() {
        // A live session counts only while isClosing reports true.
        return (currentSession != null && currentSession.isClosing()) || sessions.size() > 0;
    }

    public static void archiveSession() {
        // Needs a live session. Archiving a second session under the same name replaces the
        // earlier map entry.
        sessions.put(currentSession.getSessionName(), currentSession);
        currentSession = null;
        for (Map.Entry<String, SessionInstance> m : sessions.entrySet()) {
            new StringBuilder().append(" : Session cleaned : hashmap objects :").append(m.getValue().toString());
        }
    }

    public static SessionInstance getSession(String sessionId) {
        SessionInstance newSession = sessions.get(sessionId);
        // Any id not in the archive falls back to the live session. The result is null only when
        // the id isn't archived and no session is live.
        return newSession == null ? currentSession : newSession;
    }

    public static boolean hasSession() {
        // True when a session is live, or when an archived session is stored under the empty name.
        return getSession("") != null;
    }

    public static int getRotationDegrees() {
        return currentSession.getRotationDegrees();
    }

    /**
     * It is 0 with no session.
     */
    public static long getSessionStartTime() {
        return currentSession == null ? 0 : currentSession.getStartTime();
    }

    public static ArrayList<WeakReference<View>> getTrackedViews() {
        return currentSession.getSensitiveViews();
    }

    public static String getCurrentSessionId() {
        // An empty string with no live session; SessionCacheManager.initialize compares folder
        // names against this value.
        return currentSession == null ? "" : currentSession.getSessionName();
    }

    public static View getCurrentView() {
        return currentSession.getDecorView();
    }

    public static Activity getCurrentActivity() {
        return currentSession.getActivity();
    }

    public static void finishScreen(String id) {
        currentSession.finishSessionRecording(id);
    }


    /****************************************************************************************************************/
    /***************************************  INTERFACE FOR INIT RETURN DATA ****************************************/
    /****************************************************************************************************************/

    public static void setInitSettings(@NonNull InitUserResponse initSettings) {
        if (currentSession != null) {
            currentSession.setInitUserResponse(initSettings);
        }
    }

    public static InitUserResponse getInitSettings() {
        return currentSession == null ? null : currentSession.getInitUserResponse();
    }


    public static void setRecordingInfo(@NonNull FindResponse response, String id) {
        if (currentSession != null) {
            currentSession.setInitRecordingResponse(response, id);
        }
    }

    public static FindResponse getRecordingInfo(String id) {
        return currentSession == null ? null : currentSession.getInitRecordingResponse(id);
    }

    public static String getSid() {
        return currentSession == null ? null : currentSession.getSid();
    }

    public static boolean isRecordingAllowed() {
        // False with no live session; otherwise the instance decides. The other boolean queries
        // below follow the same rule.
        return currentSession == null ? false : currentSession.isRecordingAllowed();
    }

    public static boolean isAnalyticsAllowed() {
        return currentSession == null ? false : currentSession.isAnalyticsAllowed();
    }

    public static boolean hasRecordingForCurrentSession() {
        return currentSession == null ? false : currentSession.hasRecordingForCurrentSession();
    }


    public static boolean hasRecordingInfo(String id) {
        return currentSession == null ? false : currentSession.hasRecordingFor(id);
    }

    public static boolean isRecordingReadyAt(int index) {
        // Needs a live session. index is passed through unchecked, and the same holds for
        // isAnalyticsOnlyAt.
        return currentSession.isRecordingReadyAt(index);
    }

    public static boolean isAnalyticsOnlyAt(int index) {
        return currentSession.isAnalyticsOnlyAt(index);
    }

    /******************************** HELPER METHODS ***********************************/
    public static int getRecordCounter() {
        return currentSession.getRecordCounter();
    }

    /**
     * It does nothing with no session.
     */
    public static void startVideo() {
        if (currentSession != null) {
            currentSession.startVideo();
        }
    }

    public static void onFocusGained(SelectorEvent event) {
        if (currentSession != null) {
            currentSession.onFocusGained(event);
        }
    }

    public static void onFocusLost(SelectorEvent event) {
        if (currentSession != null) {
            currentSession.onFocusLost(event);
        }
    }

}
