/*
 * Sends recorded sessions to the backend. Each upload method first requires mobile data or a Wi-Fi
 * connection. It then takes the writer host, store group and record and visitor ids, either from
 * SessionCacheManager for a cached session keyed by cacheSessionName or from SessionManager for
 * the live session, and enqueues an asynchronous ApiClient call. Cached-session paths report each
 * outcome to SessionCacheManager through advance, updateRecording or sendAnalytics, while
 * live-session paths clean up the session's folders on disk. Both uploads call update first, so a
 * pending property update goes out with them, and identify sends the user id and properties until
 * the server accepts them.
 */
package com.cyvazo.sdk.smartlook.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionCacheManager;
import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.events2.RecordData;
import com.cyvazo.sdk.smartlook.analytics.events2.SessionData;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.UpdateRequest;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RecordingUploader {

    /**
     * Uploads one recording's video and session JSON as a multipart request. sessionId picks the
     * session directory and cacheSessionName the recording subfolder inside it. Each early return
     * either reports back to SessionCacheManager for a cached session or tries to remove the
     * session directory for a live one.
     */
    public static void uploadRecordingData(final String sessionId, final boolean isCachedSession, final String cacheSessionName) {

        // With no usable network nothing is read or deleted. A cached session is reported through
        // advance, and a live session simply keeps its files.
        if (!(DeviceInfo.isMobileDataEnabled() || NetworkChecker.isWifiConnected())) {
            if (isCachedSession) {
                SessionCacheManager.advance();
            }
            return;
        }

        // Both folders are resolved by FileUtils.getSessionDir for this sessionId. The video is
        // session_record.mp4 in the video folder and the metadata is session.txt in the session
        // folder.
        final String videoFolderPath = FileUtils.getSessionDir("/video_images/" + cacheSessionName + "/", sessionId);
        final String filePath = videoFolderPath + "session_record.mp4";
        final String sessionFolderPath = FileUtils.getSessionDir("/session/" + cacheSessionName + "/", sessionId);
        final File videoFile = new File(filePath);

        String sessionJsonData = FileUtils.readFile(sessionFolderPath + "session.txt");
        SessionData sessionData = null;
        try {
            sessionData = new Gson().fromJson(sessionJsonData, SessionData.class);
        } catch (Exception e) {
            // unreadable session data is handled by the null check below
        }
        // A missing file and JSON that Gson cannot map both end here. A live session loses its
        // root folder only if nothing is left under analytics and video_images, and a cached one
        // is reported with updateRecording(true).
        if (sessionJsonData == null || sessionData == null) {
            if (!isCachedSession) {
                deleteStaleFiles(sessionId);
            } else {
                SessionCacheManager.updateRecording(true);
            }
            return;
        }
        // The video is streamed as the video_data form part under its own file name, beside the
        // raw session JSON text.
        RequestBody videoFileBody = RequestBody.create(MediaType.parse("multipart/form-data"), videoFile);
        MultipartBody.Part videoStream = MultipartBody.Part.createFormData("video_data", videoFile.getName(), videoFileBody);
        RequestBody jsonDataBody = RequestBody.create(MediaType.parse("multipart/form-data"), sessionJsonData);

        // The record metadata carries only the recording name plus the start and duration copied
        // from the parsed session JSON, serialized again with Gson.
        RecordData recordData = new RecordData(cacheSessionName,
                sessionData.getSession_start(),
                sessionData.getSession_duration());
        new StringBuilder(" : uploadRecordingData recordData is : ").append(new Gson().toJson(recordData));
        RequestBody recordDataBody = RequestBody.create(MediaType.parse("multipart/form-data"), new Gson().toJson(recordData));

        // An empty or missing duration file is handled the same way as unreadable session JSON.
        String durationConfigString = FileUtils.readFile(videoFolderPath + "config_duration.txt");
        if (durationConfigString == null || durationConfigString.equals("")) {
            if (!isCachedSession) {
                deleteStaleFiles(sessionId);
            } else {
                SessionCacheManager.updateRecording(true);
            }
            return;
        }
        // Trimming lets surrounding whitespace pass, so "1500\n" becomes 1500. Any other
        // non-numeric text throws NumberFormatException, which nothing here catches.
        long duration = Long.parseLong(durationConfigString.trim());
        String writerHost = "";
        String storeGroup = "";
        String rid = "";
        String vid = "";
        // Cached sessions take the writer host, store group and vid from the cached init settings,
        // and the rid from the recording stored under cacheSessionName. A missing part is reported
        // with updateRecording(true) and leaves the files on disk.
        if (isCachedSession) {
            if (SessionCacheManager.getInitSettings() == null || SessionCacheManager.getRecordingInfo(cacheSessionName) == null) {
                SessionCacheManager.updateRecording(true);
                return;
            }
            writerHost = SessionCacheManager.getInitSettings().getRecording().getWriterHost();
            storeGroup = SessionCacheManager.getInitSettings().getOptions().getStoreGroup();
            rid = SessionCacheManager.getRecordingInfo(cacheSessionName).getRid();
            vid = SessionCacheManager.getInitSettings().getVid();
        } else {
            // Live sessions read the same values from the session's init-user and init-recording
            // responses. Without an init-user response the upload is dropped, and only a session
            // folder with no analytics or video files left is removed.
            if (SessionManager.getSession(sessionId).getInitUserResponse() == null) {
                deleteStaleFiles(sessionId);
                return;
            }
            writerHost = SessionManager.getSession(sessionId).getInitUserResponse().getRecording().getWriterHost();
            storeGroup = SessionManager.getSession(sessionId).getInitUserResponse().getOptions().getStoreGroup();
            rid = SessionManager.getSession(sessionId).getInitRecordingResponse(cacheSessionName).getRid();
            vid = SessionManager.getSession(sessionId).getInitUserResponse().getVid();
        }

        // A pending property update is sent here alongside the upload. It is enqueued separately
        // and does not hold back the video request.
        update();

        ApiClient.uploadVideo(videoStream,
                jsonDataBody,
                recordDataBody,
                "https://" + writerHost + "/write",
                storeGroup,
                rid,
                vid,
                ApiClient.managerHost.getHost(),
                duration
        ).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // safely delete folder and its content as the file uploaded
                // even if we receive some error the file uploaded
                FileUtils.deleteSafely(videoFolderPath);
                FileUtils.deleteSafely(sessionFolderPath);

                Logger.debug("UploadApiCallsHandler", "videoFolderPath=[" + videoFolderPath + "]");

                // After both recording folders are deleted, a live session's root folder goes too
                // when analytics holds nothing more, and SessionCacheManager.initialize runs only
                // if a visitor id exists. A cached session is instead reported with
                // updateRecording(false).
                if (!isCachedSession) {
                    deleteStaleFiles(sessionId);
                    if (DeviceInfo.getVisitorId() != null) {
                        SessionCacheManager.initialize();
                    }
                } else {
                    SessionCacheManager.updateRecording(false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                new StringBuilder(" : FAILED to sent to server : ").append(t.getLocalizedMessage());
                new StringBuilder(" : FAILED to sent to server : ").append(t.toString());

                // On a transport failure the folders stay on disk. Only a cached session is
                // reported, through advance, the same call used when there is no network.
                if (isCachedSession) {
                    SessionCacheManager.advance();
                }
            }
        });
    }

    /**
     * Posts one batch of analytics events. filePath names the batch to delete on success, and
     * filesToBeDeleted is used for a live session only when filePath is null.
     */
    public static void uploadEventsBatch(final String filePath, final File[] filesToBeDeleted, @NonNull final EventsModel eventsModel, final boolean isCachedSession, final String cacheSessionName) {
        if (!(DeviceInfo.isMobileDataEnabled() || NetworkChecker.isWifiConnected())) {
            if (isCachedSession) {
                SessionCacheManager.advance();
            }
            return;
        }
        new StringBuilder(" : uploadEventsBatch filesToBeDeleted is : ").append(filesToBeDeleted);
        String writerHost = "";
        String storeGroup = "";
        String rid = "";
        String vid = "";
        String sid = "";
        String pid = "";
        // A cached session without stored settings or recording info cannot be sent. Its batch
        // file is deleted and sendAnalytics is called, the same step taken after a successful
        // send, and any exception from the delete is swallowed.
        if (isCachedSession) {
            if (SessionCacheManager.getInitSettings() == null || SessionCacheManager.getRecordingInfo(cacheSessionName) == null) {
                try {
                    FileUtils.deleteSafely(filePath);
                } catch (Exception e) {
                }
                SessionCacheManager.sendAnalytics();
                return;
            }
            writerHost = SessionCacheManager.getInitSettings().getAnalytics().getWriterHost();
            storeGroup = SessionCacheManager.getInitSettings().getOptions().getStoreGroup();
            rid = SessionCacheManager.getRecordingInfo(cacheSessionName).getRid();
            vid = SessionCacheManager.getInitSettings().getVid();
            sid = SessionCacheManager.getRecordingInfo(cacheSessionName).getSid();
            pid = SessionCacheManager.getInitSettings().getPid();
        } else {
            // A live session missing settings or recording info returns without touching its
            // files.
            if (SessionManager.getInitSettings() == null || SessionManager.getRecordingInfo(cacheSessionName) == null) {
                return;
            }
            writerHost = SessionManager.getInitSettings().getAnalytics().getWriterHost();
            storeGroup = SessionManager.getInitSettings().getOptions().getStoreGroup();
            rid = SessionManager.getRecordingInfo(cacheSessionName).getRid();
            vid = SessionManager.getInitSettings().getVid();
            sid = SessionManager.getRecordingInfo(cacheSessionName).getSid();
            pid = SessionManager.getInitSettings().getPid();
        }

        update();

        new StringBuilder(" : analytics endPoint to be called: https://").append(writerHost).append("/rec/events/mobile");

        ApiClient.uploadAnalytics(eventsModel.events,
                "https://" + writerHost + "/rec/events/android",
                rid,
                sid,
                vid,
                pid,
                storeGroup
        ).enqueue(new Callback<GeneralResponse>() {
            // Shared by non-200 responses and transport failures. A cached session is reported
            // through advance, and a live session keeps its batch files on disk.
            private void handleFailure() {
                if (isCachedSession) {
                    SessionCacheManager.advance();
                }
            }

            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                GeneralResponse generalResponse = response.body();

                // Only HTTP 200 counts as delivered, whatever the body holds. For example, a 500
                // leaves the batch on disk and goes to handleFailure.
                if (response.code() == 200) {
                    new StringBuilder(" : analytics generalResponse is : ").append(generalResponse.isOk());
                    if (isCachedSession) {
                        FileUtils.deleteSafely(filePath);
                        SessionCacheManager.sendAnalytics();
                    } else {
                        new StringBuilder(" : Tracker : batchPath : ").append(filePath);
                        // A live batch is removed either as the single file or folder at filePath
                        // or, when that is null, as the listed files.
                        if (filePath != null) {
                            FileUtils.deleteFileOrFolder(filePath);
                        } else {
                            FileUtils.deleteFiles(filesToBeDeleted);
                        }
                    }
                } else {
                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
                handleFailure();
            }
        });
    }

    /**
     * Sends the visitor id, user id and user properties. It returns early when either id is empty,
     * when the user is already marked identified, or when identify is disabled.
     */
    public static void identify() {
        if (TextUtils.isEmpty(DeviceInfo.getVisitorId())
                || TextUtils.isEmpty(DeviceInfo.getUserId())
                || DeviceInfo.isUserIdentified()
                || !DeviceInfo.isIdentifyEnabled()) {
            return;
        }

        ApiClient.identify(new IdentifyModel(DeviceInfo.getVisitorId(),
                DeviceInfo.getUserId(),
                DeviceInfo.getUserProperties())
        ).enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                new StringBuilder(" : identify : call OK : ").append(response.code());
                GeneralResponse generalResponse = response.body();
                // The flags are set only on HTTP 200 with a body whose ok is true. Any other
                // outcome leaves the next identify call free to send again.
                if (response.code() == 200 && generalResponse != null && generalResponse.isOk()) {
                    DeviceInfo.setUserIdentified(true);
                    DeviceInfo.setIdentifySent(true);
                }
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
                new StringBuilder(" : identify : ").append(t.toString());
                new StringBuilder(" : identify : ").append(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Sends the pending key and value from DeviceInfo for the session returned by
     * getSession(null). Both upload methods call it before their own request.
     */
    public static void update() {
        if (!DeviceInfo.isUpdatePending()) {
            return;
        }

        SessionInstance sessionInstance = SessionManager.getSession(null);
        if (sessionInstance == null || sessionInstance.getInitUserResponse() == null) {
            return;
        }
        String sid = sessionInstance.getSid();
        String vid = sessionInstance.getInitUserResponse().getVid();

        // Without both a session id and a visitor id, the update stays pending and is tried again
        // on the next call.
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(vid)) {
            return;
        }

        ApiClient.update(new UpdateRequest(vid,
                sid,
                DeviceInfo.getUpdateKey(),
                DeviceInfo.getUpdateValue())
        ).enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                new StringBuilder(" : update : call OK : ").append(response.code());
                GeneralResponse generalResponse = response.body();

                // The pending flag clears only on an accepted response. Failures keep it set, so
                // the next upload call sends the update again.
                if (response.code() == 200 && generalResponse != null && generalResponse.isOk()) {
                    DeviceInfo.setUpdatePending(false);
                }
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
                new StringBuilder(" : update : ").append(t.toString());
                new StringBuilder(" : update : ").append(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Called for live sessions after a recording upload or when its data is unusable. The root
     * folder is deleted only when neither analytics nor video_images still has files for this id.
     */
    public static void deleteStaleFiles(String rootFolderName) {
        // check if sub folders for this session Id is present and delete the session parent folder
        if (!FileUtils.hasSessionFiles("/analytics/", rootFolderName) &&
                !FileUtils.hasSessionFiles("/video_images/", rootFolderName)) {
            FileUtils.deleteSafely(FileUtils.getSessionDir("/", rootFolderName));
        }
    }
}
