/*
 * Builds one record of a view interaction. Each construction draws a fresh random id, and the
 * frame, names, type, time and duration are stored as passed. The private fields have no getters,
 * so their values leave the object only through Gson's reflective serialization and through
 * toString.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import com.cyvazo.sdk.smartlook.util.FileUtils;

/**
 * A click or focus on a view. Serialized with Gson; events.SelectorEvent reads the same keys back
 * from that JSON.
 */
public final class SelectorEvent {
    public String id; // unique
    public ViewFrame view_frame;
    /**
     * Gson reads these private fields by reflection and uses each field name as its JSON key, so
     * renaming a field changes the key in the output.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String selector_name;
    @SuppressWarnings("FieldCanBeLocal")
    private String vc_class_name;
    @SuppressWarnings("FieldCanBeLocal")
    private String instance_class_name;
    @SuppressWarnings("FieldCanBeLocal")
    private String type;
    public long time;
    public long duration;

    /**
     * Time and duration are taken as given rather than stamped here, so the caller decides the
     * clock and the unit.
     */
    public SelectorEvent(ViewFrame view_frame, String selector_name, String vc_class_name, String instance_class_name,
                         String type, long time, long duration) {
        // A new 10-character URL-safe id is drawn on each construction, so two events built from
        // equal arguments still differ by id.
        this.id = FileUtils.randomUrlSafeString(10);
        this.view_frame = view_frame;
        this.selector_name = selector_name;
        this.vc_class_name = vc_class_name;
        this.instance_class_name = instance_class_name;
        this.type = type;
        this.time = time;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "SelectorEvent{" +
                "id='" + id + '\'' +
                ", view_frame=" + view_frame +
                ", selector_name='" + selector_name + '\'' +
                ", vc_class_name='" + vc_class_name + '\'' +
                ", instance_class_name='" + instance_class_name + '\'' +
                ", type='" + type + '\'' +
                ", time=" + time +
                ", duration=" + duration +
                '}';
    }
}
