/*
 * Retrofit interface for the upload, identify and update calls. Methods with a bare @POST() have
 * no fixed path and post to the @Url argument. identify and update post to fixed paths relative to
 * the Retrofit base URL. Each method returns a Retrofit Call, which sends nothing until it is
 * executed or enqueued.
 */
package com.cyvazo.sdk.smartlook.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.UpdateRequest;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface RecordingApi {

    @POST()
    Call<Void> uploadScreenshot(@Body EventsModel batchModel,
                         @Url String serverHost);

    /**
     * Sent as multipart: the file part plus event_data and record_data bodies. group, rid, vid,
     * serverHost and duration go in the query string; Retrofit leaves a null query value out of
     * the URL.
     */
    @Multipart
    @POST()
    Call<Void> uploadVideo(@Part MultipartBody.Part body,
                   @Part("event_data") RequestBody events,
                   @Part("record_data") RequestBody recordData,
                   @Url String serverHost,
                   @Query("group") String group,
                   @Query("rid") String rid,
                   @Query("vid") String videoId,
                   @Query("serverHost") String fullHost,
                   @Query("duration") long duration);

    @POST("rec/identify/")
    Call<GeneralResponse> identify(@Body IdentifyModel identifyModel);

    @POST("rec/update/")
    Call<GeneralResponse> update(@Body UpdateRequest update);

    @POST()
    Call<GeneralResponse> uploadAnalytics(@Body ArrayList<BaseEvent> events,
                                   @Url String serverHost,
                                   @Query("rid") String rid,
                                   @Query("sid") String sessionId,
                                   @Query("vid") String videoId,
                                   @Query("pid") String pid,
                                   @Query("group") String group);
}
