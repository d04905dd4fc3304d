/*
 * Renders one bitmap of all visible windows attached to an activity, reading the window manager's
 * internal root and layout-params collections by reflection. Each window's bounds are worked out,
 * then shifted so the smallest left and top become zero. The windows are reordered so an
 * activity's base window comes before its other application windows, and are then drawn in that
 * order, each on its UI thread, into a bitmap reaching the largest right and bottom edge. Windows
 * flagged to dim what lies behind them first darken the bitmap, and shown EditText areas are
 * painted black after each draw. When enabled, texture and surface view content is pasted on
 * separately, with the areas of views found over it cut out first. Search and scan state lives in
 * static fields that are reset after each window, so concurrent captures would share it.
 */
package com.cyvazo.sdk.smartlook.analytics.overlay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.cyvazo.sdk.smartlook.util.AppContext;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Util class for capturing screenshots of each Window.
 */
@SuppressWarnings("all")
public final class WindowScreenshot {
    private static boolean active = false;

    private static int width, height;
    private static long timestamp = 0;

    /**
     * Right and bottom edges stored from the last decor-like window processed on Android P and
     * later. Other windows reuse them as their own right and bottom. Both start at 0 and keep
     * their values across captures.
     */
    private static int decorRight = 0;
    private static int decorBottom =0;

    /**
     * When set, captureBitmap returns this bitmap instead of drawing the windows, and the bitmap
     * it just allocated is discarded.
     */
    private static Bitmap fixedBitmap;

    /**
     * Texture and surface view found by the latest find scan of the current window. drawWindow
     * sets both back to null after each window.
     */
    private static TextureView textureView = null;
    private static SurfaceView surfaceView = null;

    /**
     * Assigned only by the PixelCopy listener, on that copy's handler thread, and only after a
     * successful copy. drawWindow reads it on the capturing thread.
     */
    private static Bitmap surfaceBitmap;

    /**
     * Filled by the collect pass of scanChildren with overlap rects. drawWindow assigns a fresh
     * list after each window.
     */
    private static List<Rect> viewsToConsider = new ArrayList<>();

    /**
     * The window being drawn. The collect pass searches this window's root for the view at the
     * center of each overlap.
     */
    private static WindowInfo currentWindow;

    /**
     * findClickTarget reports its match here and tracks its state in the fields below. Callers
     * reset all four after each search, because a later search only replaces a match that is at
     * least as deep.
     */
    public static View view;

    public static boolean lastKnownWithListener = false;
    /**
     * A start of -1 lets a matching leaf at any depth, including level 0, be taken.
     */
    public static int depthMax = -1;

    public static ViewGroup candidateParent;

    /**
     * Generate screenshot of all Windows for specified Activity.
     */
    public static Bitmap captureActivity(Activity activity) throws Exception {
        return captureBitmap(activity);
    }

