/*
 * Replays one leftover session folder from disk. The constructor reads the saved init settings and
 * the per-recording info. restore() then either calls SessionInitializer.initialize or indexes the
 * cached video and analytics folders. Uploads follow a fixed order: videos one folder per call,
 * then analytics batches one per call, then finishSession deletes the folder and lets
 * SessionCacheManager start the next one. Server responses come back through saveInitSettings and
 * saveRecordingInfo, which persist them. saveRecordingInfo also resumes the flow.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.os.Build;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.api.RecordingUploader;
import com.cyvazo.sdk.smartlook.api.SessionInitializer;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class CachedSession {
    /**
     * Null until it is loaded from session_init_info.txt or saved. While it is null, canRecord and
     * canAnalytics allow uploads, though recording still needs the API level check.
     */
    private InitUserResponse initSettings;
    /**
     * Keyed by the name of a cached video or analytics folder. A name in cachedFileNames with no
     * entry here makes loadCachedFiles call findSession instead of uploading.
     */
    private HashMap<String, FindResponse> recordingInfos = new HashMap<>();
    /**
     * currentSid is set only by saveRecordingInfo, from the response's sid, and stays null until
     * then.
     */
    private String sessionDir, currentSid = null;
    /**
     * A set, so a folder name found under both video_images and analytics is counted once. It is
     * never cleared, so each loadCachedFiles pass adds to it.
     */
    private Set<String> cachedFileNames = new HashSet<>();

    /**
     * sessionId is the folder name that SessionCacheManager listed under sessions. Every FileUtils
     * path here is resolved against it. Settings are read at once so that restore can choose its
     * path.
     */
    public CachedSession(String sessionId) {
        sessionDir = sessionId;
        loadSettings();
    }

    public final void restore() {
        // Without saved init settings, no cached file is indexed:
        // SessionInitializer.initialize(true) runs instead.
        if (initSettings == null) {
            SessionInitializer.initialize(true);
        } else {
            loadCachedFiles();
        }
    }

    /**
     * Responsibilities of method:  load basic cached data
     */
    private void loadSettings() {
        //  init settings
        initSettings = FileUtils.loadObjectFromCache
                ("/session_setting/session_init_info.txt", sessionDir, InitUserResponse.class);
        //  recording info
        File[] settings = new File(FileUtils.getSessionDir
                ("/session_setting/", sessionDir)).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Keeps entries whose names don't end in txt. This drops session_init_info.txt and
                // leaves the per-recording folders.
                return !pathname.getName().endsWith("txt");
            }
        });
        // listFiles returns null for a missing or unreadable directory, so l becomes 0 and the
        // loop is skipped.
        for (int i = 0, l = settings == null ? 0 : settings.length; i < l; i++) {
            FindResponse initRecordingResponse = FileUtils.loadObjectFromCache
                    ("/session_setting/"
                                    + settings[i].getName()
                                    + "/session_recording_info.txt",
                            sessionDir, FindResponse.class);
            new StringBuilder().append(" : CACHE : checkRecordSetting : adding initRecordingResponse to hash : ").append(settings[i].getName()).append(" : ").append(settings[i].getPath());
            // A null load isn't stored, so that folder name counts as missing in loadCachedFiles.
            if (initRecordingResponse != null) {
                recordingInfos.put(settings[i].getName(), initRecordingResponse);
            }
        }
    }

    /**
     * Collects folder names from video_images and analytics. If any name lacks recording info, it
     * requests that one name from the server. Otherwise it starts the video upload.
     * saveRecordingInfo calls back into this method, so missing names are resolved one request at
     * a time until none remain.
     */
    private void loadCachedFiles() {
        //  Video folder cache
        if(FileUtils.hasSessionFiles("/video_images/", sessionDir)) {
            File[] videos = new File(FileUtils.getSessionDir
                    ("/video_images/", sessionDir)).listFiles();
            for (int i = 0, l = videos == null ? 0 : videos.length; i < l; i++) {
                new StringBuilder().append(" : CACHE : checkRecordSetting : adding video to hash : ").append(videos[i].getName()).append(" : ").append(videos[i].getPath());
                cachedFileNames.add(videos[i].getName());
            }
        }

        //  Analytics folder cache
        if(FileUtils.hasSessionFiles("/analytics/", sessionDir)) {
            File[] analytics = new File(FileUtils.getSessionDir
                    ("/analytics/", sessionDir)).listFiles();
            for (int i = 0, l = analytics == null ? 0 : analytics.length; i < l; i++) {
                new StringBuilder().append(" : CACHE : checkRecordSetting : adding analytics to hash : ").append(analytics[i].getName()).append(" : ").append(analytics[i].getPath());
                cachedFileNames.add(analytics[i].getName());
            }
        }

        //  call for complete recording info
        String missingId = null;
        // HashSet order is unspecified, so which missing name is asked for first is arbitrary.
        // Only one is asked for per pass.
        for (String id : cachedFileNames) {
            if (!recordingInfos.containsKey(id)) {
                missingId = id;
                break;
            }
        }

        if (missingId != null) {
            SessionInitializer.findSession(true, missingId);
        } else {
            sendNextVideo();
        }
    }

    /**
     * Does at most one video step per call. If recording is allowed and video folders exist, it
     * first passes the index of a folder lacking session_record.mp4 to
     * AnalyticsConfigurator.saveSequence. Only when every folder has its mp4 does it upload one.
     * If recording isn't allowed or no videos are cached, the video folder is deleted and the
     * analytics upload begins.
     */
    public final void sendNextVideo() {
        boolean shouldDelete = true;
        if (canRecord() && FileUtils.hasSessionFiles("/video_images/", sessionDir)) {
            // Once this branch is taken, the video folder is kept and analytics wait for a later
            // call.
            shouldDelete = false;
            File[] videos = new File(FileUtils.getSessionDir
                    ("/video_images/", sessionDir)).listFiles();
            //  needs configuration
            boolean requiresConfig = false;
            for (int i = 0, l = videos == null ? 0 : videos.length; i < l; i++) {
                // Folder names must parse as integers; a non-numeric name makes parseInt throw
                // NumberFormatException.
                int index = Integer.parseInt(videos[i].getName());
                //  checks from which index video has to be sent
                if (!FileUtils.sessionFileExists("/video_images/" + index + "/session_record.mp4", sessionDir)) {
                    AnalyticsConfigurator.saveSequence(sessionDir, true, index);
                    requiresConfig = true;
                    break;
                }
            }
            //  otherwise upload the first finished video
            if (!requiresConfig) {
                for (int i = 0, l = videos == null ? 0 : videos.length; i < l; i++) {
                    String videoName = videos[i].getName();
                    // Reached only when every folder has its mp4, so the first folder in listFiles
                    // order is uploaded. listFiles guarantees no order.
                    if (FileUtils.sessionFileExists("/video_images/" + videoName + "/session_record.mp4", sessionDir)) {
                        RecordingUploader.uploadRecordingData(sessionDir,
                                true, videoName);
                        break;
                    }
                }
            }
        }
        if (shouldDelete) {
            //  delete video folder
            deleteVideos();
            //  send first cached analytics
            sendNextAnalytics();
        }
    }

    /**
     * Uploads the first analytics folder that loads at least one event, one batch per call. If
     * analytics are disallowed, no folder exists, or every folder loads zero events, finishSession
     * deletes the whole session.
     */
    public final void sendNextAnalytics() {
        boolean shouldDelete = true;
        if (canAnalytics() && FileUtils.hasSessionFiles("/analytics/", sessionDir)) {
            File[] analytics = new File(FileUtils.getSessionDir
                    ("/analytics/", sessionDir)).listFiles();
            for (int i = 0, l = analytics == null ? 0 : analytics.length; i < l; i++) {
                String dirName = "/analytics/" + analytics[i].getName() + "/";
                ArrayList<BaseEvent> events = FileUtils.loadCachedAnalyticsEvents(sessionDir, dirName);
                String analyticsDir = FileUtils.getSessionDir(dirName, sessionDir);

                // Empty folders are skipped, not uploaded. If all are empty, shouldDelete stays
                // true.
                if (events.size() > 0) {
                    shouldDelete = false;
                    RecordingUploader.uploadEventsBatch(analyticsDir, null,
                            new EventsModel(events), true, analytics[i].getName());
                    break;
                }
            }
        }
        if (shouldDelete) {
            finishSession();
        }
    }

    public final void deleteVideos() {
        FileUtils.deleteSafely(FileUtils.getSessionDir
                ("/video_images/", sessionDir));
    }

    /**
     * Deletes the whole session folder, including settings, videos and analytics, then asks the
     * manager to start the next pending session. This object's files are gone after it.
     */
    public final void finishSession() {
        //  delete complete session
        FileUtils.deleteSafely(FileUtils.getSessionDir("/", sessionDir));
        SessionCacheManager.startNextSession();
    }

    /**
     * Keeps the settings in memory and writes them as JSON to the file that loadSettings reads. It
     * doesn't start any upload itself.
     */
    public final void saveInitSettings(InitUserResponse initSettings) {
        this.initSettings = initSettings;

        String json = new Gson().toJson(initSettings);
        // The file name is appended directly to the directory path, so that path must end in a
        // separator, as the "/session_setting/" form suggests.
        String file = FileUtils.getSessionDir
                ("/session_setting/", sessionDir) +
                "session_init_info.txt";

        FileUtils.writeFile(json, file);
    }

    /**
     * initRecordingResponse must be non-null, since getSid is called on it. The response is stored
     * under sessionId, written to that folder's session_recording_info.txt, and then
     * loadCachedFiles runs again to request the next missing name or start uploading videos.
     */
    public final void saveRecordingInfo(FindResponse initRecordingResponse, String sessionId) {
        recordingInfos.put(sessionId, initRecordingResponse);
        currentSid = initRecordingResponse.getSid();

        String json = new Gson().toJson(initRecordingResponse);
        String file = FileUtils.getSessionDir
                ("/session_setting/" + sessionId + "/", sessionDir) +
                "session_recording_info.txt";

        FileUtils.writeFile(json, file);

        loadCachedFiles();
    }

    public final InitUserResponse getInitSettings() {
        return initSettings;
    }

    public final FindResponse getRecordingInfo(String id) {
        return recordingInfos.get(id);
    }

    /**
     * Needs init settings that allow recording, or no settings at all, plus API level 18
     * (JELLY_BEAN_MR2) or higher.
     */
    private boolean canRecord() {
        return ((initSettings == null || initSettings.isRecordingAllowed()) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    private boolean canAnalytics() {
        return initSettings == null || initSettings.isAnalyticsAllowed();
    }

    public final String getCurrentSid() {
        return currentSid;
    }
}
