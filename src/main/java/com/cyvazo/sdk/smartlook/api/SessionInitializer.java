/*
 * Runs a two-step session handshake: initialize posts a CheckRequest built from DeviceInfo and, on
 * an accepted answer, stores the settings and chains into findSession, which posts a FindRequest
 * and stores the recording info. The fromAnalytics flag picks the store for both steps,
 * SessionManager for the live session and SessionCacheManager for cached ones. findSession reads
 * back the settings initialize stored, so it sends nothing unless the chosen store already holds
 * init settings. Both requests are asynchronous. On failure the cached path moves on with
 * advance(), while the live path may schedule the open screen to finish after 4 seconds.
 */
package com.cyvazo.sdk.smartlook.api;

import android.os.Handler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.cyvazo.sdk.smartlook.analytics.SessionCacheManager;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.model.CheckRequest;
import com.cyvazo.sdk.smartlook.model.FindRequest;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.ResponseStorage;

public final class SessionInitializer {
    /**
     * The flag is passed unchanged to findSession so the settings are written and read in the same
     * manager.
     */
    public static void initialize(final boolean fromAnalytics) {
        CheckRequest initRequestBody = new CheckRequest(
                DeviceInfo.getAppId(),
                DeviceInfo.getOsName(),
                DeviceInfo.getSdkVersion(),
                DeviceInfo.getAppVersion()
        );

        new StringBuilder(" : InitModel is : ").append(initRequestBody.toString());

        // enqueue returns at once; onResponse or onFailure runs later with the outcome.
        ApiClient.initSession(initRequestBody).enqueue(new Callback<InitUserResponse>() {
            @Override
            public void onResponse(Call<InitUserResponse> call, Response<InitUserResponse> response) {
                InitUserResponse initResponse = response.body();
                // Success needs all three: HTTP 200, a parsed body, and isOk(). A 200 with a null
                // body or with isOk() false goes to handleFailure just like a network error.
                if (response.code() == 200 && initResponse != null && initResponse.isOk()) {
                    new StringBuilder(" InitUserResponse : ").append(initResponse.toString());

                    // Save response to storage
                    ResponseStorage.save(initResponse);

                    // Identification is sent on every accepted init, whichever store is used.
                    RecordingUploader.identify();

                    // Settings go into the chosen store before findSession runs, because
                    // findSession returns early when that store has no init settings; the find
                    // step then starts with session id "0".
                    if (!fromAnalytics) {
                        SessionManager.setInitSettings(initResponse);
                    } else {
                        SessionCacheManager.saveInitSettings(initResponse);
                    }

                    // Send FindModel
                    findSession(fromAnalytics, "0");

                } else {
                    new StringBuilder(" : ").append(response.message());
                    new StringBuilder(" : ").append(response.code());

                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<InitUserResponse> call, Throwable throwable) {
                new StringBuilder(" : ").append(throwable.toString());
                new StringBuilder(" : ").append(throwable.getLocalizedMessage());

                handleFailure();
            }

            // Shared by the non-200 branch and onFailure, so both kinds of failure end the same
            // way.
            private void handleFailure() {
                // The cached path makes no new request here; advance() moves SessionCacheManager
                // on.
                if (fromAnalytics) {
                    SessionCacheManager.advance();
                } else {
                    // if the session is still open after 4s it is forced to finish
                    if (SessionManager.getSession("") != null) {
                        // The delayed finish is scheduled only when a session is open and nothing
                        // is pending; while sessions are pending, nothing is done.
                        if (!SessionManager.hasPendingSessions()) {
                            // new Handler() binds to the looper of the thread running this
                            // callback and runs the task 4000 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Both conditions are checked again when the task fires, since
                                    // the session may have closed or new sessions may have become
                                    // pending during the 4 seconds; the init path finishes screen
                                    // "0".
                                    if (SessionManager.getSession("") != null && !SessionManager.hasPendingSessions()) {
                                        SessionManager.finishScreen("0");
                                    }
                                }
                            }, 4000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called by initialize with "0" and public for other callers; sessionId is not sent in the
     * request, only passed on to the store and to finishScreen on failure.
     */
    public static void findSession(final boolean fromAnalytics, final String sessionId) {
        String pid, sid, writerHost;

        if (!fromAnalytics) {
            // If the chosen store has no settings, init has not succeeded for it, so no request is
            // made and no failure handling runs.
            if (SessionManager.getInitSettings() == null)
                return;

            pid = SessionManager.getInitSettings().getPid();
            sid = SessionManager.getSid();
            writerHost = SessionManager.getInitSettings().getRecording().getWriterHost();
        } else {
            if (SessionCacheManager.getInitSettings() == null)
                return;

            pid = SessionCacheManager.getInitSettings().getPid();
            sid = SessionCacheManager.getSessionId();
            writerHost = SessionCacheManager.getInitSettings().getRecording().getWriterHost();
        }

        // The body carries the pid and the recording writer host from the stored init response,
        // while sid goes as a separate argument.
        FindRequest findRequestBody = new FindRequest(
                pid,
                DeviceInfo.getOsName(),
                writerHost
        );

        // "find" is passed as the uriMode of the initMobile endpoint.
        ApiClient.findSession(findRequestBody, "find", sid).enqueue(new Callback<FindResponse>() {
            @Override
            public void onResponse(Call<FindResponse> call, Response<FindResponse> response) {
                FindResponse findResponse = response.body();
                // Same acceptance test as the init step: HTTP 200, a body, and isOk().
                if (response.code() == 200 && findResponse != null && findResponse.isOk()) {
                    // Save response to storage
                    ResponseStorage.save(findResponse);

                    new StringBuilder(" : ").append(findResponse.toString());
                    // The recording info is tied to the sessionId given by the caller, not to the
                    // sid read above.
                    if (!fromAnalytics) {
                        SessionManager.setRecordingInfo(findResponse, sessionId);
                    } else {
                        SessionCacheManager.saveRecordingInfo(findResponse, sessionId);
                    }
                } else {
                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<FindResponse> call, Throwable throwable) {
                new StringBuilder(" : ").append(throwable.toString());
                new StringBuilder(" : ").append(throwable.getLocalizedMessage());

                handleFailure();
            }

            // Matches the init step's handler, except that the delayed finish closes the screen
            // with this call's sessionId instead of "0".
            private void handleFailure() {
                if (fromAnalytics) {
                    SessionCacheManager.advance();
                } else {
                    // if the session is still open after 4s it is forced to finish
                    if (SessionManager.getSession("") != null) {
                        if (!SessionManager.hasPendingSessions()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (SessionManager.getSession("") != null && !SessionManager.hasPendingSessions()) {
                                        SessionManager.finishScreen(sessionId);
                                    }
                                }
                            }, 4000);
                        }
                    }
                }
            }
        });
    }
}
