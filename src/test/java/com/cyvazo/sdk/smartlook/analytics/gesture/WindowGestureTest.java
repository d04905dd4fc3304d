/*
 * Robolectric tests of WindowHookInstaller: touches dispatched through a window's callback must
 * reach a registered GestureSource.GestureListener as taps or moves, with the positions they
 * carry.
 */
package com.cyvazo.sdk.smartlook.analytics.gesture;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.touch.window.WindowHookInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WindowGestureTest {

    /**
     * Gesture names and their events are recorded at the same index, so events.get(i) belongs to
     * gestures.get(i).
     */
    private final List<String> gestures = new ArrayList<>();
    private final List<MultiTouchEvent> events = new ArrayList<>();

    private final GestureSource.GestureListener listener = new GestureSource.GestureListener() {
        @Override public void onTap(MultiTouchEvent e) { record("tap", e); }
        @Override public void onMove(MultiTouchEvent e) { record("move", e); }
        @Override public void onNewPointer(MultiTouchEvent e) { record("new pointer", e); }
        @Override public void onPointerRemoved(MultiTouchEvent e) { record("pointer removed", e); }
    };

    private void record(String gesture, MultiTouchEvent event) {
        gestures.add(gesture);
        events.add(event);
    }

    /**
     * Dispatches through whatever callback the window holds now, so after a hook is installed the
     * touch passes through it. A window whose callback is null would fail here unless
     * registerListener put a callback in place.
     */
    private static void touch(Window window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void windowWithoutCallbackStillReportsItsTouches() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        window.setCallback(null);
        new WindowHookInstaller(window).registerListener(listener);

        touch(window, MotionEvent.ACTION_DOWN, 40, 60);
        touch(window, MotionEvent.ACTION_UP, 40, 60);

        assertEquals(1, gestures.size());
        assertEquals("tap", gestures.get(0));
    }

    @Test
    public void hookedWindowReportsTapAtItsStartAndLongDragAsMoves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window window = activity.getWindow();

        // Registering the same listener through a second installer returns 1 instead of 0, yet the
        // single tap below is reported only once.
        assertEquals(0, new WindowHookInstaller(window).registerListener(listener));
        // a second hook keeps the first listener
        assertEquals(1, new WindowHookInstaller(window).registerListener(listener));

        touch(window, MotionEvent.ACTION_DOWN, 40, 60);
        // A move of 2 to 3 pixels still ends as a tap, which is reported at the down position 40,
        // 60 rather than at the up position.
        touch(window, MotionEvent.ACTION_MOVE, 42, 61);
        touch(window, MotionEvent.ACTION_UP, 43, 62);

        assertEquals(1, gestures.size());
        assertEquals("tap", gestures.get(0));
        assertEquals(40, events.get(0).touches.get(0).getX());
        assertEquals(60, events.get(0).touches.get(0).getY());

        // Only gestures is cleared, so events still holds the tap at index 0; that is why the last
        // event, not the first, is checked after the drag.
        gestures.clear();
        touch(window, MotionEvent.ACTION_DOWN, 0, 0);
        // Nineteen moves of 20 pixels each, down to y 400: a drag long enough that no tap is
        // reported, only more than two moves.
        for (int y = 20; y <= 400; y += 20) {
            touch(window, MotionEvent.ACTION_MOVE, 0, y);
        }
        touch(window, MotionEvent.ACTION_UP, 0, 400);

        assertTrue(gestures.size() > 2);
        for (String gesture : gestures) {
            assertEquals("move", gesture);
        }
        assertEquals(400, events.get(events.size() - 1).touches.get(0).getY());
    }
}
