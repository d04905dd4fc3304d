/*
 * Process-wide queue of leftover session folders. initialize scans the sessions directory once,
 * skips the folder of the live session, and starts the first folder. Each
 * CachedSession.finishSession calls startNextSession, so folders are handled one after another.
 * The other static methods forward server responses and upload steps to the session being handled.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;
import com.cyvazo.sdk.smartlook.util.AppContext;

import java.io.File;
import java.util.ArrayList;

public final class SessionCacheManager {
    /**
     * Filled only by initialize and consumed from the front. It stays null when the sessions
     * directory is missing or unlistable, and startNextSession then does nothing.
     */
    private static ArrayList<String> pendingSessionNames;
    /**
     * Still points to the last started session after that session finishes. It is null until the
     * first start.
     */
    private static CachedSession currentSession;
    private static boolean initialized = false;

    public static void initialize() {
        // The flag is set before scanning, so a repeat call never rescans or restarts, even after
        // an empty scan.
        if (initialized)
            return;
        initialized = true;
        File sessionDir = new File(AppContext.getContext().getFilesDir() + "/sessions/");
        if (sessionDir.exists()) {
            File[] sessions = sessionDir.listFiles();
            if (sessions != null) {
                pendingSessionNames = new ArrayList<>();
                for (File session : sessions) {
                    new StringBuilder().append(" : CACHE : CacheHandler looking at : ").append(session.getName());
                    // getCurrentSessionId returns an empty string when no session is live, so
                    // every folder is then queued.
                    if (!session.getName().equals(SessionManager.getCurrentSessionId())) {
                        pendingSessionNames.add(session.getName());
                    }
                }
            }
        }
        startNextSession();
    }

    public static void startNextSession() {
        if (pendingSessionNames != null && pendingSessionNames.size() > 0) {
            // remove(0) takes folders in listFiles order, and each queued folder is started once.
            startSession(pendingSessionNames.remove(0));
        }
    }

    private static void startSession(@NonNull String id) {
        currentSession = new CachedSession(id);
        currentSession.restore();
    }

    /**
     * currentSession must already be started. With true, the next video step runs. With false,
     * videos are deleted and the analytics upload continues.
     */
    public static void stopSession(boolean isRecording) {
        if (isRecording) {
            currentSession.sendNextVideo();
        } else {
            currentSession.deleteVideos();
            currentSession.sendNextAnalytics();
        }
    }

    /**
     * With true, the cached session is deleted outright and the next one starts. With false, the
     * video step runs. Nothing happens if no session was started.
     */
    public static void updateRecording(boolean isRecording) {
        if (currentSession != null) {
            if (isRecording) {
                currentSession.finishSession();
            } else {
                currentSession.sendNextVideo();
            }
        }
    }


    public static void sendAnalytics() {
        if (currentSession != null) {
            currentSession.sendNextAnalytics();
        }
    }


    public static void saveInitSettings(@NonNull InitUserResponse initSettings) {
        if (currentSession != null) {
            currentSession.saveInitSettings(initSettings);
        }
    }

    public static void saveRecordingInfo(@NonNull FindResponse recordingInfo, String id) {
        if (currentSession != null) {
            currentSession.saveRecordingInfo(recordingInfo, id);
        }
    }

    public static InitUserResponse getInitSettings() {
        return currentSession == null ? null : currentSession.getInitSettings();
    }

    public static FindResponse getRecordingInfo(String id) {
        return currentSession == null ? null : currentSession.getRecordingInfo(id);
    }

    public static String getSessionId() {
        // Needs a started session. It returns the sid from that session's last saveRecordingInfo,
        // or null if none came yet.
        return currentSession.getCurrentSid();
    }

    public static void advance() {
        startNextSession();
    }
}
