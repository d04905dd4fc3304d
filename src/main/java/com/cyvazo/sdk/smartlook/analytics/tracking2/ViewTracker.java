/*
 * Static tracker that hooks activity lifecycle callbacks to monitor the foreground activity. A
 * start records the activity, counts it and posts a scan that measures the window, runs a 100 ms
 * task attaching gesture listeners, a 500 ms orientation poll, keyboard observation and session
 * tracking. Touches go to SessionManager, and taps are resolved to a clicked element and sent as
 * selector events. Focused edit texts are stored per activity name. A stop lowers the start count
 * and, at zero, schedules a shutdown 200 ms later that a new start cancels.
 */
package com.cyvazo.sdk.smartlook.analytics.tracking2;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPoint;
import com.cyvazo.sdk.smartlook.analytics.events2.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.keyboard.KeyboardObserver;
import com.cyvazo.sdk.smartlook.analytics.gesture.GestureSource;
import com.cyvazo.sdk.smartlook.analytics.gesture.ViewWindowMapper;
import com.cyvazo.sdk.smartlook.analytics.touch.window.WindowHookInstaller;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.overlay.ScreenNames;
import com.cyvazo.sdk.smartlook.analytics.overlay.TouchHighlighter;
import com.cyvazo.sdk.smartlook.util.AnalyticsSwitcher;
import com.cyvazo.sdk.smartlook.util.AppContext;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.ObjectFormatter;
import com.cyvazo.sdk.smartlook.util.ScreenMetrics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class ViewTracker {
	/**
	 * Non-null only once a delayed stop has been scheduled; onStart shuts it down and clears it.
	 */
	private static ScheduledThreadPoolExecutor	delayedExecutor				= null;
    /**
     * Created up front so stopPeriodicTask can call isShutdown before any scan; each scan replaces
     * it.
     */
    private static ScheduledThreadPoolExecutor	periodicExecutor			= new ScheduledThreadPoolExecutor(2);
	/**
	 * Null while no poll runs; startPolling only creates one when null, so a later scan keeps the
	 * existing poll.
	 */
	private static ScheduledThreadPoolExecutor	pollingExecutor				= null;

	/**
	 * Counted starts minus stops; onStop and stopMonitoring never take it below 0.
	 */
	private static int											      startedCount			  = 0;
	/**
	 * Guards startMonitoring against a second start; each activity start resets it first.
	 */
	private static AtomicBoolean									    monitoring			    = new AtomicBoolean(false);
    /**
     * Set by stopMonitoring(true); blocks startMonitoring and scheduleDelayedStop until
     * resumeMonitoring clears it.
     */
    private static AtomicBoolean                                        suspended           = new AtomicBoolean(false);

	/**
	 * Held weakly, so readers check get() for null before use.
	 */
	private static WeakReference<Activity>							currentActivity		  = null;
	/**
	 * Decor view width and height as measured in the latest scan.
	 */
	public static Point										          decorSize			    = null;

    /**
     * Keyed by the activity name from ScreenNames, holding at most one focused view per activity.
     */
    private static HashMap<String, WeakReference<View>>			focusedViews		= new HashMap<String, WeakReference<View>>();
    /**
     * Set on pause when a focused view is stored; while true, the focus listener skips one change
     * and endFocusTracking keeps the stored entry.
     */
    private static boolean										focusRestored 		= false;

	private static ViewTreeObserver.OnGlobalFocusChangeListener		focusListener		= null;

	/**
	 * When true, startMonitoring records the activity but starts nothing; resumeMonitoring clears
	 * it.
	 */
	public static boolean disabled = false;
	public static void setDisabled(boolean disabled) {
		ViewTracker.disabled = disabled;
	}

	/**
	 * Assumes AppContext.getContext() returns the Application instance; any other context type fails the
	 * cast.
	 */
	public static void registerActivityCallbacks() {
        Application application = (Application) AppContext.getContext();
        application.registerActivityLifecycleCallbacks(new ActivityCallbacks() {
            @Override
            public final void onActivityStarted(Activity activity) {
                // Clearing the flag lets every started activity pass the guard in startMonitoring
                // unless suspended or disabled.
                monitoring.set(false);
                startMonitoring(activity);
            }

            @Override
            public final void onActivityStopped(Activity activity) {
				Logger.info("Monitoring of " + ObjectFormatter.formatActivity(activity) + " STOPPED");

				SessionManager.trackActivityStop(activity);
				// onStop decrements startedCount and may schedule a delayed shutdown once it
				// reaches zero. Polling goes on for an activity that started in the meantime.
				onStop();
				// Polling stops only when no activity is recorded or the stopped one is still the
				// current one.
				if (currentActivity == null || currentActivity.get() == activity) {
					stopPolling();
				}

			}

			@Override
			public final void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                KeyboardObserver.stopObserving(activity);
            }

            @Override
            public final void onActivityPaused(Activity activity) {

                // Pausing removes the listener registered on resume, so no focus changes are
                // tracked while paused.
                unregisterFocusListener(activity);

                WeakReference<View> focusedRef = focusedViews.get(ScreenNames.getActivityName(activity));
                if (focusedRef != null) {
                    // The flag is set before endFocusTracking, so the blur event is sent but the
                    // stored entry survives for the next resume.
                    focusRestored = true;
                    View focused = focusedRef.get();
                    endFocusTracking(focused);
                }
            }

            @Override
            public final void onActivityResumed(Activity activity) {
                registerFocusListener(activity);
                WeakReference<View> focusedRef = focusedViews.get(ScreenNames.getActivityName(activity));
                // True only when the stored view still exists and still has focus.
                focusRestored =  focusedRef != null && focusedRef.get() != null && focusedRef.get().hasFocus();
            }
        });
    }

	public static void startMonitoring(Activity activity) {
		// Recorded before the guard, so resumeMonitoring can later restart on this activity.
		currentActivity = new WeakReference<>(activity);

        if (!suspended.get() && !disabled && !monitoring.get()) {
            monitoring.set(true);
            Logger.info("Monitoring of " + ObjectFormatter.formatActivity(activity) + " STARTED");

            // init screen sizes
            ScreenMetrics.initScreenSize(activity);

			onStart();

            // Posting to the decor view runs the scan on the UI thread after the start callback
            // returns, not inside it.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    scanActivity(activity);
                }
            });

        }
	}

    private static void scanActivity(Activity activity) {

        // Measured first, so decorSize is current before the listeners it serves are attached.
        decorSize = measureDecorView(activity);

        startPeriodicTask(createScanTask(activity));
        startPolling(createActivityTask());

        observeKeyboard(activity);

        trackActivity(activity);

        AnalyticsConfigurator.startRecording(activity.getClass().getSimpleName(), false);

        // After a resume that kept focus, tracking reopens for the stored view and the flag is
        // cleared.
        WeakReference<View> storedView = focusedViews.get(ScreenNames.getActivityName(activity));
        if (storedView != null &&  storedView.get() != null && focusRestored) {
            storeFocusedView(storedView.get());
            focusRestored = false;
        }

    }

    @NonNull
    private static Point measureDecorView(Activity activity) {
        return new Point(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
    }

    private static Runnable createScanTask(final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                processActivityViews(activity);
            }
        };
    }

    /**
     * Runs every 100 ms on the periodic executor, so views added after the first scan are also
     * picked up.
     */
    private static void processActivityViews(Activity activity) {
        List<View> views = ScreenNames.getActivityViews(activity);
        // The decor view is dropped here and the content view is put back at index 0 below, paired
        // with a window hook.
        removeViewFromList(activity.getWindow().peekDecorView(), views);

        List<GestureSource> listeners = ViewWindowMapper.toWindowWrappers(views);
        views.add(0, ScreenNames.getContentView(activity));
        listeners.add(0, new WindowHookInstaller(activity.getWindow()));

        // Listeners and views are matched by index, so entry i of one list pairs with entry i of
        // the other.
        for (int i = 0; i < listeners.size(); i++) {
            int status;
            if (listeners.get(i) != null && views.get(i) != null) {
                View view = views.get(i);
                status = listeners.get(i).registerListener(createPointerListener(view));
            } else {
                // no listener or no view to attach to
                status = 3;
            }
            ObjectFormatter.logListenerStatus(status, views.get(i));
        }
    }

    /**
     * Calls equals on view, so view must not be null; removes only the first match and nothing
     * when absent.
     */
    private static void removeViewFromList(View view, List<View> views) {
        View toBeRemoved = null;
        for (View candidate : views) {
            if (view.equals(candidate)) {
				toBeRemoved = candidate;
                break;
            }
        }

        if (toBeRemoved!=null) {
            views.remove(toBeRemoved);
        }
    }

    private static GestureSource.GestureListener createPointerListener(final View view) {
		return new GestureSource.GestureListener() {
            @Override
            public final void onTap(MultiTouchEvent multiTouchEvent) {
                ObjectFormatter.logTouch("Click", multiTouchEvent);
                // Only taps pass true, so only taps look up a clicked element.
                handleTouch(multiTouchEvent, view, true);
            }

            @Override
            public final void onMove(MultiTouchEvent multiTouchEvent) {
                ObjectFormatter.logTouch("Move", multiTouchEvent);
                handleTouch(multiTouchEvent, view, false);
            }

            @Override
            public final void onNewPointer(MultiTouchEvent multiTouchEvent) {
                ObjectFormatter.logTouch("NewPointer", multiTouchEvent);
                handleTouch(multiTouchEvent, view, false);
            }

            @Override
            public final void onPointerRemoved(MultiTouchEvent multiTouchEvent) {
                ObjectFormatter.logTouch("PointerRemoved", multiTouchEvent);
                handleTouch(multiTouchEvent, view, false);
            }
        };
    }

    private static Runnable createActivityTask() {
        return new Runnable() {
            @Override
            public void run() {
                // Reads currentActivity on each run, so it tracks whichever activity is current,
                // not the one scanned.
                if (currentActivity != null && currentActivity.get() != null) {
                    SessionManager.trackOrientation(currentActivity.get());
                }
            }
        };
    }

	private static void observeKeyboard(Activity activity) {
        KeyboardObserver.KeyboardCallback keyboardCallback = createKeyboardCallback();
        // The status from startObserving is only logged, not acted on.
        int status = KeyboardObserver.startObserving(activity, keyboardCallback);
        ObjectFormatter.logKeyboardStatus(status);
    }

    @NonNull
    private static KeyboardObserver.KeyboardCallback createKeyboardCallback() {
        return new KeyboardObserver.KeyboardCallback() {
            @Override
            public final void onKeyboardChanged(String state, ViewFrame keyboard) {
                sendKeyboardEvent(state, keyboard);
            }
        };
    }

	// region Activity launch logic
	private static void onStart() {
		startedCount++;
		// A start within the 200 ms window shuts down the pending stop, so monitoring goes on
		// without a gap.
		if (startedCount > 0 && delayedExecutor!=null) {
			delayedExecutor.shutdownNow();
			delayedExecutor = null;
		}
	}

	private static void onStop() {
		// A stop whose start was not counted (while disabled or suspended) leaves the count at 0.
		if (startedCount > 0) {
			startedCount--;
		}
		if (startedCount==0) {
			scheduleDelayedStop();
		}

	}

	private static void scheduleDelayedStop() {
		// Only one delayed stop is scheduled at a time, and none while suspended. The executor
		// stays non-null after its task runs until the next onStart clears it, so no second stop
		// is scheduled in between.
		if (delayedExecutor==null && !suspended.get()) {
			// Cleared at once so a start within the delay can start monitoring again.
			monitoring.set(false);
			Runnable disableRunnable = new Runnable() {
				@Override
				public void run() {
					stopPeriodicTask();

					AnalyticsSwitcher.applyAnalyticsState(false);
                    AnalyticsConfigurator.lastChangeTime = 0;
				}
			};
			delayedExecutor = new ScheduledThreadPoolExecutor(2);
			// Stop at time t: at t+200 the periodic scan ends, analytics is switched off and
			// lastChangeTime is reset.
			delayedExecutor.schedule(disableRunnable, 200, TimeUnit.MILLISECONDS);
		}

	}
	// endregion

	private static void trackActivity(Activity activity) {
		SessionManager.startSession();
		SessionManager.trackActivityStart(activity);
	}

	private static void handleTouch(MultiTouchEvent event, View decorView, boolean singleTap) {
		// Touches are only recorded while a session exists.
		if (SessionManager.getSession("") != null) {

			SessionManager.trackEvent(event);

            if (singleTap) {
                // A tap uses its first touch point, stamped with the event time, to find the
                // element under it.
                TouchPoint touch = event.touches.get(0);
                SelectorEvent selectorEvent = TouchHighlighter.findClickedElement(decorView, new TouchPoint(touch.x, touch.y, event.time));
                if (selectorEvent != null) {
                    sendClickEvent(selectorEvent);
                }
            }
		}
	}

	private static void sendClickEvent(SelectorEvent selectorEvent) {
		// The selector is recorded in the session before the JSON copy, so a serialization failure
		// still leaves it recorded.
		SessionManager.trackSelector(selectorEvent);

		try {
			Gson gson = new Gson();
			// Gson turns the event into a JSON string, which is parsed into a JSONObject; failures
			// are logged, not thrown.
			JSONObject selectorJson = new JSONObject(gson.toJson(selectorEvent));
			Tracker.trackNamedEvent("Selector", "click", selectorJson);
		} catch (Exception e) {
			ObjectFormatter.logException(e, ViewTracker.class);
		}
	}

	private static void sendKeyboardEvent(String type, ViewFrame keyboard) {
		ObjectFormatter.logKeyboardState(type, keyboard);
		KeyboardEvent keyboardEvent = new KeyboardEvent(type, keyboard);
		SessionManager.trackInteraction(keyboardEvent);
	}

	private static void registerFocusListener(Activity activity) {
		// The field holds only the newest listener, so unregisterFocusListener can remove only
		// that one.
		focusListener = createFocusListener();
		ViewTreeObserver observer = getActivityTreeObserver(activity);
		observer.addOnGlobalFocusChangeListener(focusListener);
	}

	private static void unregisterFocusListener(Activity activity) {
		if (focusListener!=null) {
			ViewTreeObserver observer = getActivityTreeObserver(activity);
			observer.removeOnGlobalFocusChangeListener(focusListener);
			focusListener = null;
		}
	}

	@NonNull
    private static ViewTreeObserver.OnGlobalFocusChangeListener createFocusListener() {
        return new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // The first change after a restore is skipped and only clears the flag.
                if (!focusRestored) {
                    WeakReference<View> ref = focusedViews.get(ScreenNames.getActivityName(currentActivity.get()));

                    // An edit text losing focus ends its own tracking; otherwise the stored view
                    // for this activity, if still alive, is ended.
                    if (ScreenNames.isEditText(oldFocus)) {
                        endFocusTracking(oldFocus);
                        ref = null;
                    } else if (ref!=null && ref.get()!=null) {
                        endFocusTracking(ref.get());
                        ref = null;
                    }

                    // Only edit texts start new focus tracking.
                    if (ScreenNames.isEditText(newFocus)) {
                        storeFocusedView(newFocus);
                    } else if (newFocus!=null && ref != null) {
                        endFocusTracking(ref.get());
                    }
                } else {
                    focusRestored = false;
                }
            }
        };
    }

    private static void storeFocusedView(final View focused) {
        // Stored weakly per activity, then the focus event is built and sent on the view's message
        // queue.
        focusedViews.put(ScreenNames.getActivityName(currentActivity.get()), new WeakReference<>(focused));
        focused.post(new Runnable() {
            @Override
            public void run() {
                SessionManager.onFocusGained(TouchHighlighter.createFocusEvent(focused, currentActivity));
            }
        });
    }

	private static void endFocusTracking(View v) {
		// Null views are ignored; during a restore the stored entry is kept.
		if (v!=null) {
            if (!focusRestored) {
                focusedViews.remove(ScreenNames.getActivityName(currentActivity.get()));
            }
            SessionManager.onFocusLost(TouchHighlighter.createBlurEvent(v, currentActivity));
        }
	}

	private static ViewTreeObserver getActivityTreeObserver(Activity activity) {
		return activity.getWindow().getDecorView().getViewTreeObserver();
	}

    private static void startPeriodicTask(Runnable task) {
        // The old executor is shut down first, so only one scan task runs at a time.
        stopPeriodicTask();
        periodicExecutor = new ScheduledThreadPoolExecutor(2);
        // First run is immediate, then every 100 ms.
        periodicExecutor.scheduleAtFixedRate(task, 0, 100, TimeUnit.MILLISECONDS);
    }

    private static void stopPeriodicTask() {
        if (!periodicExecutor.isShutdown()) {
            // shutdown stops further periodic runs; a run already in progress may finish.
            periodicExecutor.shutdown();
        }
    }

    // region Activity checking (monitor)
	private static void startPolling(Runnable r) {
		if (pollingExecutor == null) {
			pollingExecutor = new ScheduledThreadPoolExecutor(2);
			// First run after 500 ms, then every 500 ms.
			pollingExecutor.scheduleAtFixedRate(r, 500, 500, TimeUnit.MILLISECONDS);
		}
	}

	private static void stopPolling() {
		if (pollingExecutor!=null && !pollingExecutor.isShutdown()) {
			pollingExecutor.shutdown();
			// Cleared so the next startPolling creates a fresh executor.
			pollingExecutor = null;
		}
	}


    /**
     * Clears suspended and disabled, then restarts only when the last activity is still alive and
     * no session exists.
     */
    public static void resumeMonitoring() {
        suspended.set(false);
        disabled = false;
        if (currentActivity != null && currentActivity.get() != null && !SessionManager.hasSession()) {
            startMonitoring(currentActivity.get());
        }
    }

    /**
     * Stops at once, with no 200 ms delay; passing true also blocks later starts and delayed stops
     * until resumeMonitoring.
     */
    public static void stopMonitoring(boolean suspend) {
        // Uncounts the monitored activity, which resumeMonitoring counts again; never below 0.
        if (startedCount > 0) {
            startedCount--;
        }
        monitoring.set(false);
        stopPeriodicTask();
        stopPolling();
        suspended.set(suspend);
        AnalyticsSwitcher.applyAnalyticsState(false);
        AnalyticsConfigurator.lastChangeTime = 0;
    }


    // looks up the first non-paused activity record of ActivityThread through reflection
    public static Activity findCurrentActivity() throws Exception {

        Class activityThreadClass = Class.forName("android.app.ActivityThread");

        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");

        activitiesField.setAccessible(true);

        Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

        if(activities == null)
            return null;

        for (Object activityRecord : activities.values()) {

            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);

            if (!pausedField.getBoolean(activityRecord)) {

                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);

                return (Activity) activityField.get(activityRecord);
            }
        }
        return null;
    }


    /**
     * Reads the static currentActivity field of UnityPlayer without setAccessible, so the field
     * must be accessible; throws if the class or field is absent.
     */
    public static Activity findUnityActivity() throws Exception {

        final Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        final Field activityField = unityPlayerClass.getDeclaredField("currentActivity");
        return (Activity) activityField.get(null);

    }

	/**
	 * Private so the class is used only through its static members.
	 */
	private ViewTracker() {}

}
