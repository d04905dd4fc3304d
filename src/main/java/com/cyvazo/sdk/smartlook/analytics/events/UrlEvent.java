package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import org.json.JSONObject;

public final class UrlEvent extends BaseEvent {

    /**
     * constructor
     *
     * @param name       event name
     * @param id         event id
     * @param pageUrl    page of the event
     * @param properties optional properties
     * @param duration   event duration
     */
    public UrlEvent(String name, String id, String pageUrl, JSONObject properties, long duration) {
        // Type is "url".
        super(name, properties);

        type = SCREEN_EVENT_TYPE;

        this.id = id;
        this.pageUrl = pageUrl;
        // time is recomputed without the zero-start check that the base constructor makes.
        this.time = System.currentTimeMillis() - SessionManager.getSessionStartTime();

        // set duration
        setDuration(duration);
    }
}
