/*
 * Holds one activity appearance: timestamp, class name, type, state, duration and a generated id.
 * SessionData later shifts time by the session start, and toString is the only member here that
 * reads the private fields.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.util.FileUtils;

public final class ActiveActivity {
    /**
     * Left mutable: SessionData.normalizeActiveActivities rewrites it in place as an offset from
     * session_start.
     */
    public long time;
    public String id; // unique
    @SuppressWarnings("FieldCanBeLocal")
    private String vc_class_name;
    @SuppressWarnings("FieldCanBeLocal")
    private ActiveType type;
    @SuppressWarnings("FieldCanBeLocal")
    private ActiveState state;
    @SuppressWarnings("FieldCanBeLocal")
    private long duration;

    @SuppressWarnings("WeakerAccess")
    public ActiveActivity(long timestamp, String vc_class_name, ActiveType type, ActiveState state, long duration) {
        this.time = timestamp;
        this.vc_class_name = vc_class_name;
        // Generated for each instance by FileUtils with argument 10, never taken from the caller.
        this.id = FileUtils.randomUrlSafeString(10);
        this.type = type;
        this.state = state;
        this.duration = duration;
    }

    @NonNull
    @Override
    public String toString() {
        return "ActiveActivity{" +
                "time=" + time +
                ", vc_class_name='" + vc_class_name + '\'' +
                ", duration=" + duration +
                ", id='" + id + '\'' +
                ", type=" + type +
                ", state=" + state +
                '}';
    }
}
