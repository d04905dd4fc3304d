package com.cyvazo.sdk.smartlook.network;

import b.b.l;
import b.b.o;
import b.b.q;
import b.b.t;
import b.b.x;

import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.UpdateRequest;

import java.util.ArrayList;

import okhttp3.ab;
import okhttp3.w;

public interface RecordingApi {

    /**
     * The upload goes to serverHost rather than the base URL.
     */
    @o(a = "rec/screenshot")
    b.b_2<Void> uploadScreenshot(@b.b.a_2 EventsModel batchModel,
                         @x String serverHost);

    /**
     * Multipart upload with no fixed path; the target URL comes entirely from serverHost.
     */
    @l
    @o()
    b.b_2<Void> uploadVideo(@q w.b_2 body,
                   @q(a = "event_data") ab events,
                   @q(a = "record_data") ab recordData,
                   @x String serverHost,
                   @t(a = "group") String group,
                   @t(a = "rid") String rid,
                   @t(a = "vid") String videoId,
                   @t(a = "serverHost") String fullHost,
                   @t(a = "duration") long time);

    @o(a = "rec/identify/")
    b.b_2<GeneralResponse> identify(@b.b.a_2 IdentifyModel identifyModel);

    @o(a = "rec/update/")
    b.b_2<GeneralResponse> update(@b.b.a_2 UpdateRequest update);

    /**
     * No fixed path; the endpoint is taken from serverHost, and the query parameters tag the
     * events with their recording, session and video.
     */
    @o()
    b.b_2<GeneralResponse> uploadAnalytics(@b.b.a_2 ArrayList<BaseEvent> events,
                                   @x String serverHost,
                                   @t(a = "rid") String rid,
                                   @t(a = "sid") String sessionId,
                                   @t(a = "vid") String videoId,
                                   @t(a = "pid") String pid,
                                   @t(a = "group") String group);
}
