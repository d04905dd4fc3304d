package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import org.json.JSONObject;

/**
 * implementation of selector event model for focus, click
 * <p>
 */

public final class SelectorEvent extends BaseEvent {

    /**
     * constructor
     */
    public SelectorEvent(String eventName, String eventType, JSONObject properties) {

        // Null is passed so props stays null; the fields below are read from properties instead.
        super(eventName,null);

        type = eventType;

        new StringBuilder("SelectorEvent : properties : ").append(properties.toString());

        // Any missing key or parse failure stops filling at that point, leaving elements partly
        // populated.
        try {
            // get id or class element id
            if (properties.has("id")) {
                id = properties.getString("id");
            }

            // get view controller
            if (properties.has("vc_class_name")) {
                pageUrl = properties.getString("vc_class_name");
            }

            // get class name of element
            if (properties.has("instance_class_name")) {
                value = properties.getString("instance_class_name");
            }

            // get element duration
            if (properties.has("duration")) {
                duration = properties.getLong("duration");
            }

            // get name of selector
            String[] splitedSelector = properties.getString("selector_name").split("/");

            // name of view element
            String viewName = splitedSelector[splitedSelector.length - 1];

            // add to elements array
            elements.add(viewName);

            // elements is ordered as view name, instance class, then page; entries may be null.
            elements.add(value);

            elements.add(pageUrl);

            value = properties.getString("instance_class_name");

        } catch (Exception ex) {
            new StringBuilder("SelectorEvent : exception : ").append(ex);
        }

        // time ignores the zero-start case handled in the base constructor.
        this.time = System.currentTimeMillis() - SessionManager.getSessionStartTime();
    }
}
