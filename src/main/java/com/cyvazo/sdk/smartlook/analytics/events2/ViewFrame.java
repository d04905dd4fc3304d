/*
 * Rectangle held as left, top, width and height in ints, which can be turned into an Android Rect
 * of left, top, right and bottom.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import android.graphics.Rect;

public final class ViewFrame {
    public int x;
    public int y;
    public int w;
    public int h;

    public ViewFrame() {
    }

    public ViewFrame(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Copies the four ints, so a later change to either frame leaves the other as it was.
     */
    public ViewFrame(ViewFrame frame) {
        this(frame.x, frame.y, frame.w, frame.h);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    /**
     * Right is x + w and bottom is y + h; for example x 10, y 20, w 30, h 40 gives Rect(10, 20,
     * 40, 60).
     */
    public Rect getRectangle() {
        return new Rect(x, y, x + w, y + h);
    }

    @Override
    public String toString() {
        return "ViewFrame{" +
                "x=" + x +
                ", y=" + y +
                ", w=" + w +
                ", h=" + h +
                '}';
    }
}
