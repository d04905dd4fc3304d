/*
 * Pairs a screen orientation value with a time the caller supplies; neither value is checked.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

public final class OrientationEvent {
    public long time;
    public int orientation;

    public OrientationEvent(long time, int orientation) {
        this.time = time;
        this.orientation = orientation;
    }
}
