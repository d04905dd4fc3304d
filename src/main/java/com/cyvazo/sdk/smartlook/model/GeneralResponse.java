/*
 * Holds a server reply as an ok flag, an error and a message. The identify and update callbacks
 * treat a call as accepted only with HTTP 200 and ok set to true.
 */
package com.cyvazo.sdk.smartlook.model;

public final class GeneralResponse {

    private boolean ok;
    private String error;
    private String message;

    public boolean isOk() {
        return ok;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "GeneralResponse{" +
                "ok=" + ok +
                ", error='" + error + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
