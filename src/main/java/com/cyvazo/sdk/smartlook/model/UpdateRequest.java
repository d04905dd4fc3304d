package com.cyvazo.sdk.smartlook.model;

/**
 * Body for the update call: one key and value for the visitor's session.
 */
public final class UpdateRequest {
    /**
     * One key and one value per instance; the fields have no getters.
     */
    private String vid;
    private String sid;
    private String key;
    private String value;

    public UpdateRequest(String vid, String sid, String key, String value) {
        this.vid = vid;
        this.sid = sid;
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "UpdateRequest{" +
                "vid='" + vid + '\'' +
                ", sid='" + sid + '\'' +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
