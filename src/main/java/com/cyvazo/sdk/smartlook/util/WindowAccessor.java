package com.cyvazo.sdk.smartlook.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Reads the window manager's hidden state by reflection: the same fields that
 * WindowScreenshot.collectWindows reads.
 */
public abstract class WindowAccessor {

    private WindowAccessor() {
    }

    /**
     * @return the WindowManagerGlobal behind the activity's window manager
     */
    public static Object getWindowManager(Activity activity) throws NoSuchFieldException, IllegalAccessException {
        // Up to Jelly Bean (API 16) the field is named mWindowManager; from API 17 on it is
        // mGlobal.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return ReflectionUtils.getFieldValue("mWindowManager", activity.getWindowManager());
        }
        return ReflectionUtils.getFieldValue("mGlobal", activity.getWindowManager());
    }

    public static Object[] getViewRoots(Object windowManager) throws NoSuchFieldException, IllegalAccessException {
        Object roots = ReflectionUtils.getFieldValue("mRoots", windowManager);
        // From KitKat (API 19) mRoots is a List, and before that an array. Either way the caller
        // gets an Object[], a new one in the list case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ((List<?>) roots).toArray();
        }
        return (Object[]) roots;
    }

    public static WindowManager.LayoutParams[] getLayoutParams(Object windowManager) throws NoSuchFieldException, IllegalAccessException {
        Object params = ReflectionUtils.getFieldValue("mParams", windowManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The typed array is sized to the list, so toArray fills it and returns that same
            // array.
            return ((List<?>) params).toArray(new WindowManager.LayoutParams[((List<?>) params).size()]);
        }
        return (WindowManager.LayoutParams[]) params;
    }

    public static View getView(Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
        return (View) ReflectionUtils.getFieldValue("mView", viewRoot);
    }

    /**
     * @return the window's left and top on screen, from the view root's attach info
     */
    public static Point getPosition(Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
        Object attachInfo = ReflectionUtils.getFieldValue("mAttachInfo", viewRoot);
        // The int fields come back boxed, and the casts to Integer unbox them. A view root with no
        // attach info throws NullPointerException in these lookups.
        return new Point((Integer) ReflectionUtils.getFieldValue("mWindowLeft", attachInfo),
                (Integer) ReflectionUtils.getFieldValue("mWindowTop", attachInfo));
    }

    public static Rect getFrame(Object viewRoot) throws NoSuchFieldException, IllegalAccessException {
        return (Rect) ReflectionUtils.getFieldValue("mWinFrame", viewRoot);
    }

    /**
     * @return the window of a decor view, or null for any other view
     */
    public static Window getWindow(View view) {
        try {
            Object window = ReflectionUtils.getFieldValue("mWindow", view);
            // Unlike the methods above, this gives null instead of an exception for a view without
            // the field or one holding another type.
            return window instanceof Window ? (Window) window : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the popup window that owns a popup's decor view, or null for any other view
     */
    public static PopupWindow getPopupWindow(View view) {
        try {
            // this$0 is the field through which an inner class instance holds its outer one. Only
            // a view whose outer instance is a PopupWindow yields a result.
            Object popupWindow = ReflectionUtils.getFieldValue("this$0", view);
            return popupWindow instanceof PopupWindow ? (PopupWindow) popupWindow : null;
        } catch (Exception e) {
            return null;
        }
    }
}
