/*
 * Builds and caches, on first use, one Gson, one OkHttpClient and one Retrofit, and from that
 * Retrofit one SessionApi and one RecordingApi proxy. Its package-level static methods only
 * forward their arguments to those proxies and return the Call without starting it, so the caller
 * chooses enqueue or execute. Creation follows the dependencies: building the Retrofit pulls in
 * the Gson converter and the OkHttp client, and the base URL is read from managerHost only at that
 * moment.
 */
package com.cyvazo.sdk.smartlook.api;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.model.CheckRequest;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.FindRequest;
import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;
import com.cyvazo.sdk.smartlook.model.UpdateRequest;
import com.cyvazo.sdk.smartlook.network.RecordingApi;
import com.cyvazo.sdk.smartlook.network.SessionApi;
import com.cyvazo.sdk.smartlook.util.ObjectFormatter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class ApiClient {
    private static Retrofit retrofit = null;
    private static OkHttpClient okHttpClient = null;
    private static Gson gson = null;
    public static ManagerHost managerHost = new ManagerHost(2);


    //
    // RetrofitServices
    //

    private static SessionApi sessionApi = null;
    /**
     * Both service proxies are made from the one shared Retrofit on first request, so they use the
     * same base URL, converter and client.
     */
    private static RecordingApi recordingApi = null;
    /**
     * The private constructor keeps the abstract class from being subclassed outside it, so
     * everything is reached through the static members.
     */
    private ApiClient() {
    }

    //
    // Service methods
    //

    static Call<InitUserResponse> initSession(CheckRequest request) {
        // Maps the session check to the checkMobile endpoint; the Call is returned unstarted.
        return getSessionApi().checkMobile(request);
    }

    static Call<FindResponse> findSession(FindRequest request, String uriMode, String sid) {
        // Forwards to the initMobile endpoint; SessionInitializer passes "find" as uriMode and the
        // stored session id as sid.
        return getSessionApi().initMobile(request, uriMode, sid);
    }

    static Call<Void> uploadVideo(
            MultipartBody.Part videoStream,
            RequestBody events,
            RequestBody recordData,
            String serverHost,
            String group,
            String rid,
            String videoId,
            String fullHost,
            long duration) {
        // All nine arguments pass through unchanged and in the same order.
        return getRecordingApi().uploadVideo(videoStream, events, recordData, serverHost, group, rid, videoId, fullHost, duration);
    }

    static Call<GeneralResponse> uploadAnalytics(
            ArrayList<BaseEvent> events,
            String serverHost,
            String rid,
            String sessionId,
            String videoId,
            String pid,
            String group) {
        return getRecordingApi().uploadAnalytics(events, serverHost, rid, sessionId, videoId, pid, group);
    }

    static Call<Void> uploadScreenshot(EventsModel params, String presignedUrl) {
        return getRecordingApi().uploadScreenshot(params, presignedUrl);
    }

    static Call<GeneralResponse> identify(IdentifyModel body) {
        return getRecordingApi().identify(body);
    }

    static Call<GeneralResponse> update(UpdateRequest body) {
        return getRecordingApi().update(body);
    }

    /**
     * The first call also builds the Retrofit if it does not exist yet; later calls return the
     * cached proxy.
     */
    private static SessionApi getSessionApi() {
        if (sessionApi == null) {
            sessionApi = getRetrofit().create(SessionApi.class);
        }
        return sessionApi;
    }

    private static RecordingApi getRecordingApi() {
        if (recordingApi == null) {
            recordingApi = getRetrofit().create(RecordingApi.class);
        }
        return recordingApi;
    }

    /**
     * Because retrofit is assigned only here, a later change to managerHost does not alter the
     * base URL of an instance already built.
     */
    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = createRetrofit();
        }
        return retrofit;
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = createGson();
        }
        return gson;
    }

    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = createOkHttpClient();
        }
        return okHttpClient;
    }

    //
    // Initializer methods
    //

    private static Retrofit createRetrofit() {
        // Restores environment 2 if managerHost was set to null, so getUrl below has an object to
        // call.
        if (managerHost == null) {
            managerHost = new ManagerHost(2);
        }
        // getGson and getOkHttpClient are called here, so building the Retrofit also creates and
        // caches those two objects if they are absent.
        return new Retrofit.Builder()
                .baseUrl(managerHost.getUrl())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(getOkHttpClient())
                .build();
    }

    private static Gson createGson() {
        // Date fields are written and parsed with millisecond precision; the quoted Z is plain
        // text in the pattern, not a zone the formatter applies.
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
    }

    private static OkHttpClient createOkHttpClient() {
        // Connect, read and write each give up after 30 seconds. Application interceptors run in
        // the order added, so the header interceptor rewrites the request first and
        // FormatInterceptor receives it with these headers already set; header() replaces any
        // earlier value of the same name.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                // No Accept-Encoding is set here: OkHttp asks for gzip itself and unpacks the answer.
                .addInterceptor((Interceptor.Chain chain) -> chain.proceed(chain.request().newBuilder()
                        .header("X-Requested-With", "com.android.browser")
                        .header("Accept", "*/*")
                        .header("Accept-Language", "en-US,en;q=0.8,cs;q=0.6")
                        .header("Connection", "keep-alive")
                        .header("Pragma", "no-cache")
                        .build()))
                .addInterceptor(new ObjectFormatter.FormatInterceptor())
                .build();
    }
}
