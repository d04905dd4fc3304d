/*
 * Hooks a PopupWindow's touch interceptor so touches inside the popup reach a GestureListener.
 * registerListener reads the current interceptor from a private field by reflection. Unless it is
 * already a TouchListenerWrapper, it installs a wrapper that detects gestures and then passes each
 * event on to the previous interceptor.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.intercept;

import android.view.View.OnTouchListener;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.gesture.GestureSource;
import com.cyvazo.sdk.smartlook.util.ReflectionUtils;

public final class PopupTouchHookInstaller extends GestureSource {

    private PopupWindow popupWindow;

    public PopupTouchHookInstaller(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    // 0: wrapper installed, 1: already installed, 2: current interceptor not readable
    @Override public final int registerListener(GestureListener listener) {
        // Stays 2 when the field cannot be read, and then nothing is installed.
        int status = 2;
        OnTouchListener currentTouchListener;

        try {
            currentTouchListener = getInterceptor();
        } catch (Exception e) {
            return status;
        }

        // Checking the type keeps a second call from wrapping the wrapper, which would report each
        // touch twice.
        if (!(currentTouchListener instanceof TouchListenerWrapper)) {
            setInterceptor(new TouchListenerWrapper(currentTouchListener, listener));
            status = 0;
        } else {
            status = 1;
        }

        return status;
    }

    private void setInterceptor(OnTouchListener listener) {
        popupWindow.setTouchInterceptor(listener);
    }

    private OnTouchListener getInterceptor() throws NoSuchFieldException, IllegalAccessException {
        return (OnTouchListener) ReflectionUtils.getFieldValue("mTouchInterceptor", popupWindow);
    }
}
