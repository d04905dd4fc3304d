/*
 * Builds selector events for the current screen: a click event for the clickable view found at a
 * touch point, or a focus_start or focus_exit event describing a decor view. Each event is passed
 * through ObjectFormatter.formatEvent before it is returned. The class can also show an overlay: a
 * full-screen popup whose view outlines an event's frame in green and circles the touch point in
 * magenta. The popup is held in one static field and replaced on each showing.
 */
package com.cyvazo.sdk.smartlook.analytics.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPoint;
import com.cyvazo.sdk.smartlook.util.ObjectFormatter;

import java.lang.ref.WeakReference;

@SuppressWarnings("ALL")
public abstract class TouchHighlighter {
    /**
     * The class is abstract and its constructor is private, so it has no instances and every
     * member is reached statically.
     */
    private TouchHighlighter() {
    }

    /**
     * The overlay currently shown. showPopup dismisses it before storing the replacement; if the
     * dismiss throws, it only drops the reference.
     */
    private static PopupWindow popupWindow = null;

    /**
     * Builds a click event for the clickable view at the touch point. Returns null when there is
     * no current activity or no clickable view there.
     */
    public static @Nullable
    SelectorEvent findClickedElement(View decorView, TouchPoint t) {
        // The activity supplies only its simple class name, yet without one no event is built,
        // even when a clickable view lies under the touch.
        Activity activity = SessionManager.getCurrentActivity();
        SelectorEvent event = null;
        if (activity != null) {
            View view = ScreenNames.findClickableAt(decorView, t.getX(), t.getY());
            if (view != null) {
                // The event records the found view's bounds, resource name and class, and the
                // current time. It puts -1 in the slot that createEvent fills from its timestamp
                // argument.
                event = new SelectorEvent(ScreenNames.getBounds(view), ScreenNames.getResourceName(view), activity.getClass().getSimpleName(), view.getClass().getSimpleName(), "click", System.currentTimeMillis(), -1L);
                ObjectFormatter.formatEvent(event);
            }
        }
        return event;
    }

    /**
     * Focus and blur events differ only in label, focus_start or focus_exit. Both describe the
     * decor view itself rather than a view inside it.
     */
    public static @Nullable
    SelectorEvent createFocusEvent(View decorView, WeakReference<Activity> activityRef) {
        return createEvent(activityRef, decorView, "focus_start", -1L);
    }

    public static @Nullable
    SelectorEvent createBlurEvent(View decorView, WeakReference<Activity> activityRef) {
        return createEvent(activityRef, decorView, "focus_exit", -1L);
    }

    public static SelectorEvent createEvent(WeakReference<Activity> activityRef, View decorView, String label, Long timestamp) {
        // A null reference and a reference whose activity has been collected both yield null
        // instead of an exception.
        Activity activity = activityRef == null ? null : activityRef.get();
        SelectorEvent event = null;
        if (activity != null) {
            event = buildEvent(activity, decorView, label, timestamp);
            ObjectFormatter.formatEvent(event);
        }
        return event;
    }

    @NonNull
    private static SelectorEvent buildEvent(Activity activity, View decorView, String label, Long timestamp) {
        // The creation time always comes from the clock here; the caller's timestamp fills only
        // the last field.
        return new SelectorEvent(ScreenNames.getBounds(decorView), ScreenNames.getResourceName(decorView), activity.getClass().getSimpleName(), decorView.getClass().getSimpleName(), label, System.currentTimeMillis(), timestamp);
    }

    /**
     * The runnable is posted to the popup content so that the frame and touch point are set only
     * after the popup has been shown. The top of the content's screen rect is then the offset both
     * setters subtract. For example, an offset of 72 moves a frame top of 300 to 228.
     */
    private static void showHighlight(final @NonNull Activity activity, final @NonNull SelectorEvent event, final TouchPoint t) {
        final HighlightView hv = new HighlightView(activity);
        final PopupWindow popupWindow = showPopup(hv, ScreenNames.getContentView(activity));
        popupWindow.getContentView().post(new Runnable() {
            @Override
            public void run() {
                int statusBarTop = ScreenNames.getScreenRect(popupWindow.getContentView()).top;
                hv.setFrame(event, statusBarTop);
                hv.setTouchPoint(t, statusBarTop);
            }
        });
    }

    private static PopupWindow showPopup(HighlightView highlightView, View parentView) {
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
                popupWindow = null;
            }
        }
        // MATCH_PARENT in both directions covers the parent window. Disabling touch and focus lets
        // input keep reaching the app beneath the overlay.
        popupWindow = new PopupWindow(highlightView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        return popupWindow;
    }

    /**
     * Draws nothing until setFrame or setTouchPoint stores a shape. Both store coordinates already
     * shifted into this view's space.
     */
    private static final class HighlightView extends View {
        private Rect frameRect = null;
        private Point touchPoint = null;

        private Paint frameStroke = new Paint();
        private Paint touchCircle = new Paint();

        /**
         * Each of the three constructors ends in initPaints, so the paints are set the same way
         * however the view is created.
         */
        public HighlightView(Context context) {
            super(context);
            initPaints();
        }

        public HighlightView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints();
        }

        public HighlightView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPaints();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (frameRect != null) {
                canvas.drawRect(frameRect, frameStroke);
            }
            if (touchPoint != null) {
                // The radius is a fixed 30 canvas pixels, with no density scaling.
                canvas.drawCircle(touchPoint.x, touchPoint.y, 30f, touchCircle);
            }
        }

        public final void setFrame(SelectorEvent event, int yOffset) {
            Rect rectangle = event.view_frame.getRectangle();
            rectangle.offset(0, -yOffset);
            frameRect = rectangle;
            invalidate();
        }

        private void initPaints() {
            frameStroke.setStyle(Paint.Style.STROKE);
            frameStroke.setStrokeWidth(5);
            frameStroke.setColor(Color.GREEN);

            touchCircle.setStyle(Paint.Style.STROKE);
            touchCircle.setStrokeWidth(5);
            touchCircle.setColor(Color.MAGENTA);
        }

        public final void setTouchPoint(TouchPoint touch, int yOffset) {
            // Unlike setFrame, this does not call invalidate. In showHighlight the circle still
            // appears, because setFrame, called just before in the same runnable, already
            // requested the redraw that reads this field.
            touchPoint = new Point(touch.getX(), touch.getY() - yOffset);
        }
    }

}
