/*
 * Window callback that runs each touch through gesture detection before the window handles it, and
 * forwards the taps, moves and pointer changes found to one GestureListener. Every other callback
 * passes through WindowCallbackWrapper to the original callback.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.window;

import android.view.MotionEvent;
import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.gesture.GestureSource;

public final class WindowTouchCallback extends WindowCallbackWrapper implements Window.Callback {

    private GestureSource.GestureListener listener;

    WindowTouchCallback(Window.Callback delegate, GestureSource.GestureListener listener) {
        super(delegate);

        this.listener = listener;
    }

    @Override public final boolean dispatchTouchEvent(MotionEvent event) {
        // Detection runs before dispatch, so the gesture is seen even when the delegate consumes
        // the event or throws.
        handleTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    @Override protected final void onTap(MultiTouchEvent touchEvent) {
        listener.onTap(touchEvent);
    }

    @Override protected final void onMove(MultiTouchEvent touchEvent) {
        listener.onMove(touchEvent);
    }

    @Override protected final void onNewPointer(MultiTouchEvent touchEvent) {
        listener.onNewPointer(touchEvent);
    }

    @Override protected final void onPointerRemoved(MultiTouchEvent touchEvent) {
        listener.onPointerRemoved(touchEvent);
    }
}
