/*
 * Builds a session's event payload and rewrites its events in place on construction: timestamps
 * become offsets, and frame and touch coordinates are scaled from the decor view's size to the
 * video size. The constructor stores the caller's lists, fetches custom events through Tracker and
 * calls normalize once. orientationAtTime reads the orientation events to choose which
 * OrientationRatios pair applies to each event.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.ObjectFormatter;
import com.cyvazo.sdk.smartlook.util.ScreenMetrics;

import java.util.ArrayList;

public class SessionData {
    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;
    private long session_duration;
    private long session_start;
    private String sessionName;
    private int videoHeight;
    private int videoWidth;
    private ArrayList<MultiTouchEvent> multi_touches;
    private ArrayList<SelectorEvent> selector_events;
    private ArrayList<ActiveActivity> vc_appear_events;
    private ArrayList<KeyboardEvent> keyboard_events;
    private ArrayList<OrientationEvent> orientation_events;
    private ArrayList<BaseEvent> custom_events;

    /**
     * Each of the five event lists must be non-null, since normalize walks all of them. Their
     * elements change in place, so building a second SessionData over the same objects shifts and
     * scales them again.
     */
    public SessionData(ArrayList<MultiTouchEvent> multi_touches,
                       ArrayList<SelectorEvent> selector_events,
                       ArrayList<ActiveActivity> vc_appear_events,
                       ArrayList<KeyboardEvent> keyboard_events,
                       long session_duration,
                       long session_start,
                       ArrayList<OrientationEvent> orientation_events,
                       String sessionName,
                       int recordCounter,
                       long sessionCrop) {

        this.multi_touches = multi_touches;
        this.selector_events = selector_events;
        this.vc_appear_events = vc_appear_events;
        this.keyboard_events = keyboard_events;
        this.session_duration = session_duration;
        this.session_start = session_start;
        this.orientation_events = orientation_events;
        this.sessionName = sessionName;
        // Custom events are pulled at construction by session name, from the folder of
        // recordCounter, instead of being passed in like the other lists.
        this.custom_events = Tracker.collectCustomEvents(sessionName, recordCounter);
        // These video sizes come from DeviceInfo, while the scaling ratios below read
        // AnalyticsConfigurator's video size.
        this.videoHeight = DeviceInfo.getVideoHeight();
        this.videoWidth = DeviceInfo.getVideoWidth();

        normalize(sessionCrop);
    }

    private void normalize(long sessionCrop) {
        // Ratios use the orientation and decor size at construction, not at each event's time;
        // each event's orientation only selects which of the two stored pairs applies.
        OrientationRatios orientationRatios = new OrientationRatios(
                ScreenMetrics.getOrientation(),
                ViewTracker.decorSize.x,
                ViewTracker.decorSize.y,
                AnalyticsConfigurator.videoWidth,
                AnalyticsConfigurator.videoHeight);

        normalizeActiveActivities();
        normalizeSelectors(sessionCrop, orientationRatios);
        normalizeMultitouch(sessionCrop, orientationRatios);
        normalizeKeyboardEvent(sessionCrop, orientationRatios);
        // Orientation events are shifted last because orientationAtTime, called by the three
        // passes above, compares their raw times with the events' raw times; shifting them first
        // would mix two time bases.
        normalizeOrientationEvents();
        // session_duration arrives on the same clock as session_start and becomes a length: start
        // 1000 and 61000 give 60000.
        this.session_duration -= this.session_start;
    }

    /**
     * Activity and orientation times are offset by session_start, while selector, touch and
     * keyboard times are offset by sessionCrop.
     */
    private void normalizeActiveActivities() {
        for (ActiveActivity activeActivity : vc_appear_events) {
            activeActivity.time -= this.session_start;
        }
    }
    private void normalizeSelectors(long sessionCrop, OrientationRatios orientationRatios) {
        for (SelectorEvent selectorEvent : selector_events) {
            // Orientation is looked up before the time shift, so both sides of the comparison stay
            // unshifted.
            int orientation = orientationAtTime(selectorEvent.time);

            selectorEvent.time -= sessionCrop;

            normalizeViewFrame("NormalizeSelector",
                    orientationRatios.getRatioX(orientation),
                    orientationRatios.getRatioY(orientation),
                    selectorEvent.view_frame);
        }
    }

    private void normalizeMultitouch(long sessionCrop, OrientationRatios orientationRatios) {
        for (MultiTouchEvent multiTouchEvent : this.multi_touches) {
            int orientation = orientationAtTime(multiTouchEvent.time);

            multiTouchEvent.time -= sessionCrop;
            for (TouchPoint touchPoint : multiTouchEvent.touches) {
                normalizeTouch("NormalizeTouch",
                        orientationRatios.getRatioX(orientation),
                        orientationRatios.getRatioY(orientation),
                        touchPoint);
            }
        }
    }

    private void normalizeOrientationEvents() {
        for (OrientationEvent orientationEvent : orientation_events) {
            orientationEvent.time -= this.session_start;
        }
    }

    private void normalizeKeyboardEvent(long sessionCrop, OrientationRatios orientationRatios) {
        for (KeyboardEvent keyboardEvent : keyboard_events) {
            int orientation = orientationAtTime(keyboardEvent.time);

            keyboardEvent.time -= sessionCrop;

            normalizeViewFrame("NormalizeKeyboardEvent",
                    orientationRatios.getRatioX(orientation),
                    orientationRatios.getRatioY(orientation),
                    keyboardEvent.frame);
        }
    }

    /**
     * Width and x are scaled by ratioX, height and y by ratioY, in place, with before and after
     * values logged under identifier.
     */
    private void normalizeViewFrame(String identifier, float ratioX, float ratioY, ViewFrame viewFrame) {
        Logger.log(identifier, "Before: " + ObjectFormatter.format(viewFrame));
        viewFrame.w *= ratioX;
        viewFrame.h *= ratioY;
        viewFrame.x *= ratioX;
        viewFrame.y *= ratioY;
        Logger.log(identifier, "After: " + ObjectFormatter.format(viewFrame));
    }

    private void normalizeTouch(String identifier, float ratioX, float ratioY, TouchPoint touchPoint) {
        Logger.log(identifier, "Before: " + ObjectFormatter.format(touchPoint));
        touchPoint.x *= ratioX;
        touchPoint.y *= ratioY;
        Logger.log(identifier, "After: " + ObjectFormatter.format(touchPoint));
    }

    /**
     * Walks orientation_events in list order, keeping the latest entry at or before time and
     * stopping at the first later one, so the list must ascend by time. Raw 0 maps to PORTRAIT and
     * anything else to LANDSCAPE; with no earlier entry, or an empty list, PORTRAIT is returned.
     * Entries (100, 0) and (500, 1) give PORTRAIT for 300, LANDSCAPE for 600 and PORTRAIT for 50.
     */
    private int orientationAtTime(long time) {
        int selectorOrientation = 0;
        @SuppressWarnings("ConstantConditions") Integer currentOrientation = null;
        for (OrientationEvent currentOrientationEvent : orientation_events) {
            if (currentOrientationEvent.time <= time) {
                currentOrientation = currentOrientationEvent.orientation == 0
                        ? PORTRAIT
                        : LANDSCAPE;
            } else {
                if (currentOrientation != null) {
                    selectorOrientation = currentOrientation;
                }
                return selectorOrientation;
            }
        }
        if (currentOrientation != null) {
            selectorOrientation = currentOrientation;
        }
        return selectorOrientation;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Returns the length computed in normalize, not the value passed to the constructor.
     */
    public long getSession_duration() {
        return session_duration;
    }

    public long getSession_start() {
        return session_start;
    }

    /**
     * X and Y scale factors per orientation, indexed by PORTRAIT and LANDSCAPE; orientationAtTime
     * yields only those two values, so lookups stay inside the arrays.
     */
    final class OrientationRatios {
        private float[] ratioX = new float[2];
        private float[] ratioY = new float[2];

        public OrientationRatios(int currentOrientation, float currentWidth, float currentHeight, int videoWidth, int videoHeight) {
            // For orientation 0 or 1 the portrait pair is video size over decor size and the
            // landscape pair swaps them: decor 1080x2160 and video 720x1280 give portrait X 0.667,
            // Y 0.593 and landscape X 0.593, Y 0.667.
            if (currentOrientation == LANDSCAPE || currentOrientation == PORTRAIT) {
                this.ratioX[PORTRAIT] = videoWidth / currentWidth;
                this.ratioY[PORTRAIT] = videoHeight / currentHeight;
                this.ratioX[LANDSCAPE] = videoHeight / currentHeight;
                this.ratioY[LANDSCAPE] = videoWidth / currentWidth;
            } else {
                this.ratioX[LANDSCAPE] = videoWidth / currentHeight;
                this.ratioY[LANDSCAPE] = videoHeight / currentWidth;
                this.ratioX[PORTRAIT] = videoHeight / currentWidth;
                this.ratioY[PORTRAIT] = videoWidth / currentHeight;
            }
        }

        public final float getRatioX(int orientation) {
            return this.ratioX[orientation];
        }

        public final float getRatioY(int orientation) {
            return this.ratioY[orientation];
        }
    }
}
