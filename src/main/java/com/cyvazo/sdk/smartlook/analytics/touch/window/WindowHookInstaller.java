/*
 * Installs a WindowTouchCallback on a Window so touches in that window reach a GestureListener,
 * with the window's current callback becoming its delegate.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.window;

import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.gesture.GestureSource;

public final class WindowHookInstaller extends GestureSource {

    private Window window;

    public WindowHookInstaller(Window window) {
        this.window = window;
    }

    // 0: wrapper installed, 1: already installed
    @Override public final int registerListener(GestureListener listener) {
        Window.Callback currentCallback = window.getCallback();

        // Checking the type keeps repeated registration from nesting wrappers and reporting each
        // touch more than once.
        if (!(currentCallback instanceof WindowTouchCallback)) {
            window.setCallback(new WindowTouchCallback(currentCallback, listener));

            return 0;
        } else {
            return 1;
        }
    }
}
