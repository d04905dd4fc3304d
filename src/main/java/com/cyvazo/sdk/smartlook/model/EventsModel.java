/*
 * Wraps a list of events for upload. RecordingUploader hands the public events list straight to
 * ApiClient.uploadAnalytics.
 */
package com.cyvazo.sdk.smartlook.model;

import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;

import java.util.ArrayList;

public final class EventsModel {
    public ArrayList<BaseEvent> events;

    public EventsModel(ArrayList<BaseEvent> events) {
        this.events = events;
    }

    @Override
    public String toString() {
        return "EventsModel{" +
                "events=" + events +
                '}';
    }
}
