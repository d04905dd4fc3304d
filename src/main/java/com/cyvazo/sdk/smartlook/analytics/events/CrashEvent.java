/*
 * Builds an error-type event whose value is the crash_report string from its properties; if that
 * key is missing or unreadable, the exception is caught and value stays null.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import org.json.JSONObject;

/**
 * implementation of event model for crashes
 * <p>
 */

public final class CrashEvent extends BaseEvent {

    public CrashEvent(String name, JSONObject properties) {

        super(name,properties);

        type = ERROR_EVENT_TYPE;

        new StringBuilder("CrashEvent : properties : ").append(properties.toString());

        try {
            // get crash report
            value = properties.getString("crash_report");

        } catch (Exception ex) {
            new StringBuilder("SelectorEvent : exception : ").append(ex);
        }
    }
}
