package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import org.json.JSONObject;

public final class UrlEvent extends BaseEvent {

    /**
     * constructor
     *
     * @param url        url
     * @param sessionId  event id
     * @param properties optional properties
     */
    public UrlEvent(String url, String sessionId, String method, JSONObject properties, long sessionStartTime) {
        // Type is "url"; id becomes the sessionId argument, and pageUrl becomes the method
        // argument.
        super(url, properties);

        type = SCREEN_EVENT_TYPE;

        this.id = sessionId;
        this.pageUrl = method;
        // time is recomputed without the zero-start check that the base constructor makes.
        this.time = System.currentTimeMillis() - SessionManager.getSessionStartTime();

        // set duration
        setDuration(sessionStartTime);
    }
}
