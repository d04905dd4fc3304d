package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * Record part of a video upload: the recording's name, its start and its duration.
 */
public final class RecordData {
    /**
     * The fields have no getters and are written only by the constructor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String name;
    @SuppressWarnings("FieldCanBeLocal")
    private long start;
    @SuppressWarnings("FieldCanBeLocal")
    private long duration;

    public RecordData(String name, long start, long duration) {
        this.name = name;
        this.start = start;
        this.duration = duration;
    }
}
