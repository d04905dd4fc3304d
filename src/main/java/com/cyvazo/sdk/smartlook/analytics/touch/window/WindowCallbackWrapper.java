/*
 * Base Window.Callback that forwards each callback to the one it replaced, so installing it leaves
 * the window's behaviour unchanged. When there is no delegate, boolean methods return false,
 * object methods return null and void methods do nothing. It extends GestureDetector so subclasses
 * can run touches through gesture detection before forwarding. Touch dispatch gets one delayed
 * retry if the delegate throws.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.window;

import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.cyvazo.sdk.smartlook.analytics.gesture.GestureDetector;

public abstract class WindowCallbackWrapper extends GestureDetector implements Window.Callback {

    private final Window.Callback delegate;

    /**
     * The delegate may be null.
     */
    WindowCallbackWrapper(Window.Callback delegate) {
        this.delegate = delegate;
    }

    /**
     * The short-circuit skips a null delegate and reports the key as not handled.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return delegate != null && delegate.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate != null && delegate.dispatchKeyShortcutEvent(event);
    }

    /**
     * If the delegate throws, the same event is dispatched one more time after a pause. See
     * redispatchTouchEvent.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // A null delegate returns false without throwing, so the catch only sees exceptions
            // from a real delegate.
            return delegate != null && delegate.dispatchTouchEvent(event);
        } catch (Exception e) {
            return redispatchTouchEvent(event);
        }
    }

    @Override public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate != null && delegate.dispatchTrackballEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate != null && delegate.dispatchGenericMotionEvent(event);
    }

    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate != null && delegate.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * A null view lets the window create its default panel view.
     */
    @Nullable @Override public View onCreatePanelView(int featureId) {
        return delegate != null ? delegate.onCreatePanelView(featureId) : null;
    }

    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate != null && delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate != null && delegate.onPreparePanel(featureId, view, menu);
    }

    @Override public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate != null && delegate.onMenuOpened(featureId, menu);
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate != null && delegate.onMenuItemSelected(featureId, item);
    }

    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (delegate != null)
            delegate.onWindowAttributesChanged(attrs);
    }

    @Override public void onContentChanged() {
        if (delegate != null)
            delegate.onContentChanged();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (delegate != null)
            delegate.onWindowFocusChanged(hasFocus);
    }

    @Override public void onAttachedToWindow() {
        if (delegate != null)
            delegate.onAttachedToWindow();
    }

    @Override public void onDetachedFromWindow() {
        if (delegate != null)
            delegate.onDetachedFromWindow();
    }

    @Override public void onPanelClosed(int featureId, Menu menu) {
        if (delegate != null)
            delegate.onPanelClosed(featureId, menu);
    }

    @Override public boolean onSearchRequested() {
        return delegate != null && delegate.onSearchRequested();
    }

    @Override public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate != null && delegate.onSearchRequested(searchEvent);
    }

    /**
     * A null result lets the window start its default action mode.
     */
    @Nullable @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate != null ? delegate.onWindowStartingActionMode(callback) : null;
    }

    @Nullable @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate != null ? delegate.onWindowStartingActionMode(callback, type) : null;
    }

    @Override public void onActionModeStarted(ActionMode mode) {
        if (delegate != null)
            delegate.onActionModeStarted(mode);
    }

    @Override public void onActionModeFinished(ActionMode mode) {
        if (delegate != null)
            delegate.onActionModeFinished(mode);
    }

    /**
     * The delegate is non-null here, since only the catch in dispatchTouchEvent calls this. An
     * exception from the second dispatch is not caught; an interrupt during the 150 ms wait skips
     * the retry and returns false.
     */
    private boolean redispatchTouchEvent(MotionEvent event) {
        boolean status = false;

        try {
            Thread.sleep(150);

            status = delegate.dispatchTouchEvent(event);
        } catch (InterruptedException ok) {
            // just finish
        }

        return status;
    }
}
