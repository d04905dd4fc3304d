/*
 * Maps each view to a gesture source: a window hook when a Window is found for it, a popup hook
 * when a PopupWindow is found, and otherwise null. The result matches the input index by index.
 */
package com.cyvazo.sdk.smartlook.analytics.gesture;

import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.touch.intercept.PopupTouchHookInstaller;
import com.cyvazo.sdk.smartlook.analytics.touch.window.WindowHookInstaller;
import com.cyvazo.sdk.smartlook.util.WindowAccessor;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewWindowMapper {
    /**
     * The private constructor, together with the abstract modifier, keeps the class from being
     * instantiated.
     */
    private ViewWindowMapper() {
    }

    public static List<GestureSource> toWindowWrappers(List<View> sourceViews) {
        List<GestureSource> toReturn = new ArrayList<>();
        for (View view : sourceViews) {
            Window window;
            PopupWindow popupWindow;
            if ((window = WindowAccessor.getWindow(view)) != null) {
                toReturn.add(new WindowHookInstaller(window));
            } else if ((popupWindow = WindowAccessor.getPopupWindow(view)) != null) {
                toReturn.add(new PopupTouchHookInstaller(popupWindow));
            } else {
                // Null keeps the positions aligned with sourceViews, so callers must handle null
                // entries.
                toReturn.add(null);
            }
        }
        return toReturn;
    }

}
