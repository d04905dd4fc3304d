/*
 * Holds a mutable width and height, and derives a maximum video size from the tracked decor size
 * by converting pixels to inches through the screen DPI and scaling at 200 units per inch.
 */
package com.cyvazo.sdk.smartlook.analytics.overlay;

import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.ObjectFormatter;
import com.cyvazo.sdk.smartlook.util.ScreenMetrics;

public class VideoSize {
    private static final String TAG = VideoSize.class.getSimpleName();

    private int width;
    private int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @NonNull
    public static VideoSize computeMaxVideoSize() {
        // Each axis uses its own DPI, and the product is truncated to int. For example, 1440 px
        // wide at 480 dpi is 3 inches, giving a width of 600.
        int width = (int) (ViewTracker.decorSize.x / ScreenMetrics.getDpiX() * 200.0F);
        int height = (int) (ViewTracker.decorSize.y / ScreenMetrics.getDpiY() * 200.0F);
        VideoSize videoSize = new VideoSize(width, height);
        Logger.debug(TAG, "Max video size: " + ObjectFormatter.format(videoSize));
        return videoSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;

    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
