/*
 * Value object that carries the app id, the OS name, the SDK version and the app version for the
 * init request; the constructor sets the fields once, and there are no getters.
 */
package com.cyvazo.sdk.smartlook.model;

/**
 * Body for the init (check) call.
 */
public final class CheckRequest {
    private String appId;
    private String os;
    private String sdkVersion;
    private String appVersion;

    public CheckRequest(String appId, String os, String sdkVersion, String appVersion) {
        this.appId = appId;
        this.os = os;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
    }

    /**
     * Each string is wrapped in quotes, so a null field prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "CheckRequest{" +
                "appId='" + appId + '\'' +
                ", os='" + os + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", appVersion='" + appVersion + '\'' +
                '}';
    }
}
