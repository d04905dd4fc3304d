package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import org.json.JSONObject;

public final class UrlExitEvent extends BaseEvent {

    /**
     * constructor
     *
     * @param url        url
     * @param sessionId  event id
     * @param properties optional properties
     */
    public UrlExitEvent(String url, String sessionId, String method, JSONObject properties, long sessionStartTime) {
        // Same as UrlEvent except the type is "url_exit".
        super(url, properties);

        type = SCREEN_EVENT_TYPE_EXIT;

        this.id = sessionId;
        this.pageUrl = method;
        // Unlike the base constructor, this applies no special case when the session start is 0.
        this.time = System.currentTimeMillis() - SessionManager.getSessionStartTime();

        // set duration
        setDuration(sessionStartTime);
    }
}
