/*
 * Request body for identify, holding the visitor id, the user id and user properties parsed from a
 * JSON string.
 */
package com.cyvazo.sdk.smartlook.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class IdentifyModel {

    private String vid;
    private String uid;
    private JsonObject props;

    public IdentifyModel(String vid, String uid, String propsString) {
        this.vid = vid;
        this.uid = uid;
        // Text that is not a JSON object, or any parse error, leaves props null while vid and uid
        // stay set.
        try {
            props = new JsonParser().parse(propsString).getAsJsonObject();
        } catch (Exception ignored) {
        }
    }

    @Override
    public String toString() {
        return "IdentifyModel{" +
                ", vid='" + vid + '\'' +
                ", uid='" + uid + '\'' +
                ", props='" + props + '\'' +
                '}';
    }
}
