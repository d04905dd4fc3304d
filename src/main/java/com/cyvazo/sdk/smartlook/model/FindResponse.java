package com.cyvazo.sdk.smartlook.model;

/**
 * Response to the find call: the session id and the recording id that uploads are tagged with.
 */
public final class FindResponse {
    /**
     * There is no constructor or setter, so these are set only by reflection; left unset, ok reads
     * false and sid and rid read null.
     */
    private boolean ok;
    private String sid;
    private String rid;

    public boolean isOk() {
        return ok;
    }

    public String getSid() {
        return sid;
    }

    public String getRid() {
        return rid;
    }

    @Override
    public String toString() {
        return "FindResponse{" +
                "ok=" + ok +
                ", sid='" + sid + '\'' +
                ", rid='" + rid + '\'' +
                '}';
    }
}