    public static void setDimensions(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    /**
     * Throws a bare Exception when no visible window is found, and lets reflection failures from
     * collectWindows propagate.
     */
    private static Bitmap captureBitmap(final Activity activity) throws Exception {
        //  first create bitmap for whole window
        final List<WindowInfo> windows = collectWindows(activity);

        if (windows.isEmpty()) {
            throw new Exception();
        }
        // Bounds were shifted so the smallest left and top are zero, so sizing to the largest
        // right and bottom covers every window. For example, a decor at 0,0-1080,2280 and a dialog
        // at 90,800-990,1400 give a 1080 by 2280 bitmap.
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (WindowInfo window : windows) {
            if (window.bounds.right > right) {
                right = window.bounds.right;
            }
            if (window.bounds.bottom > bottom) {
                bottom = window.bounds.bottom;
            }
        }

        Bitmap full = Bitmap.createBitmap(right, bottom, Bitmap.Config.ARGB_8888);

        if (fixedBitmap != null) {
            full = fixedBitmap;
        } else {
            // Windows are drawn in list order, so later ones paint over earlier ones.
            // reorderWindows decides that order.
            drawWindows(windows, full);
        }
        return full;
    }

    private static void drawWindows(final List<WindowInfo> windows, Bitmap full) {
        for (final WindowInfo window : windows) {
            drawWindow(window, full);
        }
    }

    private static void drawWindow(final WindowInfo window, Bitmap full) {

        // These find scans only locate a texture or surface view, and for a surface view they
        // start an asynchronous pixel copy. They add no rects.
        if(DeviceInfo.isTextureViewCaptureEnabled() ){
            scanWindowViews(window, false, true);
        }
        if(DeviceInfo.isSurfaceViewCaptureEnabled() ){
            scanWindowViews(window, false, false);
        }

        // A window that dims what lies behind it darkens everything drawn so far, before its own
        // content goes on top. For example, a dimAmount of 0.6 gives an alpha of 153.
        if ((window.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            Canvas fullCanvas = new Canvas(full);
            int shade = ((int) (255 * window.params.dimAmount));
            fullCanvas.drawARGB(shade, 0, 0, 0);
        }

        ScreenNames.traceToRoot(window.view, " : ViewDebug");

        Canvas canvas = new Canvas(full);
        // Translating by the window's normalized bounds places its root view at its position
        // within the combined bitmap.
        canvas.translate(window.bounds.left, window.bounds.top);

        // remember edit text bounds before drawing so they can be masked afterwards
        Map<EditText, Rect> originalRects = new HashMap<>();

        // The window root must be a ViewGroup; otherwise this cast throws ClassCastException.
        for (EditText editText : findEditTexts((ViewGroup) window.view, new ArrayList<EditText>())) {
            originalRects.put(editText, ScreenNames.getVisibleRect(editText));
        }

        try {
            // The draw is posted to the view's UI thread while this thread waits on a latch, so a
            // capture must run on another thread. Called from the UI thread itself, the wait would
            // block the very thread that has to run the draw.
            drawOnMainThread(window.view, canvas);
        } catch (InterruptedException e) {
            // the background thread was interrupted while waiting for the
            // runnable to complete
        }

        Paint black = new Paint();
        black.setColor(Color.BLACK);

        // Shown EditTexts are looked up again after the draw. Each one seen before gets the union
        // of its old and current visible rects, so the black box covers it even if it moved or
        // resized during the draw. An EditText not seen before gets only its current rect.
        for (EditText editText : findEditTexts((ViewGroup) window.view, new ArrayList<EditText>())) {
            Rect r;
            if (originalRects.containsKey(editText)) {
                r = ScreenNames.unionRect(originalRects.get(editText), ScreenNames.getVisibleRect(editText));

                canvas.drawRect(r, black);
            } else {
                r = ScreenNames.getVisibleRect(editText);
                canvas.drawRect(r, black);
            }
        }

        // Stored before the texture and surface passes, which search this window's root through
        // currentWindow.
        currentWindow = window;

        // The frame is placed on a full-size transparent layer at the texture view's global
        // position. Rects of views judged to lie over it are cleared from the layer, so those
        // views, already drawn, show through when the layer is composited.
        // A texture view whose surface texture is not available yet has no bitmap to place.
        if (textureView != null && textureView.isAvailable()) {
            Bitmap tempBmp = textureView.getBitmap();

            Bitmap textureMergerBitmap = Bitmap.createBitmap(full.getWidth(), full.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasTexture = new Canvas(textureMergerBitmap);

            Rect globalRect = new Rect();
            textureView.getGlobalVisibleRect(globalRect);
            canvasTexture.drawBitmap(tempBmp, globalRect.left, globalRect.top, null);

            // The collect pass fills viewsToConsider with overlaps between the texture view and
            // views judged to lie over it.
            scanWindowViews(window, true, true);

            Paint auxPaint = new Paint();
            auxPaint.setColor(AppContext.getContext().getResources().getColor(android.R.color.transparent));
            // CLEAR zeroes every pixel under each rect whatever the paint color, leaving those
            // parts of the layer transparent.
            auxPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            for (Rect r : viewsToConsider) {
                canvasTexture.drawRect(r, auxPaint);
            }

            // The layer is transparent except for the texture frame minus the cleared rects, so
            // only that part covers what was already drawn.
            canvas.drawBitmap(textureMergerBitmap, 0, 0, null);
        }

        // surfaceBitmap is written asynchronously by the PixelCopy listener. On this pass it may
        // still be null or hold the result of an earlier request. It is placed only on a window
        // whose scan found a surface view.
        if (surfaceBitmap != null && surfaceView != null) {
            Bitmap surfaceMergedBitmap = Bitmap.createBitmap(full.getWidth(), full.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasSurface = new Canvas(surfaceMergedBitmap);

            Rect globalRect = new Rect();
            surfaceView.getGlobalVisibleRect(globalRect);
            canvasSurface.drawBitmap(surfaceBitmap, globalRect.left, globalRect.top, null);

            // The same masking as for the texture view, with overlaps measured against the surface
            // view's visible rect.
            scanWindowViews(window, true, false);

            Paint auxPaint = new Paint();
            auxPaint.setColor(AppContext.getContext().getResources().getColor(android.R.color.transparent));
            auxPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            for (Rect r : viewsToConsider) {
                canvasSurface.drawRect(r, auxPaint);
            }

            canvas.drawBitmap(surfaceMergedBitmap, 0, 0, null);
        }

        // surfaceBitmap is not cleared here: the copy requested on this pass lands in it later.
        textureView = null;
        surfaceView = null;
        viewsToConsider = new ArrayList<>();
        // Search state is reset so that the next window's click searches start fresh.
        view = null;
        lastKnownWithListener = false;
        depthMax = -1;
        candidateParent = null;
    }

    /**
     * Searches depth-first in child order, looking only at the children of v. A shown EditText is
     * collected without looking inside it, and a hidden one is skipped. The given list is filled
     * and returned.
     */
    private static ArrayList<EditText> findEditTexts(ViewGroup v, ArrayList<EditText> list) {
        View child;
        for (int i = 0; i < v.getChildCount(); ++i) {
            child = v.getChildAt(i);
            if (child instanceof EditText && child.isShown()) {
                list.add((EditText) child);
            } else if (child instanceof ViewGroup) {
                findEditTexts((ViewGroup) child, list);
            }
        }
        return list;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void copySurface(final SurfaceView surfaceView) {
        if ((surfaceView != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
            PixelCopy.OnPixelCopyFinishedListener listener = new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        surfaceBitmap = bitmap;
                    }
                    handlerThread.quitSafely();
                }
            };
            // The thread must be running before getLooper is called for the Handler below.
            handlerThread.start();
            try {
                PixelCopy.request(surfaceView, bitmap, listener, new Handler(handlerThread.getLooper()));
            } catch (RuntimeException e) {
                // no listener call will come to quit the thread
                handlerThread.quitSafely();
                throw e;
            }
        }
    }

    private static void scanWindowViews(WindowInfo window, boolean checkSurfaceOrTexture, boolean texture) {
        scanViews(window.view, "", checkSurfaceOrTexture, texture);
    }

    /**
     * Climbs parent links while the parent is a ViewGroup, starts the child scan at the topmost
     * such view, and returns that view. For a window root, whose parent is not a ViewGroup, the
     * scan starts right there.
     */
    public static View scanViews(View v, String parentURI, boolean checkSurfaceOrTexture, boolean texture) {
        if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
            v = scanViews((View) v.getParent(), parentURI, checkSurfaceOrTexture, texture);
        } else {
            scanChildren(v, parentURI, 0, checkSurfaceOrTexture, texture);
        }
        return v;

    }

    /**
     * Walks the tree depth-first, handling each child before its descendants. In the find pass,
     * the last texture or surface view met in traversal order is kept, and every surface view met
     * gets its own pixel copy. In the collect pass, each shown view of another kind that overlaps
     * the target can add the overlap rect.
     */
    private static void scanChildren(View v, String parentURI, int currentChildLevel, boolean checkSurfaceOrTexture, boolean texture) {
        if (v instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (!checkSurfaceOrTexture) {
                    // find the texture view or copy the surface view content
                    if (texture) {
                        if (TextureView.class.isAssignableFrom(child.getClass())) {
                            textureView = (TextureView) child;
                        }
                    } else {
                        if (SurfaceView.class.isAssignableFrom(child.getClass())) {
                            surfaceView = (SurfaceView) child;

                            copySurface(surfaceView);
                        }
                    }
                } else {
                    // collect areas of views drawn over the texture or surface view
                    if (texture) {
                        if (!TextureView.class.isAssignableFrom(child.getClass())) {

                            Rect displayRect = new Rect();
                            Rect viewCandidateRect = new Rect();
                            textureView.getGlobalVisibleRect(displayRect);
                            child.getGlobalVisibleRect(viewCandidateRect);

                            new StringBuilder(" : rect texture : ").append(displayRect.toString());
                            new StringBuilder(" : rect view candidate: ").append(viewCandidateRect.toString());

                            new StringBuilder(" : rect view candidate: ").append(viewCandidateRect.getClass().getSimpleName());
                            // intersect replaces displayRect with the overlap, so only the overlap
                            // is probed and added. For example, a texture at 0,200-1080,800 and a
                            // button at 40,700-240,900 leave 40,700-240,800, which is probed at
                            // its center, 140,750.
                            if (displayRect.intersect(viewCandidateRect)) {
                                if (child.isShown()) {

                                    // The search reports through the static view field. That field
                                    // stays null when no leaf contains the point, and nothing is
                                    // added then.
                                    findClickTarget((ViewGroup) currentWindow.view, (displayRect.left + displayRect.right) / 2, (displayRect.top + displayRect.bottom) / 2, -1, false);
                                    // The overlap counts only if the deepest leaf at its center
                                    // has this child's class and not the target view's class.
                                    // Class equality, not view identity, decides.
                                    if (view != null && (view.getClass() != textureView.getClass()) && (view.getClass() == child.getClass())) {
                                        new StringBuilder(" : adding to viewsToConsider : ").append(displayRect.toString());
                                        viewsToConsider.add(displayRect);
                                    }
                                    // Reset after every probe, because findClickTarget only
                                    // replaces view with a leaf at least as deep as depthMax.
                                    view = null;
                                    lastKnownWithListener = false;
                                    depthMax = -1;
                                    candidateParent = null;
                                }

                            }

                        }
                    } else {
                        // The same collect logic as the texture branch, measured against the
                        // surface view.
                        if (!SurfaceView.class.isAssignableFrom(child.getClass())) {

                            Rect displayRect = new Rect();
                            Rect viewCandidateRect = new Rect();
                            surfaceView.getGlobalVisibleRect(displayRect);
                            child.getGlobalVisibleRect(viewCandidateRect);

                            new StringBuilder(" : rect texture : ").append(displayRect.toString());
                            new StringBuilder(" : rect view candidate: ").append(viewCandidateRect.toString());

                            new StringBuilder(" : rect view candidate: ").append(viewCandidateRect.getClass().getSimpleName());
                            if (displayRect.intersect(viewCandidateRect)) {
                                if (child.isShown()) {

                                    findClickTarget((ViewGroup) currentWindow.view, (displayRect.left + displayRect.right) / 2, (displayRect.top + displayRect.bottom) / 2, -1, false);
                                    if (view != null && (view.getClass() != surfaceView.getClass()) && (view.getClass() == child.getClass())) {
                                        new StringBuilder(" : adding to viewsToConsider : ").append(displayRect.toString());
                                        viewsToConsider.add(displayRect);
                                    }
                                    view = null;
                                    lastKnownWithListener = false;
                                    depthMax = -1;
                                    candidateParent = null;

                                }

                            }

                        }
                    }

                }

                // The recursion runs for every child in both passes, so the descendants of a
                // matching or overlapping view are examined too.
                scanChildren(child, parentURI, currentChildLevel + 1, checkSurfaceOrTexture, texture);
            }
        }

    }

    /**
     * Prefixes name with one space per level; a level of 0 or less returns name unchanged. For
     * example, Button at level 2 becomes two spaces followed by Button.
     */
    private static String indent(String name, int currentLevel) {
        if (currentLevel > 0) {
            StringBuilder sb = new StringBuilder(name.length() + currentLevel);
            for (int i = 0; i < currentLevel; i++) {
                sb.append(' ');
            }
            sb.append(name);
            name = sb.toString();
        }
        return name;
    }

    /**
     * Searches the whole tree under vg for leaf views whose on-screen rect contains x,y, and
     * records a match in view and depthMax. It always returns null, so callers read view instead.
     * A leaf replaces the current match when its level is at least depthMax, so the deepest match
     * wins and ties go to the later one in traversal order. Children of vg are at parentLevel plus
     * 1, which is level 0 for the callers here.
     */
    public static View findClickTarget(final ViewGroup vg, final int x, final int y, int parentLevel, boolean wasNamed) {
        final int level = parentLevel + 1;

        for (int i = 0; i < vg.getChildCount(); i++) {
            final View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                int[] xy = new int[2];
                child.getLocationOnScreen(xy);
                new StringBuilder(" : viewDebug : ").append(child.getClass().getSimpleName());
                Rect candidateViewRect = new Rect(xy[0], xy[1], xy[0] + child.getWidth(), xy[1] + child.getHeight());

                // A group is never a match itself; only its descendants are searched.
                findClickTarget((ViewGroup) child, x, y, level, wasNamed);
            } else {
                final int[] xy = new int[2];
                child.getLocationOnScreen(xy);
                // The rect spans the view's on-screen position plus its full width and height, so
                // x and y must be screen coordinates. For example, a 200 by 80 view at 100,400
                // gives 100,400-300,480, which contains 150,450.
                Rect candidateViewRect = new Rect(xy[0], xy[1], xy[0] + child.getWidth(), xy[1] + child.getHeight());

                new StringBuilder(" : going to check child: ").append(child.getClass().getSimpleName());
                new StringBuilder(" : going to check child: ").append(candidateViewRect.contains(x, y));

                new StringBuilder(" : going to check child depthMax: ").append(depthMax);
                new StringBuilder(" : going to check child has listener: ").append(child.hasOnClickListeners());
                new StringBuilder(" : going to check child lastKnownWithListener: ").append(lastKnownWithListener);
                // keep the deepest leaf containing the point
                if ((candidateViewRect.contains(x, y) && (level >= depthMax) && (child.hasOnClickListeners() || !lastKnownWithListener))) {
                    new StringBuilder(" : TRACKING child has listener: ").append(child.hasOnClickListeners());
                    new StringBuilder(" : TRACKING child lastKnownWithListener: ").append(lastKnownWithListener);

                    depthMax = level;
                    view = child;
                }

            }
        }


        return null;
    }


