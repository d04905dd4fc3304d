/*
 * Holds one analytics event: its name, a map copied from the JSON properties, a random id, timing
 * values taken from SessionManager and a type string that subclasses overwrite after the
 * constructor runs. The constructor reads the session start time and the current session's
 * background flag, so it expects getSession("") to return a session.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEvent {

    /**
     * Marks a duration that was never set; the three-argument constructor and setDuration replace
     * it.
     */
    public static final int UNSET_DURATION = -1;

    // engagement
    public static final String	CUSTOM_EVENT_TYPE			= "custom";
    public static final String	FOCUS_SELECTOR_EVENT_TYPE	= "focus";
    public static final String	CLICK_SELECTOR_EVENT_TYPE	= "click";
    public static final String	SCREEN_EVENT_TYPE			= "url";
    public static final String	SCREEN_EVENT_TYPE_EXIT		= "url_exit";

    // crash
    public static final String	ERROR_EVENT_TYPE			= "error";

    public static final String	INTERNAL_ERROR_EVENT_TYPE	= "internal";


    /**
     * Wall-clock milliseconds at construction.
     */
    public long createdAt;
    public long time;
    private String name;
    /**
     * Stays null when the constructor gets null properties.
     */
    protected Map<String, Object> props;
    private Map<String, Object> internalProps;
    /**
     * Defaults to custom until a subclass assigns its own type.
     */
    protected String type = CUSTOM_EVENT_TYPE;
    protected long duration = UNSET_DURATION;

    private String sourceType = MOBILE_SOURCE_TYPE;

    protected String id;
    protected String pageUrl = null;
    protected ArrayList<String> elements = new ArrayList<>();
    protected String value = null;

    static final String	MOBILE_SOURCE_TYPE = "mobile";

    // constructor
	public BaseEvent(String name, JSONObject properties) {

        this.createdAt = System.currentTimeMillis();

		long sessionStartTime = SessionManager.getSessionStartTime();
		// A session start of 0 yields time 0 rather than the current clock.
		if (sessionStartTime == 0) {
			this.time = 0L;
        } else {
			// time is now minus the session start: now 10000, start 4000 gives 6000.
			this.time = System.currentTimeMillis() - sessionStartTime;
        }

		this.name = name;
        // Ten random URL-safe characters; subclasses may overwrite it with their own id.
        this.id = FileUtils.randomUrlSafeString(10);

        if (properties != null) {
            Iterator<String> keysIter = properties.keys();
            Map<String, Object> map = new HashMap<>();
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                try {
                    map.put(key, properties.get(key));
                } catch (JSONException ignored) {}
            }
            this.props = map;
        }

        Map<String, Object> internalProps = new HashMap<>();
        // Only the background flag of the current session is stored here.
        internalProps.put("isBackground", SessionManager.getSession("").isBackgroundSession());
        this.internalProps = internalProps;
    }

    public BaseEvent(String name, JSONObject properties, long sessionStartTime) {
        this(name, properties);
        // Uses the given start, not SessionManager's: createdAt 9000 and start 5000 give a
        // duration of 4000.
        this.duration = createdAt - sessionStartTime;
    }

    // set duration property
    public void setDuration(long duration){
        this.duration = duration;

    }

    // whether this is a custom event
	public boolean isCustomEvent(){
		// True only while no subclass has changed type from the custom default.
		return type.equals(CUSTOM_EVENT_TYPE);
	}

    @Override
    public String toString() {
        // Leaves out id, pageUrl, elements, value and sourceType.
        return "Event{"	+ "createdAt=" + createdAt + ", time=" + time + ", name='" + name + '\'' + ", props=" + props + ", internalProps=" + internalProps + ", type='" + type + '\'' + ", duration=" + duration + '}';
    }

}
