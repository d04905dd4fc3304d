/*
 * Turns a stream of Android MotionEvents into four abstract callbacks (tap, move, new pointer and
 * pointer removed), with each point shifted into raw screen coordinates. A subclass feeds every
 * event through handleTouchEvent and implements the callbacks. A down resets the per-gesture
 * state: start and last positions per pointer id, one summed travel distance, the tap flag and a
 * view-to-screen offset. Moves add each pointer's step to the shared travel; passing tapSlop
 * cancels the tap and every dragSlop of travel emits a move. Up or cancel then emits either a tap
 * at the start positions or a final move at the current positions.
 */
package com.cyvazo.sdk.smartlook.analytics.gesture;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPoint;
import com.cyvazo.sdk.smartlook.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns raw MotionEvents into tap, move, new pointer and pointer removed callbacks with points in
 * raw screen coordinates.
 */
public abstract class GestureDetector {

    /**
     * Three percent of the ScreenMetrics diagonal, fixed when the class loads; with a diagonal of
     * 2000, the tap is cancelled once summed travel reaches 60.
     */
    private final static float tapSlop = ScreenMetrics.getDiagonal() * 0.03f;
    /**
     * Seven percent of the diagonal; with a diagonal of 2000, a move fires for every 140 of summed
     * travel.
     */
    private final static float dragSlop = ScreenMetrics.getDiagonal() * 0.07f;

    /**
     * Both maps are keyed by pointer id and replaced with new maps on each down. Entries are added
     * on down and pointer down, and nothing removes them during a gesture.
     */
    private Map<Integer, PointerPosition> startPointers, lastPointers;
    /**
     * travelDistance is one total shared by all pointers, not a value per pointer. The offsets are
     * added to view-relative coordinates to get screen coordinates.
     */
    private float travelDistance, offsetX, offsetY;
    private boolean isTap;

    private final class PointerPosition {
        public float x, y;
        PointerPosition(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    protected void handleTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits from getAction, so the down and up of a second
        // finger match the POINTER cases. Actions not listed below are ignored.
        int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            // Cancel is treated like up, so a cancelled gesture still reports a tap or a final
            // move.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
        }
    }

    @SuppressLint("UseSparseArrays")
    private void onTouchDown(MotionEvent event) {
        int pId = event.getPointerId(0);
        float eventX = event.getX(0);
        float eventY = event.getY(0);

        // The offset is taken once from pointer 0 and reused for every pointer for the whole
        // gesture. For example, a view at screen x 100 touched at x 50 gives raw 150 and an offset
        // of 100.
        offsetX = event.getRawX() - eventX;
        offsetY = event.getRawY() - eventY;

        startPointers = new HashMap<>();
        lastPointers = new HashMap<>();
        startPointers.put(pId, new PointerPosition(eventX, eventY));
        lastPointers.put(pId, new PointerPosition(eventX, eventY));
        travelDistance = 0;
        isTap = true;
    }

    private void onTouchMove(MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            // Created lazily so a move that arrives before any down still works; startPointers
            // stays null in that case.
            if (lastPointers == null) {
                lastPointers = new HashMap<>();
            }
            int pId = event.getPointerId(i);
            PointerPosition currentP = new PointerPosition(event.getX(i), event.getY(i));
            PointerPosition lastP = lastPointers.get(pId);
            // A pointer's first sighting adds no travel because there is no earlier position to
            // measure from.
            if (lastP != null) {
                travelDistance += distanceBetween(lastP, currentP);
            }
            // Once cleared, isTap stays false until the next down resets it.
            if (isTap && travelDistance >= tapSlop) {
                isTap = false;
            }
            // Resetting here makes a long drag emit a move for every dragSlop of accumulated
            // travel.
            if (travelDistance >= dragSlop) {
                // With dragSlop 140 and steps of 50, the third step brings travel to 150, a move
                // fires, and the 10 above the slop is dropped.
                travelDistance = 0f;
                onMove(new MultiTouchEvent(
                        currentTouchPoints(event)
                ));
            }
            // The position is stored after the checks, so the next move measures its step from
            // here.
            lastPointers.put(pId, currentP);
        }
    }

    private void onTouchUp(MotionEvent event) {
        // A tap reports the start positions of every pointer seen in the gesture, including
        // pointers that lifted earlier, since pointer up does not remove map entries.
        if (isTap) {
            onTap(new MultiTouchEvent(
                    snapshotTouchPoints(startPointers)
            ));
        } else {
            // A gesture that is not a tap ends with a move at the pointers' positions in the up
            // event.
            onMove(new MultiTouchEvent(
                    currentTouchPoints(event)
            ));
        }
    }

    private void onPointerDown(MotionEvent event) {
        // The action index names the pointer that went down. startPointers must already exist
        // from a down.
        int index = event.getActionIndex();
        int pId = event.getPointerId(index);
        PointerPosition position = new PointerPosition(event.getX(index), event.getY(index));
        // The same PointerPosition goes into both maps. Moves replace lastPointers entries with
        // new objects rather than changing them, so the start position stays intact.
        startPointers.put(pId, position);
        lastPointers.put(pId, position);
        onNewPointer(new MultiTouchEvent(
                currentTouchPoints(event)
        ));
    }

    private void onPointerUp(MotionEvent event) {
        // A pointer-up event still lists the lifting pointer, so the removed pointer is among the
        // reported points.
        onPointerRemoved(new MultiTouchEvent(
                currentTouchPoints(event)
        ));
    }

    /**
     * Euclidean distance; from (0,0) to (3,4) gives 5.
     */
    private float distanceBetween(PointerPosition position1, PointerPosition position2) {
        float deltaX = Math.abs(position2.x - position1.x);
        float deltaY = Math.abs(position2.y - position1.y);
        return (float) Math.hypot(deltaX, deltaY);
    }

    private List<TouchPoint> currentTouchPoints(MotionEvent motionEvent) {
        List<TouchPoint> touchPoints = new ArrayList<>();

        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            int pointerId = motionEvent.getPointerId(i);
            // The int cast truncates toward zero, so 10.7 becomes 10.
            touchPoints.add(new TouchPoint((int) (motionEvent.getX(i) + offsetX), (int) (motionEvent.getY(i) + offsetY), pointerId));
        }
        return touchPoints;
    }

    private List<TouchPoint> snapshotTouchPoints(Map<Integer, PointerPosition> data) {
        List<TouchPoint> touchPoints = new ArrayList<>();

        for (Map.Entry<Integer, PointerPosition> entry : data.entrySet()) {
            int pointerId = entry.getKey();
            PointerPosition pointerPosition = entry.getValue();

            if (pointerPosition == null) {
                continue;
            }
            touchPoints.add(new TouchPoint((int) (pointerPosition.x + offsetX), (int) (pointerPosition.y + offsetY), pointerId));
        }

        return touchPoints;
    }

    //region Abstract Methods
    protected abstract void onTap(MultiTouchEvent event);
    protected abstract void onMove(MultiTouchEvent event);
    protected abstract void onNewPointer(MultiTouchEvent event);
    protected abstract void onPointerRemoved(MultiTouchEvent event);
    //endregion Abstract Methods
}
