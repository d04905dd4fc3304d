/*
 * Builds a base event whose type is then set to the internal type string.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import org.json.JSONObject;

/**
 * implementation of internal event model
 * <p>
 */

public final class InternalEvent extends BaseEvent {

    public InternalEvent(String name, JSONObject properties) {

        super(name,properties);

        type = INTERNAL_ERROR_EVENT_TYPE;
    }
}
