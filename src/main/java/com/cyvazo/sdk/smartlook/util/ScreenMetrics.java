/*
 * Caches the real display size in pixels from the first Activity given to initScreenSize. Until
 * then, and below API 17 where getRealSize is unavailable, width and height fall back to the
 * system display metrics.
 */
package com.cyvazo.sdk.smartlook.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public abstract class ScreenMetrics {

    private ScreenMetrics() {
    }

    /**
     * -1 means not yet measured; once either value is set, initScreenSize returns early on every
     * later call.
     */
    private static float width = -1;
    private static float height = -1;

    //<editor-fold desc="Init">
    public static void initScreenSize(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;
        if ((width != -1) || (height != -1)) return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point xy = new Point();

        display.getRealSize(xy);

        width = xy.x;
        height = xy.y;
    }
    //</editor-fold>

    //<editor-fold desc="Getters">
    public static float getWidth() {
        return (width == -1)
                ? Resources.getSystem().getDisplayMetrics().widthPixels
                : width;
    }

    public static float getHeight() {
        return (height == -1)
                ? Resources.getSystem().getDisplayMetrics().heightPixels
                : height;
    }

    public static float getDiagonal() {
        // Built from the width and height getters, so it uses the cached size once filled: 1080 ×
        // 1920 gives about 2202.9 pixels.
        return (float) Math.hypot(getWidth(), getHeight());
    }

    public static float getDpiX() {
        return Resources.getSystem().getDisplayMetrics().xdpi;
    }

    public static float getDpiY() {
        return Resources.getSystem().getDisplayMetrics().ydpi;
    }

    public static int getOrientation() {
        // Returns a Configuration orientation constant taken from the system resources.
        return Resources.getSystem().getConfiguration().orientation;
    }
    //</editor-fold>

}
