/*
 * Re-indents JSON text for display: jsonType classifies the first value with a JSONTokener, and
 * prettyPrint reparses it as a JSONObject or JSONArray and prints it with four-space indentation.
 */
package com.cyvazo.sdk.smartlook.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonFormatter {

    //<editor-fold desc="Constructor">
    private JsonFormatter() {
    }
    //</editor-fold>

    public static String prettyPrint(String json) {
        // Gives null for anything but an object or array, such as "42" or malformed text; "[1,2]"
        // comes back with each element on its own line, indented by four spaces.
        String result = null;
        final int jsonTokenType = jsonType(json);

        try {
            if (jsonTokenType == 1) {
                result = new JSONArray(json).toString(4);
            } else if (jsonTokenType == 0) {
                result = new JSONObject(json).toString(4);
            }
        } catch (JSONException ignored) {
        }

        return result;
    }

    // 0 = object, 1 = array, 2 = anything else or invalid
    private static int jsonType(String json) {
        try {
            // Only the first value is read, so the type comes from the leading token; the full
            // parse in prettyPrint can still fail and leave null.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                return 0;
            } else if (value instanceof JSONArray) {
                return 1;
            }

            return 2;
        } catch (JSONException e) {
            return 2;
        }
    }
}
