/*
 * Snapshot of the pointers of one touch, stamped with the wall-clock time at the moment it is
 * built.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import java.util.List;

public final class MultiTouchEvent {
    public List<TouchPoint> touches;
    public long time;

    public MultiTouchEvent(List<TouchPoint> touches) {
        this.touches = touches;
        this.time = System.currentTimeMillis();
    }
}
