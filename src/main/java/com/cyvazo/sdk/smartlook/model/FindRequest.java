/*
 * Value object for the find request that holds pid, OS name and writer host; the constructor sets
 * them once, and there are no getters or setters.
 */
package com.cyvazo.sdk.smartlook.model;

/**
 * Body for the find call.
 */
public final class FindRequest {
    private String pid;
    private String os;
    private String writerHost;

    public FindRequest(String pid, String os, String writerHost) {
        this.pid = pid;
        this.os = os;
        this.writerHost = writerHost;
    }

    @Override
    public String toString() {
        return "FindRequest{" +
                "pid='" + pid + '\'' +
                ", os='" + os + '\'' +
                ", writerHost='" + writerHost + '\'' +
                '}';
    }
}