    /**
     * Collect list of window from given {@link Activity}.
     */

    static List<WindowInfo> collectWindows(final Activity activity) throws Exception {
        final Object instance; // WindowManagerGlobal
        // The global window manager instance is read from mWindowManager up to Jelly Bean and from
        // mGlobal after it. From it come parallel root and params collections, lists from KitKat
        // on and arrays before that, whose entries are matched by index.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            instance = getFieldValue("mWindowManager", activity.getWindowManager());
        } else {
            instance = getFieldValue("mGlobal", activity.getWindowManager());
        }
        final Object rootsObj = getFieldValue("mRoots", instance);
        final Object paramsObj = getFieldValue("mParams", instance); // LayoutParams[]
        final Object[] roots;
        final LayoutParams[] params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            roots = ((List<?>) rootsObj).toArray();
            params = ((List<?>) paramsObj).toArray(new LayoutParams[((List<?>) paramsObj).size()]);
        } else {
            roots = ((Object[]) rootsObj);
            params = ((LayoutParams[]) paramsObj);
        }
        // create window info list
        List<WindowInfo> list = collectWindowInfos(roots, params);
        if (list.isEmpty()) {
            // An empty result becomes the immutable empty list, which captureBitmap turns into an
            // exception.
            list = Collections.emptyList();
        } else {
            // move windows to (0, 0)-coordinates
            normalizeOffsets(list);
            // move each activity's base window in front of its other application windows
            reorderWindows(list);
        }
        return list;
    }

    /**
     * Skips roots whose view is null or not shown. From Android P on, bounds come from the visible
     * display frame and the on-screen location. Before P, they come from internal attach-info
     * offsets and the window frame size.
     */
    private static List<WindowInfo> collectWindowInfos(final Object[] roots, final LayoutParams[] params) throws Exception {
        final List<WindowInfo> list = new ArrayList<>();
        for (int i = 0; i < roots.length; i++) {
            Object root = roots[i];
            final View view = (View) getFieldValue("mView", root); // View
            if (view == null || !view.isShown()) {
                continue;
            }
            Rect area;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                area = new Rect();
                view.getRootView().getWindowVisibleDisplayFrame(area);

                int viewHeight = view.getRootView().getHeight();
                // This is the root height not covered by the visible frame. Example: height 2000,
                // frame 60..2000 gives 60. A keyboard frame of 60..1200 gives 860, which exceeds
                // 666, so the bottom becomes 860 + 1200 - 60 = 2000, as without the keyboard.
                int hiddenHeight = viewHeight - (area.bottom - area.top);

                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : screenHeight / 3 : ").append(viewHeight / 3);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.left : ").append(area.left);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.top : ").append(area.top);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.right : ").append(area.right);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : area.bottom : ").append(area.bottom);

                // a large hidden part is treated as an open keyboard
                if (hiddenHeight > (viewHeight / 3)) {
                    area.set(area.left, area.top,  area.right, (hiddenHeight + area.bottom  - area.top));
                }

                int[] locationInWindow = new int[2];
                view.getLocationInWindow(locationInWindow);

                int[] onScreenLocation = new int[2];
                view.getLocationOnScreen(onScreenLocation);

                // windows other than the decor view reuse the decor view's right and bottom edges
                if (view.getClass().getName().equals("com.android.internal.policy.DecorView") || ((onScreenLocation[0] == 0) && (onScreenLocation[1] == 0))) {
                    // Roots are handled in list order, so a later non-decor window takes the edges
                    // from the most recent decor-like window, which may be from an earlier
                    // capture.
                    decorRight = area.right;
                    decorBottom = area.bottom;
                } else {
                    // For example, a popup at screen position 90,800 with stored edges 1080 and
                    // 2280 gets the bounds 90,800-1080,2280.
                    area.set(onScreenLocation[0], onScreenLocation[1], decorRight, decorBottom);
                }

                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[0]);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[1]);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(onScreenLocation[0]);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(onScreenLocation[1]);

                view.getRootView().getLocationInWindow(locationInWindow);
                view.getRootView().getLocationOnScreen(onScreenLocation);

                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[0]);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationInWindow : ").append(locationInWindow[1]);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(onScreenLocation[0]);
                new StringBuilder(" : SSHandler : Going to get via getWindowVisibleDisplayFrame : getLocationOnScreen : ").append(onScreenLocation[1]);

            } else {
                Object mAttachInfo = getFieldValue("mAttachInfo", root); // AttachInfo
                // mWindowLeft and mWindowTop give the window's offset, and mWinFrame supplies only
                // its width and height.
                int mWindowTop = ((Integer) getFieldValue("mWindowTop", mAttachInfo));
                int mWindowLeft = ((Integer) getFieldValue("mWindowLeft", mAttachInfo));
                Rect mWinFrame = (Rect) getFieldValue("mWinFrame", root); // Rect
                // offset from parent
                area = new Rect(mWindowLeft, mWindowTop, mWindowLeft + mWinFrame.width(), mWindowTop + mWinFrame.height());
            }
            // params[i] is taken at the root's own index, so type and flags stay with the right
            // window even when earlier roots were skipped.
            list.add(new WindowInfo(view, area, params[i]));
        }
        return list;
    }

    /**
     * Shifts every bounds rect in place by the smallest left and the smallest top, taken
     * separately, so no left or top stays negative. For example, tops 63 and 400 with lefts 0 and
     * 90 shift both rects by 0,-63.
     */
    private static void normalizeOffsets(final List<WindowInfo> list) {
        int mLeft = Integer.MAX_VALUE, mTop = Integer.MAX_VALUE;
        for (WindowInfo info : list) {
            if (info.bounds.top < mTop) {
                mTop = info.bounds.top;
            }
            if (info.bounds.left < mLeft) {
                mLeft = info.bounds.left;
            }
        }
        for (WindowInfo info : list) {
            info.bounds.offset(-mLeft, -mTop);
        }
    }

    /**
     * For each TYPE_APPLICATION window except the last, the first later TYPE_BASE_APPLICATION
     * window of the same activity is moved to sit just before it, so it is drawn first and
     * underneath.
     */
    private static void reorderWindows(final List<WindowInfo> list) {
        // nothing to order with a single window
        if (list.size() > 1) {
            Activity realActivity;
            for (int i = 0; i < list.size() - 1; i++) {
                WindowInfo currentInfo = list.get(i);
                if (currentInfo.isApplicationType()) {
                    realActivity = getActivity(currentInfo.getContext());
                    if (realActivity == null) {
                        // An application window whose context leads to no activity ends the whole
                        // reordering, not just this window.
                        break;
                    }
                    // find the base window of the same activity
                    for (int j = i + 1; j < list.size(); j++) {
                        WindowInfo targetInfo = list.get(j);
                        if (targetInfo.isBaseApplicationType() && getActivity(targetInfo.getContext()) == realActivity) {
                            list.remove(targetInfo);
                            list.add(i, targetInfo);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. Stops with null at an Application,
     * at a context that is not a wrapper, or on null input.
     */
    private static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else if (!(context instanceof ContextWrapper) || context instanceof Application) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static Object getFieldValue(final String fieldName, final Object object) throws Exception {
        return readField(fieldName, object);
    }

    /**
     * A null target throws NullPointerException at getClass. setAccessible allows reading private
     * fields.
     */
    private static Object readField(final String fieldName, final Object targetObject) throws NoSuchFieldException, IllegalAccessException {
        final Field field = findField(fieldName, targetObject.getClass());
        field.setAccessible(true);
        return field.get(targetObject);
    }

    /**
     * Walks from targetClass up to, but not including, Object, and returns the first declared
     * field with the name. A subclass field therefore hides a same-named field in a superclass.
     */
    public static Field findField(final String fieldName, final Class<?> targetClass) throws NoSuchFieldException {
        Class<?> searchType = targetClass;
        while (Object.class != searchType) {
            final Field[] declaredFields = searchType.getDeclaredFields();
            for (Field field : declaredFields) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
            searchType = searchType.getSuperclass();
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + targetClass);
    }

    /**
     * countDown runs after draw finishes, so the waiting thread sees the finished drawing on the
     * canvas once await returns. The latch has no timeout.
     */
    private static void drawOnMainThread(final View v, final Canvas c) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        v.post(new Runnable() {
            @Override
            public void run() {
                v.draw(c);
                latch.countDown();
            }
        });
        latch.await();
    }

    /**
     * Pairs a window's root view with its bounds, which normalizeOffsets shifts in place, and its
     * layout params. Their type drives reorderWindows, and their flags and dimAmount drive
     * dimming.
     */
    static final class WindowInfo {
        private final LayoutParams params; // Type attribute
        final View view; // root view
        private final Rect bounds; // window position and size

        WindowInfo(final View view, final Rect bounds, final LayoutParams params) {
            this.view = view;
            new StringBuilder(" : SSHandler : view is : ").append(view.getClass().getName());
            this.bounds = bounds;
            this.params = params;
        }

        final boolean isApplicationType() {
            return params.type == LayoutParams.TYPE_APPLICATION;
        }

        final boolean isBaseApplicationType() {
            return params.type == LayoutParams.TYPE_BASE_APPLICATION;
        }

        final Context getContext() {
            return view.getContext();
        }

    }

}
