/*
 * Robolectric tests that drive a host activity through the SDK's tracking paths (screen starts and
 * stops, taps, drags, popup touches, focus changes, keyboard frame changes and custom events),
 * then read the results back. Results come from the segment JSON returned by TestSdk.saveSegment,
 * from the events returned by TestSdk.postedEvents, and from the batch file in the session's
 * analytics folder. Each test starts a host through TestSdk and advances time with TestSdk.pass or
 * settle so the SDK's scheduled polls and scans get to run. Tracker.flush is called before reading
 * wherever events are batched. Positions in the segment are compared after scaling by video size
 * over ViewTracker.decorSize.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvazo.sdk.smartlook.TestSdk;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.tracking2.ViewTracker;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InteractionJobsTest {

    /**
     * Creates a button with the given id and an empty click listener; setting a listener also
     * makes the view clickable. The id later shows up as the click's selector name, for example
     * android.R.id.button1 becomes "android:id/button1".
     */
    private static Button button(Activity activity, int id) {
        Button button = new Button(activity);
        button.setId(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return button;
    }

    /**
     * Keeps, in input order, the events whose "name" string equals the given name. Every event
     * must carry a "name" member; otherwise get returns null and the getAsString call fails.
     */
    private static List<JsonElement> named(List<JsonObject> events, String name) {
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject event : events) {
            if (name.equals(event.get("name").getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void screensStartAndStopWithDurationsAndOrientationIsRecorded() throws Exception {
        ActivityController<Activity> host = TestSdk.startHost();

        // The fragment is open for at least the 30 ms sleep, so its stop entry must report a
        // duration of 30 or more.
        SessionManager.trackScreenStart("CartFragment");
        Thread.sleep(30);
        SessionManager.trackScreenStop("CartFragment");
        // The rotation is changed after the fragment stops, so only the next activity poll inside
        // the 700 ms pass can record it; ROTATION_90's constant is 1.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        TestSdk.pass(700); // the activity poll runs every 500 ms

        JsonObject segment = TestSdk.saveSegment();
        JsonArray screens = segment.getAsJsonArray("vc_appear_events");
        // Only the first entry (the host activity's start) and the third (the fragment's stop) are
        // checked; the middle one is not.
        assertEquals(3, screens.size());
        assertEquals("Activity", screens.get(0).getAsJsonObject().get("vc_class_name").getAsString());
        assertEquals("start", screens.get(0).getAsJsonObject().get("state").getAsString());
        JsonObject fragmentStop = screens.get(2).getAsJsonObject();
        assertEquals("CartFragment", fragmentStop.get("vc_class_name").getAsString());
        assertEquals("fragment", fragmentStop.get("type").getAsString());
        assertEquals("stop", fragmentStop.get("state").getAsString());
        assertTrue(fragmentStop.get("duration").getAsLong() >= 30);
        JsonArray orientations = segment.getAsJsonArray("orientation_events");
        // Only the second entry is checked; it holds 1, the rotated value.
        assertEquals(2, orientations.size());
        assertEquals(1, orientations.get(1).getAsJsonObject().get("orientation").getAsInt());

        // Pausing and stopping the only activity triggers the archive, and the 600 ms pass covers
        // its delay.
        host.pause().stop();
        TestSdk.pass(600); // the last stop archives the session after 200 ms

        List<JsonObject> events = TestSdk.postedEvents();
        List<JsonElement> urls = new ArrayList<>();
        List<JsonElement> exits = new ArrayList<>();
        // Events whose type is "url" go to urls and every other type goes to exits, so the exit
        // check at 103 also guards against other types landing there.
        for (JsonObject event : events) {
            (event.get("type").getAsString().equals("url") ? urls : exits).add(event);
        }
        // Each screen is looked up among the url events; the returned objects are not used.
        TestSdk.find(urls, "pageUrl", "Activity");
        TestSdk.find(urls, "pageUrl", "CartFragment");
        assertTrue(TestSdk.find(exits, "pageUrl", "CartFragment").get("duration").getAsLong() >= 30);
        JsonObject activityExit = TestSdk.find(exits, "pageUrl", "Activity");
        assertEquals("url_exit", activityExit.get("type").getAsString());
        // The activity stayed on screen through the 30 ms sleep and the 700 ms pass before it
        // stopped, so its exit lasts at least 700 ms.
        assertTrue(activityExit.get("duration").getAsLong() >= 700);
        assertFalse(SessionManager.hasSession());
    }

    @Test
    public void tapResolvesTheClickedViewDragGivesMovesAndPopupTouchesArrive() throws Exception {
        Activity activity = TestSdk.startHost().get();
        LinearLayout layout = new LinearLayout(activity);
        // The button takes the layout's top-left 300 by 150 px, so points with x 100 and y up to
        // origin[1] + 150 fall on it.
        layout.addView(button(activity, android.R.id.button1), 300, 150);
        activity.setContentView(layout);
        TestSdk.settle();
        View window = activity.getWindow().getDecorView();
        int[] origin = new int[2];
        // Touches are given in window coordinates, so origin[1] shifts them below the status area;
        // y origin[1] + 70 lands inside the 150 px tall button.
        layout.getLocationOnScreen(origin);

        TestSdk.touch(window, MotionEvent.ACTION_DOWN, 100, origin[1] + 70);
        TestSdk.touch(window, MotionEvent.ACTION_UP, 100, origin[1] + 70);
        // The drag starts on the button and moves in 20 px steps from origin[1] + 30 to origin[1]
        // + 290, which is 14 moves ((290 - 30) / 20 + 1), ending below the button. The later count
        // of two selectors shows that it gives no click.
        TestSdk.touch(window, MotionEvent.ACTION_DOWN, 100, origin[1] + 10);
        for (int y = origin[1] + 30; y <= origin[1] + 290; y += 20) {
            TestSdk.touch(window, MotionEvent.ACTION_MOVE, 100, y);
        }
        TestSdk.touch(window, MotionEvent.ACTION_UP, 100, origin[1] + 290);

        PopupWindow popup = new PopupWindow(button(activity, android.R.id.button2), 200, 100);
        // The popup is 200 by 100 px at (10, 300), so the point (60, 340) touched below lies
        // inside it.
        popup.showAtLocation(window, Gravity.NO_GRAVITY, 10, 300);
        // The pass gives the window scan several runs to find the popup's window before it is
        // touched.
        TestSdk.pass(300); // the window scan runs every 100 ms
        View popupWindow = popup.getContentView().getRootView();
        TestSdk.touch(popupWindow, MotionEvent.ACTION_DOWN, 60, 340);
        TestSdk.touch(popupWindow, MotionEvent.ACTION_UP, 60, 340);
        TestSdk.settle();
        // Tracker.flush sits between the two settles so the buffered clicks are posted before
        // postedEvents is read.
        Tracker.flush();
        TestSdk.settle();

        JsonObject segment = TestSdk.saveSegment();
        JsonArray selectors = segment.getAsJsonArray("selector_events");
        // Two selectors: the button1 tap and the popup's button2 tap, in that order.
        assertEquals(2, selectors.size());
        JsonObject click = selectors.get(0).getAsJsonObject();
        assertEquals("click", click.get("type").getAsString());
        assertEquals("android:id/button1", click.get("selector_name").getAsString());
        assertEquals("Activity", click.get("vc_class_name").getAsString());
        assertEquals("Button", click.get("instance_class_name").getAsString());
        assertEquals("android:id/button2", selectors.get(1).getAsJsonObject().get("selector_name").getAsString());
        // the tap, the drag's moves and the popup's tap
        assertTrue(segment.getAsJsonArray("multi_touches").size() >= 4);

        List<JsonElement> clicks = named(TestSdk.postedEvents(), "Selector");
        assertEquals(2, clicks.size());
        JsonObject clickEvent = clicks.get(0).getAsJsonObject();
        assertEquals("click", clickEvent.get("type").getAsString());
        // "elements" lists the id's entry name, the view's class and the screen's class, in that
        // order.
        assertEquals("[\"button1\",\"Button\",\"Activity\"]", clickEvent.get("elements").toString());
    }

    @Test
    public void focusGivesStartAndExitSelectorsWithDuration() throws Exception {
        Activity activity = TestSdk.startHost().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(activity);
        EditText email = new EditText(activity);
        // The two 100 px fields are stacked, so each has its own frame.
        layout.addView(name, 300, 100);
        layout.addView(email, 300, 100);
        activity.setContentView(layout);
        TestSdk.settle();

        // Focusing name gives focus_start. After 100 ms, moving focus to email ends name's focus
        // with a focus_exit of at least 100 ms and starts email's. That makes three selector
        // events, in that order.
        name.requestFocus();
        TestSdk.settle();
        Thread.sleep(100);
        email.requestFocus();
        TestSdk.settle();
        Tracker.flush();
        TestSdk.settle();

        JsonArray selectors = TestSdk.saveSegment().getAsJsonArray("selector_events");
        assertEquals(3, selectors.size());
        assertEquals("focus_start", selectors.get(0).getAsJsonObject().get("type").getAsString());
        JsonObject exit = selectors.get(1).getAsJsonObject();
        assertEquals("focus_exit", exit.get("type").getAsString());
        assertEquals("EditText", exit.get("instance_class_name").getAsString());
        assertTrue(exit.get("duration").getAsLong() >= 100);
        assertEquals("focus_start", selectors.get(2).getAsJsonObject().get("type").getAsString());

        // The first posted Selector is of type "focus" and carries the duration of name's focus,
        // not a separate start.
        JsonObject focusEvent = named(TestSdk.postedEvents(), "Selector").get(0).getAsJsonObject();
        assertEquals("focus", focusEvent.get("type").getAsString());
        assertTrue(focusEvent.get("duration").getAsLong() >= 100);
    }

    @Test
    public void keyboardShowsWhenTheVisibleFrameShrinksByMoreThanAFifthAndHides() throws Exception {
        TestSdk.addAvcEncoder(); // frames are scaled to the captured video's size
        Activity activity = TestSdk.startHost().get();
        // The 600 ms pass lets the 500 ms activity poll run before the display height is changed.
        TestSdk.pass(600);
        View root = activity.getWindow().getDecorView();
        int height = root.getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

        display.setHeight(height - height / 10); // under 15 %: no keyboard
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // A 200 px shrink produces the show. Its frame is the bottom strip: y at height - 200, h
        // 200 and the full root width, each scaled.
        display.setHeight(height - 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // Restoring the full height produces the hide, the second and last entry.
        display.setHeight(height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        JsonArray keyboard = TestSdk.saveSegment().getAsJsonArray("keyboard_events");
        assertEquals(2, keyboard.size());
        JsonObject show = keyboard.get(0).getAsJsonObject();
        assertEquals("show", show.get("type").getAsString());
        assertEquals("hide", keyboard.get(1).getAsJsonObject().get("type").getAsString());
        // Scale is video size over decor size. For example, a video 480 wide over a decor 960 wide
        // gives 0.5, so a width of 960 is stored as (int) (960 * 0.5) = 480.
        float ratioX = AnalyticsConfigurator.videoWidth / (float) ViewTracker.decorSize.x;
        float ratioY = AnalyticsConfigurator.videoHeight / (float) ViewTracker.decorSize.y;
        JsonObject frame = show.getAsJsonObject("frame");
        assertEquals((int) ((height - 200) * ratioY), frame.get("y").getAsInt());
        assertEquals((int) (200 * ratioY), frame.get("h").getAsInt());
        assertEquals((int) (root.getWidth() * ratioX), frame.get("w").getAsInt());
    }

    @Test
    public void keyboardIsFollowedWhenTheSoftInputModeAlsoCarriesAStateFlag() throws Exception {
        TestSdk.startHost();
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).create();
        // The mode carries a STATE bit on top of ADJUST_RESIZE; the keyboard must still be
        // followed, so the adjust part has to be recognised with that bit set.
        next.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        next.start().postCreate(null).resume().visible();
        TestSdk.settle();
        View root = next.get().getWindow().getDecorView();

        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        JsonArray keyboard = TestSdk.saveSegment().getAsJsonArray("keyboard_events");
        // Exactly one entry, because the height is never restored.
        assertEquals(1, keyboard.size());
        assertEquals("show", keyboard.get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void customEventsCarryMergedFlatPropertiesIntoTheAnalyticsFolder() throws Exception {
        TestSdk.startHost();
        TestSdk.setWifi(false); // the batch stays on disk

        // Later session properties replace earlier ones for the same key, so plan ends as "pro".
        Tracker.setSessionProperties(new JSONObject("{\"plan\":\"basic\"}"));
        Tracker.setSessionProperties(new JSONObject("{\"plan\":\"pro\"}"));
        Tracker.setPersistentProperties(new JSONObject("{\"source\":\"ad\"}"));
        // The purchase below still reads source "ad" yet gains level 3: a later persistent call
        // adds new keys without replacing existing ones.
        Tracker.setPersistentProperties(new JSONObject("{\"source\":\"mail\",\"level\":3}"));
        // The event's own plan "own" loses to the session's "pro". The nested object "basket" and
        // the array "tags" are dropped, and only flat values such as price stay.
        Tracker.trackEvent("purchase", new JSONObject("{\"price\":5,\"plan\":\"own\",\"basket\":{\"items\":2},\"tags\":[\"a\"]}"));
        Bundle bundle = new Bundle();
        bundle.putString("channel", "chat");
        Tracker.trackEvent("share", bundle);
        // The start time is taken here; the first checkout uses it and gets a duration of at least
        // the 50 ms sleep, while the second gets -1.
        Tracker.recordEventStart("checkout");
        Thread.sleep(50);
        Tracker.trackEvent("checkout");
        Tracker.trackEvent("checkout"); // the start was used by the first
        Tracker.removeProperty("level");
        Tracker.trackEvent("removed");
        // After clearing, the next event carries no "props" member at all.
        Tracker.clearProperties();
        Tracker.trackEvent("cleared");
        // The error event is typed "internal", and its message is stored under "ErrorMessage".
        Tracker.trackErrorEvent("failure", "boom");
        Tracker.flush();

        List<JsonElement> events = new ArrayList<>();
        // The first batch sits in folder 0 as 0_analytics_data and holds a JSON array of events.
        for (JsonElement event : new JsonParser().parse(FileUtils.readFile(
                TestSdk.sessionFile("/analytics/0/0_analytics_data").getPath())).getAsJsonArray()) {
            events.add(event);
        }
        JsonObject purchase = TestSdk.find(events, "name", "purchase").getAsJsonObject("props");
        assertEquals(5, purchase.get("price").getAsInt());
        assertEquals("pro", purchase.get("plan").getAsString());
        assertEquals("ad", purchase.get("source").getAsString());
        assertEquals(3, purchase.get("level").getAsInt());
        assertFalse(purchase.has("basket") || purchase.has("tags"));
        assertEquals("chat", TestSdk.find(events, "name", "share").getAsJsonObject("props").get("channel").getAsString());
        JsonObject checkout = TestSdk.find(events, "name", "checkout");
        assertTrue(checkout.get("duration").getAsLong() >= 50);
        // Removing the matched checkout lets the next lookup reach the other one; the two differ
        // in duration, so the objects are not equal.
        events.remove(checkout);
        assertEquals(-1, TestSdk.find(events, "name", "checkout").get("duration").getAsLong());
        assertFalse(TestSdk.find(events, "name", "removed").getAsJsonObject("props").has("level"));
        assertFalse(TestSdk.find(events, "name", "cleared").has("props"));
        JsonObject failure = TestSdk.find(events, "name", "failure");
        assertEquals("internal", failure.get("type").getAsString());
        assertEquals("boom", failure.getAsJsonObject("props").get("ErrorMessage").getAsString());
    }

    @Test
    public void segmentHoldsTheSessionWithRelativeTimesAndScaledFrames() throws Exception {
        TestSdk.addAvcEncoder();
        Activity activity = TestSdk.startHost().get();
        LinearLayout layout = new LinearLayout(activity);
        Button buy = button(activity, android.R.id.button1);
        layout.addView(buy, 300, 150);
        activity.setContentView(layout);
        TestSdk.pass(600);
        int[] at = new int[2];
        buy.getLocationOnScreen(at);
        View window = activity.getWindow().getDecorView();
        // The tap lands 40 px inside the button's top-left corner, so it gives a click and a
        // touch.
        TestSdk.touch(window, MotionEvent.ACTION_DOWN, at[0] + 40, at[1] + 40);
        TestSdk.touch(window, MotionEvent.ACTION_UP, at[0] + 40, at[1] + 40);
        // A 200 px shrink gives one keyboard show for the segment.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(window.getHeight() - 200);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        Tracker.trackEvent("purchase", new JSONObject("{\"price\":5}"));
        TestSdk.settle();

        JsonObject segment = TestSdk.saveSegment();
        long duration = segment.get("session_duration").getAsLong();
        // Session duration is in milliseconds and must be positive and under a minute for this
        // short test.
        assertTrue(duration > 0 && duration < 60_000);
        int videoWidth = segment.get("videoWidth").getAsInt();
        int videoHeight = segment.get("videoHeight").getAsInt();
        // Both video dimensions must be positive multiples of 16.
        assertTrue(videoWidth > 0 && videoWidth % 16 == 0 && videoHeight > 0 && videoHeight % 16 == 0);

        JsonObject touch = segment.getAsJsonArray("multi_touches").get(0).getAsJsonObject();
        long touchTime = touch.get("time").getAsLong();
        // Event times are relative to the session start, so they fall between 0 and the session
        // duration.
        assertTrue(touchTime > 0 && touchTime < duration);
        float ratioX = videoWidth / (float) ViewTracker.decorSize.x;
        float ratioY = videoHeight / (float) ViewTracker.decorSize.y;
        JsonObject point = touch.getAsJsonArray("touches").get(0).getAsJsonObject();
        // Points are scaled per axis; for example, with ratioX 0.5 and x at 140, the stored x is
        // 70.
        assertEquals((int) ((at[0] + 40) * ratioX), point.get("x").getAsInt());
        assertEquals((int) ((at[1] + 40) * ratioY), point.get("y").getAsInt());

        JsonObject click = segment.getAsJsonArray("selector_events").get(0).getAsJsonObject();
        JsonObject frame = click.getAsJsonObject("view_frame");
        // view_frame comes from the button's screen top and its 300 by 150 size, each scaled on
        // its own axis.
        assertEquals((int) (at[1] * ratioY), frame.get("y").getAsInt());
        assertEquals((int) (300 * ratioX), frame.get("w").getAsInt());
        assertEquals((int) (150 * ratioY), frame.get("h").getAsInt());
        assertTrue(click.get("time").getAsLong() < duration);

        assertEquals("Activity", segment.getAsJsonArray("vc_appear_events").get(0).getAsJsonObject().get("vc_class_name").getAsString());
        assertEquals("show", segment.getAsJsonArray("keyboard_events").get(0).getAsJsonObject().get("type").getAsString());
        long orientationTime = segment.getAsJsonArray("orientation_events").get(0).getAsJsonObject().get("time").getAsLong();
        assertTrue(orientationTime >= 0 && orientationTime < duration);
        JsonArray custom = segment.getAsJsonArray("custom_events");
        // Only the one trackEvent call gives a custom event.
        assertEquals(1, custom.size());
        assertEquals("purchase", custom.get(0).getAsJsonObject().get("name").getAsString());
    }
}
