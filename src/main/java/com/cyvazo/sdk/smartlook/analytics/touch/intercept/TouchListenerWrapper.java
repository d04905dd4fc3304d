/*
 * Sits in a touch-listener slot and runs each event through the inherited gesture detection, then
 * hands it to the listener it replaced. Detection calls onTap, onMove, onNewPointer and
 * onPointerRemoved, and each forwards to the GestureListener.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.intercept;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.gesture.GestureDetector;
import com.cyvazo.sdk.smartlook.analytics.gesture.GestureSource;

public final class TouchListenerWrapper extends GestureDetector implements OnTouchListener {

    private OnTouchListener wrappedListener;

    private GestureSource.GestureListener eventListener;

    TouchListenerWrapper(OnTouchListener delegate, GestureSource.GestureListener listener) {
        this.wrappedListener = delegate;
        eventListener = listener;
    }

    @Override public final boolean onTouch(View v, MotionEvent event) {
        handleTouchEvent(event);

        // Without a previous listener the event is reported as not consumed; otherwise that
        // listener's answer is returned unchanged.
        return wrappedListener != null && wrappedListener.onTouch(v, event);
    }

    @Override protected final void onTap(MultiTouchEvent touchEvent) {
        eventListener.onTap(touchEvent);
    }

    @Override protected final void onMove(MultiTouchEvent touchEvent) {
        eventListener.onMove(touchEvent);
    }

    @Override protected final void onNewPointer(MultiTouchEvent touchEvent) {
        eventListener.onNewPointer(touchEvent);
    }

    @Override protected final void onPointerRemoved(MultiTouchEvent touchEvent) {
        eventListener.onPointerRemoved(touchEvent);
    }
}
