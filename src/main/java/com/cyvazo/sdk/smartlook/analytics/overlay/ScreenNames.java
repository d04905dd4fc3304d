/*
 * Static helpers that inspect an activity's view hierarchy for analytics: they find the view under
 * a touch point, list shown root views and window rectangles, and measure or name single views.
 * The hit test goes down from a root through the topmost child that contains the point, with a
 * 30-pixel slop, and prefers the deepest view that has a click listener. Window discovery asks
 * WindowAccessor for the window manager's root objects and layout params and keeps the shown
 * roots. It computes each window's rectangle, shifts all rectangles so the smallest left and top
 * become zero, then moves base windows ahead of their activity's application windows. The only
 * shared state is the last recorded right and bottom edge, which later non-decor windows reuse on
 * API 28+.
 */
package com.cyvazo.sdk.smartlook.analytics.overlay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyvazo.sdk.smartlook.analytics.events2.ViewFrame;
import com.cyvazo.sdk.smartlook.util.WindowAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract with a private constructor, so the class is used only through its static members.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ScreenNames {
    /**
     * Pixels a touch point may be moved along one axis and still count as inside a view; see
     * containsPointWithSlop.
     */
    private static final int CLICK_BOUNDS_SLOP = 30;

    /**
     * Right and bottom edges of the last window whose frame was kept on API 28+; they persist
     * across calls and become the far corner of later non-decor windows placed away from the
     * origin. Both start at zero, so such a window seen before any recorded one gets a rectangle
     * ending at 0,0.
     */
    private static int lastRight = 0;
    private static int lastBottom = 0;

    private ScreenNames() {
    }

    /**
     * Finds the deepest clickable view whose bounds contain the given point.
     *
     * <p>The algorithm walks down the view tree, at every {@link ViewGroup} level considering only
     * the children that actually contain the point (honouring view elevation on API 21+). The deepest
     * view on that chain that has a click listener is returned; failing that, the view at the end of
     * the chain (if any) is returned as a fallback.
     *
     * @param view  root view of the subtree to search.
     * @param x     absolute x coordinate on screen.
     * @param y     absolute y coordinate on screen.
     * @return the best matching clickable view or <code>null</code> when nothing was found.
     */
    public static View findClickableAt(View view, int x, int y) {
        View clickableView = null;
        // For a ViewGroup root the root itself is never in the chain, so a root with its own
        // listener is not returned; a non-group root is tested alone, with slop.
        if (view instanceof ViewGroup) {
            List<View> topChain = collectHitPath((ViewGroup) view, x, y);
            // The chain runs from outermost to innermost, so each later match overwrites an
            // earlier one and the deepest view with a listener wins.
            for (View v : topChain) {
                if (v.hasOnClickListeners()) {
                    clickableView = v;
                }
            }

            // Fallback to deepest view if there is not a view with a click listener
            if (clickableView == null && !topChain.isEmpty()) {
                clickableView = topChain.get(topChain.size() - 1);
            }
        } else {
            if (containsPointWithSlop(x, y, view)) {
                clickableView = view;
            }
        }

        return clickableView;
    }

    /**
     * Builds the chain of views under the point: the topmost direct child of root, then that
     * view's topmost child, until a leaf or a group with no matching child is reached. The list is
     * empty when no child of root contains the point.
     */
    private static List<View> collectHitPath(ViewGroup root, int x, int y) {
        List<View> list = new ArrayList<>();
        View subView = findTopChildAt(root, x, y);
        while (subView != null) {
            list.add(subView);
            if (subView instanceof ViewGroup) {
                subView = findTopChildAt((ViewGroup) subView, x, y);
            } else {
                subView = null;
            }
        }
        return list;
    }

    /**
     * Returns the visible child whose screen rectangle, with slop, holds the point and is on top.
     * On API 21+ a child with lower Z than the current best is skipped and ties go to the later
     * child; below API 21 the last match wins, matching the default drawing order. Example: A (z
     * 4) then B (z 0) gives A on API 21+ but B below it.
     */
    @Nullable
    private static View findTopChildAt(ViewGroup root, int x, int y) {
        View top = null;
        Float topZ = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (containsPointWithSlop(x, y, child) && child.getVisibility() == View.VISIBLE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (topZ != null) {
                        if (child.getZ() < topZ) {
                            continue;
                        }
                    }
                    topZ = child.getZ();
                }
                top = child;
            }
        }
        return top;
    }

    /**
     * Returns the shown root views of the windows known to the activity's window manager; a null
     * manager, a null root array or any exception gives an empty list.
     */
    public static List<View> getActivityViews(Activity activity) {
        List<View> views;
        try {
            Object windowManager = WindowAccessor.getWindowManager(activity);
            if (windowManager == null) {
                views = new ArrayList<>(0);
            } else {
                Object[] viewsArray = WindowAccessor.getViewRoots(windowManager);
                if (viewsArray == null) {
                    views = new ArrayList<>(0);
                    return views;
                }
                views = getShownViews(viewsArray);
            }

        } catch (Exception e) {
            views = new ArrayList<>(0);
        }
        
        return views;
    }

    /**
     * Turns each root object into its view, skipping objects whose view can't be read, is null or
     * is not shown; a failure on one object does not stop the rest.
     */
    @NonNull
    private static List<View> getShownViews(Object[] viewsArray) {
        List<View> views = new ArrayList<>();
        for (Object viewObject : viewsArray) {

            View view = null;
            try {
                view = WindowAccessor.getView(viewObject);
            } catch (Exception e) {
                // no-op
            }

            if (view != null && view.isShown()) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Returns one WindowInfo per shown window, with bounds shifted so the union starts at 0,0 and
     * with base application windows moved ahead of their activity's application windows. Any
     * exception at any step gives an empty list, the same result as having no windows.
     */
    public static List<WindowInfo> getVisibleWindows(Activity activity) {
        List<WindowInfo> windows;

        try {
            Object windowManager = WindowAccessor.getWindowManager(activity);
            if (windowManager == null) {
                return new ArrayList<>(0);
            } else {
                Object[] viewsArray = WindowAccessor.getViewRoots(windowManager);
                // The params array is read in parallel with the roots array; collectWindowInfos
                // pairs them by index.
                WindowManager.LayoutParams[] paramsArray = WindowAccessor.getLayoutParams(windowManager);

                if (viewsArray == null || paramsArray == null) {
                    return new ArrayList<>(0);
                } else {
                    windows = collectWindowInfos(viewsArray, paramsArray);
                    if (windows.isEmpty()) {
                        windows = new ArrayList<>(0);
                    } else {
                        offsetToOrigin(windows);

                        moveActivityWindowsFirst(windows);
                    }
                }
            }

        } catch (Exception e) {
            windows = new ArrayList<>(0);
        }

        return windows;
    }

    /**
     * Pairs each root with the layout params at the same index, dropping roots whose view is null
     * or not shown and windows with no rectangle. A params array shorter than the roots array
     * throws ArrayIndexOutOfBoundsException, which getVisibleWindows catches.
     */
    private static List<WindowInfo> collectWindowInfos(Object[] viewsArray, WindowManager.LayoutParams[] paramsArray)
            throws NoSuchFieldException, IllegalAccessException {
        List<WindowInfo> windows = new ArrayList<>();
        for (int i = 0; i < viewsArray.length; i++) {
            Object viewObject = viewsArray[i];
            View view = WindowAccessor.getView(viewObject);
            if (view == null || !view.isShown()) {
                continue;
            }

            Rect area = getWindowRect(view, viewObject);

            if (area == null) {
                continue;
            }

            windows.add(new WindowInfo(view, area, paramsArray[i]));
        }
        return windows;
    }

    /**
     * On API 28+ the rectangle starts from the root view's visible display frame, whose bottom may
     * be extended; it is then kept and recorded, or, for a non-decor window placed away from 0,0,
     * replaced with one from its screen position to the recorded edges. Below API 28 it uses the
     * position and frame read through WindowAccessor and is null if either is missing.
     */
    private static Rect getWindowRect(View view, Object viewObject) throws NoSuchFieldException, IllegalAccessException {
        Rect area;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            area = new Rect();
            view.getRootView().getWindowVisibleDisplayFrame(area);

            int screenHeight = view.getRootView().getHeight();
            // The root height minus the visible frame height, so it also includes an on-screen
            // keyboard or anything else that shrinks the frame.
            int hiddenHeight = screenHeight - (area.bottom - area.top);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : screenHeight / 3 : ").append((screenHeight / 3));
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.left : ").append(area.left);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.top : ").append(area.top);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.right : ").append(area.right);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.bottom : ").append(area.bottom);
            // Example: root height 2000 and a visible frame from top 100 to bottom 1100 give
            // hiddenHeight 1000, above 2000 / 3 = 666, so the bottom becomes 1100 + 1000 - 200 =
            // 1900.
            if (hiddenHeight > screenHeight / 3) {
                // the visible frame is much smaller than the root view, so extend its bottom
                area.set(area.left, area.top, area.right, area.bottom + hiddenHeight - area.top * 2);
            }


            int[] locationInWindow = new int[2];
            view.getLocationInWindow(locationInWindow);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // A decor view, or any view whose screen location is 0,0, keeps its frame and updates
            // lastRight and lastBottom. Any other window takes its top-left from its screen
            // location and its bottom-right from the recorded edges, so the result depends on the
            // order windows are handled and on earlier calls.
            if (!isDecorView(view) && (location[0] != 0 || location[1] != 0)) {
                area.set(location[0], location[1], lastRight, lastBottom);
            } else {
                lastRight = area.right;
                lastBottom = area.bottom;
            }

            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[0]);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[1]);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(location[0]);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(location[1]);


            view.getRootView().getLocationInWindow(locationInWindow);
            view.getRootView().getLocationOnScreen(location);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[0]);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[1]);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(location[0]);
            new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(location[1]);

        } else {
            Point point = WindowAccessor.getPosition(viewObject);
            Rect rect = WindowAccessor.getFrame(viewObject);
            if (point != null && rect != null) {
                // The origin comes from the position and only the size from the frame, so the
                // frame's own left and top are not used.
                area = new Rect(point.x, point.y, point.x + rect.width(), point.y + rect.height());
            } else {
                area = null;
            }
        }
        return area;
    }

    /**
     * Matches the exact runtime class name only; a subclass or a class with any other name gives
     * false.
     */
    private static boolean isDecorView(@NonNull View view) {
        return view.getClass().getName().equals("com.android.internal.policy.DecorView");
    }

    /**
     * Shifts every rectangle by the smallest left and the smallest top among all windows, taken
     * separately, so the combined area starts at 0,0. Example: windows at (0,50) and (20,30)
     * become (0,20) and (20,0). The Rect objects inside the WindowInfo instances are changed in
     * place.
     */
    private static void offsetToOrigin(List<WindowInfo> windows) {
        int minTop = Integer.MAX_VALUE;
        int minLeft = Integer.MAX_VALUE;
        for (WindowInfo windowInfo : windows) {
            if (windowInfo.bounds.top < minTop) {
                minTop = windowInfo.bounds.top;
            }
            if (windowInfo.bounds.left < minLeft) {
                minLeft = windowInfo.bounds.left;
            }
        }
        for (WindowInfo windowInfo : windows) {
            windowInfo.bounds.offset(-minLeft, -minTop);
        }
    }

    /**
     * For each application-type window, finds the first later base-application window of the same
     * activity and inserts it at that index, ahead of the application window. The outer loop stops
     * at the first application window whose context does not unwrap to an activity. Example:
     * [app(A), other, base(A)] becomes [base(A), app(A), other].
     */
    private static void moveActivityWindowsFirst(List<WindowInfo> windows) {
        if (windows.size() > 1) {
            Activity activity;

            for (int i = 0; i < windows.size() - 1; i++) {
                WindowInfo window = windows.get(i);
                if (window.isApplicationWindow()) {
                    activity = unwrapActivity(window.getContext());
                    if (activity == null) {
                        break;
                    }

                    for (int j = i + 1; j < windows.size(); j++) {
                        WindowInfo next = windows.get(j);
                        if (next.isBaseApplicationWindow()) {
                            if (unwrapActivity(next.getContext()) == activity) {
                                windows.remove(next);
                                windows.add(i, next);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows getBaseContext through wrappers until an Activity is found; it stops at an
     * Application or a context that is not a wrapper and then returns null.
     */
    private static Activity unwrapActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper && !(context instanceof Application)) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (context instanceof Activity) ? (Activity) context : null;
    }

    /**
     * Also true for any subclass of EditText.
     */
    public static boolean isEditText(View view) {
        return view instanceof EditText;
    }

    /**
     * Depth-first search below group, in child order, for childView; returns the global visible
     * rectangle of the first match as left, top, right and bottom, or null when childView is not a
     * descendant. group itself is never matched.
     */
    static ViewFrame getBoundsOfChild(ViewGroup group, View childView) {
        for (int i = 0; i < group.getChildCount(); i++) {

            View child = group.getChildAt(i);
            if (child.equals(childView)) {
                Rect rect = new Rect();
                child.getGlobalVisibleRect(rect);
                return new ViewFrame(rect.left, rect.top, rect.right, rect.bottom);
            } else {
                if (child instanceof ViewGroup) {
                    ViewFrame extendedChild = getBoundsOfChild(((ViewGroup) child), childView);
                    if (extendedChild != null) {
                        return extendedChild;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Appends the global visible rectangle of each descendant whose class is exactly WebView,
     * depth-first. Subclasses of WebView are not matched, and the children of a matched WebView
     * are not searched.
     */
    static void collectWebViewBounds(ViewGroup group, ArrayList<ViewFrame> viewFrameList) {
        for (int i = 0; i < group.getChildCount(); i++) {

            View child = group.getChildAt(i);
            if (child.getClass().equals(WebView.class)) {
                Rect rect = new Rect();
                child.getGlobalVisibleRect(rect);
                ViewFrame viewFrame = new ViewFrame(rect.left, rect.top, rect.right, rect.bottom);
                new StringBuilder(" WEBVIEW-CHECK : ").append(viewFrame.toString());
                viewFrameList.add(viewFrame);
            } else {
                if (child instanceof ViewGroup) {
                    collectWebViewBounds(((ViewGroup) child), viewFrameList);
                }
            }
        }
    }


    /**
     * Returns the activity's content container, or null when it is absent or the lookup throws.
     */
    public static View getContentView(Activity activity) {
        View content = null;
        try {
            content = activity.findViewById(android.R.id.content);

        } catch (Exception e) {
            // no-op
        }
        return content;
    }

    /**
     * Returns the full resource name of the view's id, or UNKNOWN when the view has no id or the
     * id is not in the view's resources, as with ids made at run time.
     */
    public static String getResourceName(View view) {
        String resourceName = "UNKNOWN";
        if (view.getId() != View.NO_ID) {
            try {
                Resources res = view.getContext().getResources();
                resourceName = res.getResourceName(view.getId());
            } catch (Resources.NotFoundException ignored) {
                // no-op
            }
        }
        return resourceName;
    }

    /**
     * Unlike getBoundsOfChild, the ViewFrame gets the screen position of the top-left corner and
     * then the view's width and height instead of right and bottom edges, and it is not clipped to
     * the visible area.
     */
    static ViewFrame getBounds(View view) {
        Rect rect = getScreenRect(view);
        return new ViewFrame(rect.left, rect.top, view.getWidth(), view.getHeight());
    }

    /**
     * Climbs parents recursively while the parent is a ViewGroup, returns the topmost view reached
     * and first walks its subtree through logViewTree. The recursion depth equals the view's depth
     * in the tree.
     */
    static View traceToRoot(View view, String currentActivity) {
        new StringBuilder()
                .append(currentActivity)
                .append(" : traversing: ")
                .append(view.getClass().getSimpleName())
                .append(", id: ")
                .append(view.getId());

        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            return traceToRoot((View) view.getParent(), currentActivity);
        } else {
            // found tree root view
            logViewTree(view, currentActivity, 0);
            return view;
        }
    }

    /**
     * Tests the point and four points shifted 30 pixels left, up, right and down against the
     * view's unclipped screen rectangle. Example: a view spanning x 100 to 200 accepts a touch at
     * x 70, since 70 + 30 = 100 is inside, but not at x 69; diagonal points get no extra reach.
     */
    private static boolean containsPointWithSlop(int x, int y, View view) {
        Rect dispatchBounds = getScreenRect(view);
        return dispatchBounds.contains(x, y)
                || dispatchBounds.contains(x - CLICK_BOUNDS_SLOP, y)
                || dispatchBounds.contains(x, y - CLICK_BOUNDS_SLOP)
                || dispatchBounds.contains(x + CLICK_BOUNDS_SLOP, y)
                || dispatchBounds.contains(x, y + CLICK_BOUNDS_SLOP);
    }

    /**
     * Right and bottom are exclusive edges, as Rect.contains treats them, and the rectangle is not
     * clipped by parents or the screen, unlike getVisibleRect.
     */
    public static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Clipped to parents and the window, in global coordinates.
     */
    public static Rect getVisibleRect(View view) {
        Rect visibleRect = new Rect();
        view.getGlobalVisibleRect(visibleRect);
        return visibleRect;
    }

    /**
     * Smallest rectangle covering both; unlike Rect.union it does not skip an empty argument, so
     * an empty rectangle at 0,0 stretches the result to the origin. Example: (10,10,20,20) and
     * (30,5,40,15) give (10,5,40,20).
     */
    public static Rect unionRect(Rect rect1, Rect rect2) {
        return new Rect(
                Math.min(rect1.left, rect2.left),
                Math.min(rect1.top, rect2.top),
                Math.max(rect1.right, rect2.right),
                Math.max(rect1.bottom, rect2.bottom));
    }

    /**
     * Visits every descendant depth-first, pairing each with one space of indent per level below
     * the root's direct children.
     */
    private static void logViewTree(View view, String currentActivity, int level) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View childView = group.getChildAt(i);
                new StringBuilder()
                        .append(currentActivity)
                        .append(" : ")
                        .append(indent("view: " + childView.getClass().getSimpleName() + "(" + childView.getId() + ")", level));
                logViewTree(childView, currentActivity, level + 1);
            }
        }
    }

    /**
     * Prefixes level spaces; a level of 0 or less returns the text unchanged. Example: indent("a",
     * 2) gives two spaces then a.
     */
    private static String indent(String text, int level) {
        if (level > 0) {
            StringBuilder out = new StringBuilder(text.length() + level);
            for (int i = 0; i < level; ++i) out.append(' ');
            out.append(text);
            return out.toString();
        }
        return text;
    }

    /**
     * Simple class name only, so two activities of the same name in different packages give the
     * same result.
     */
    public static String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * Takes the support library Fragment type only, and like getActivityName returns the simple
     * class name.
     */
    public static String getFragmentName(Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }

    /**
     * A shown window's root view, its rectangle after the steps in getVisibleWindows, and the
     * layout params used to classify its type. bounds is final, but offsetToOrigin shifts its Rect
     * in place.
     */
    public static final class WindowInfo {
        public final View view;
        public final Rect bounds;
        final WindowManager.LayoutParams layoutParams;

        WindowInfo(View view, Rect bounds, WindowManager.LayoutParams layoutParams) {
            this.view = view;

            new StringBuilder(" : SSHandler : view is : ").append(view.getClass().getName());

            this.bounds = bounds;
            this.layoutParams = layoutParams;
        }

        /**
         * Each type check compares with one constant exactly, so any other window type matches
         * neither check.
         */
        final boolean isApplicationWindow() {
            return layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        final boolean isBaseApplicationWindow() {
            return layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        /**
         * Context of the root view, which unwrapActivity follows to find the owning activity.
         */
        final Context getContext() {
            return view.getContext();
        }
    }
}
