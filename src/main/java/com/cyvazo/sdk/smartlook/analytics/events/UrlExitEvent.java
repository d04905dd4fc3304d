package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import org.json.JSONObject;

public final class UrlExitEvent extends BaseEvent {

    /**
     * constructor
     *
     * @param name       event name
     * @param id         event id
     * @param pageUrl    page of the event
     * @param properties optional properties
     * @param duration   event duration
     */
    public UrlExitEvent(String name, String id, String pageUrl, JSONObject properties, long duration) {
        // Same as UrlEvent except the type is "url_exit".
        super(name, properties);

        type = SCREEN_EVENT_TYPE_EXIT;

        this.id = id;
        this.pageUrl = pageUrl;
        // Unlike the base constructor, this applies no special case when the session start is 0.
        this.time = System.currentTimeMillis() - SessionManager.getSessionStartTime();

        // set duration
        setDuration(duration);
    }
}
