package com.cyvazo.sdk.smartlook.analytics.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.overlay.ScreenNames;

import java.lang.ref.WeakReference;

/**
 * Observes soft keyboard visibility. Announces when keyboard changed.
 */
@SuppressWarnings({"WeakerAccess", "unused", "deprecation"})
public abstract class KeyboardObserver {
    // Held weakly, so the layout listener stays alive only while the decor view's tree observer
    // keeps it registered; a second startObserving overwrites this reference without removing the
    // earlier listener.
    private static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef = null;
    // Shared by every listener: the frame of the last keyboard show is reused as the frame
    // reported on hide.
    private static ViewFrame lastFrame = null;

    private KeyboardObserver() {}

    /**
     * Starts listening for soft input visibility changes in application window.
     *
     * @param keyboardCallback - Callback that gets triggered after soft keyboard changed.
     * @return Result of observation. 0 - OK; 1 - activity invalid or null; 2 - wrong window flags; 3 - couldn't load decorView.
     */
    public static int startObserving(Activity activity, final KeyboardCallback keyboardCallback) {
        // invalid activity check
        if (activity == null) {
            return 1;
        }

        Window window = activity.getWindow();
        // Only the adjust part of softInputMode is compared, so state and navigation flags (for
        // example resize plus always visible) are accepted with it.
        int softInputMode = window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;

        // soft input set correctly for our functionality
        if (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE != softInputMode &&
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED != softInputMode &&
                WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION != softInputMode) {
            return 2;
        }

        // get correct root view
        final View decorView = ScreenNames.getContentView(activity);
        if (decorView == null) {
            return 3;
        }

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = createLayoutListener(keyboardCallback, decorView);

        // The listener is registered before the reference is stored; stopObserving can only remove
        // the listener whose reference is still held here.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        listenerRef = new WeakReference<>(layoutListener);

        // OK
        return 0;
    }

    /**
     * Stops listening for soft keyboard visibility changes.
     *
     * @param activity - Activity in which we were listening for keyboard.
     */
    public static void stopObserving(Activity activity) {
        if (listenerRef != null) {
            ViewTreeObserver.OnGlobalLayoutListener listener = listenerRef.get();

            // The decor view is looked up again from the given activity, so passing a different
            // activity than the one observed removes nothing from the observed view, yet the
            // reference is still cleared.
            final View decorView = ScreenNames.getContentView(activity);
            if (decorView != null)
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);

            listenerRef.clear();
            listenerRef = null;
        }
    }

    @NonNull
    private static ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final KeyboardCallback keyboardCallback,
                                                                                final View decorView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private boolean keyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                // retrieve newly laid frame
                decorView.getWindowVisibleDisplayFrame(visibleFrame);

                // calculate root view height
                int rootViewHeight = decorView.getRootView().getHeight();

                // visible boolean
                boolean currentlyKeyboardVisible = rootViewHeight - visibleFrame.height() > (rootViewHeight * 0.15);

                // only when layout is changed
                if (currentlyKeyboardVisible != keyboardVisible) {
                    // save
                    keyboardVisible = currentlyKeyboardVisible;

                    // hide vs show
                    String type = describeState(currentlyKeyboardVisible);

                    ViewFrame frame = computeFrame(rootViewHeight, visibleFrame, currentlyKeyboardVisible);

                    keyboardCallback.onKeyboardChanged(type, frame);
                }
            }
        };
    }

    private static String describeState(boolean currentlyKeyboardVisible) {
        return currentlyKeyboardVisible ? KeyboardEvent.KEYBOARD_VISIBLE : KeyboardEvent.KEYBOARD_HIDDEN;
    }

    // On show, the keyboard frame spans from the visible frame's bottom to the root bottom, full
    // visible width. For example, root 2000, visible bottom 1100, left 0, right 1080 gives x 0, y
    // 1100, w 1080, h 900.
    private static ViewFrame computeFrame(int rootViewHeight, Rect visibleFrame, boolean currentlyKeyboardVisible) {
        ViewFrame frame;
        if (currentlyKeyboardVisible) {
            lastFrame = new ViewFrame(visibleFrame.left,
                    visibleFrame.bottom,
                    visibleFrame.right - visibleFrame.left,
                    rootViewHeight - visibleFrame.bottom);
            // A copy is handed out on show, so later scaling of the reported frame does not alter
            // lastFrame.
            frame = new ViewFrame(lastFrame);
        } else {
            // On hide, lastFrame itself is returned rather than a copy, so a caller that mutates
            // this frame also changes lastFrame and every later hide frame. With no prior show, an
            // empty frame is returned.
            frame = lastFrame == null ? new ViewFrame() : lastFrame;
        }
        return frame;
    }

    public interface KeyboardCallback {
        void onKeyboardChanged(String type, ViewFrame frame);
    }
}
