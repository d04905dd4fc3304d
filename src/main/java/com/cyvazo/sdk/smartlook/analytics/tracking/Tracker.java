/*
 * Collects analytics events in a static in-memory list, adds the stored session and persistent
 * properties to them, and writes them in batches to files that are then handed to
 * RecordingUploader. The track methods add events under the class monitor, but only while
 * analytics are allowed and writing is not closed. trackEvent also starts a repeating flush timer
 * and flushes early when the list grows past 100. flush, sendCachedEvents and collectCustomEvents
 * each take a copy of the pending list and replace it with a new one, then persist the copy
 * through saveEvents. A final sendCachedEvents closes writing and stops the timer until
 * resumeWriting is called.
 */
package com.cyvazo.sdk.smartlook.analytics.tracking;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.events2.ActiveType;
import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;
import com.cyvazo.sdk.smartlook.analytics.events.CrashEvent;
import com.cyvazo.sdk.smartlook.analytics.events.InternalEvent;
import com.cyvazo.sdk.smartlook.analytics.events.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events.UrlEvent;
import com.cyvazo.sdk.smartlook.analytics.events.UrlExitEvent;
import com.cyvazo.sdk.smartlook.api.RecordingUploader;
import com.cyvazo.sdk.smartlook.model.EventsModel;
import com.cyvazo.sdk.smartlook.model.UserMetadata;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    /**
     * 20 seconds, or 20000 ms, used as both the initial delay and the period of the flush timer.
     */
    private static final long FLUSH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(20);

    /**
     * Cached copies of the properties stored in DeviceInfo; null means not loaded yet, and
     * clearProperties resets both to null so the next load reads DeviceInfo again.
     */
    private static JSONObject sessionProps;
    private static JSONObject persistentProps;
    /**
     * Collectors replace this list instead of clearing it, so the copy they took keeps its events.
     */
    private static ArrayList<BaseEvent> pendingEvents = new ArrayList<>();
    /**
     * Keyed by event name, so a second recordEventStart for the same name overwrites the earlier
     * start time.
     */
    private static HashMap<String, Long> eventStartTimes = new HashMap<>();

    /**
     * Created lazily by startFlushTimer and set back to null by a final sendCachedEvents, so the
     * next trackEvent starts a new timer.
     */
    private static ScheduledThreadPoolExecutor flushExecutor = null;

    /**
     * Set by sendCachedEvents when isFinal is true and cleared by resumeWriting; while it is set,
     * every track method drops its event.
     */
    private static boolean writeClosed = false;

    public static void recordEventStart(@NonNull final String eventName) {
        // store startTime until event ends
        eventStartTimes.put(eventName, System.currentTimeMillis());
    }

    public static void trackEvent(@NonNull final String eventName) {
        trackEvent(eventName, (JSONObject) null);
    }

    /**
     * A null bundle becomes null properties, so the event gets only the session and persistent
     * properties.
     */
    public static void trackEvent(@NonNull final String eventName, final Bundle bundle) {
        trackEvent(eventName, bundleToJson(bundle));
    }

    public static synchronized void trackEvent(@NonNull final String eventName, JSONObject properties) {
        new StringBuilder(" : Tracker : track : ")
            .append("SessionHandler.isEventTrackingEnabled() : ")
            .append(SessionManager.isAnalyticsAllowed());

        new StringBuilder(" : Tracker : track : ")
            .append("isWriteClosed : ")
            .append(writeClosed);

        if (SessionManager.isAnalyticsAllowed() && !writeClosed) {
            loadSessionProperties();
            loadPersistentProperties();
            JSONObject processedProperties = properties;

            // keepOriginal is false, so the later object wins on shared keys: properties {"a":1}
            // with session {"a":2} give {"a":2}, and persistent values then override both.
            processedProperties = mergeJson(processedProperties, sessionProps, false);
            processedProperties = mergeJson(processedProperties, persistentProps, false);

            if (processedProperties != null) {
                // Values that are JSON objects or arrays are dropped, so only flat values reach
                // the event.
                processedProperties = removeNestedObjects(processedProperties);
            }

            // calculate event duration; the start is used once
            Long startTime = eventStartTimes.remove(eventName);
            BaseEvent baseEvent;
            // The start time was removed above, so a second trackEvent with the same name and no
            // new recordEventStart becomes a plain event without a duration.
            if (startTime == null) {
                // event was not initialized with eventStart
                baseEvent = new BaseEvent(eventName, processedProperties);
                pendingEvents.add(baseEvent);
            } else {
                // duration event
                baseEvent = new BaseEvent(eventName, processedProperties, startTime);
                pendingEvents.add(baseEvent);
            }
            // The timer is created only once; flushIfFull flushes at the 101st pending event.
            // flush takes the class monitor again, which works because Java monitors are
            // reentrant.
            startFlushTimer();
            flushIfFull();
        }
    }

    public static void setSessionProperties(Bundle properties) {
        if (properties != null) {
            final JSONObject json = bundleToJson(properties);
            setSessionProperties(json);
        }
    }

    /**
     * New values replace existing keys: stored {"a":1} merged with {"a":2,"b":{}} gives {"a":2},
     * because the nested "b" is removed first. The caller's object is changed in place by that
     * removal.
     */
    public static void setSessionProperties(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        jsonObject = removeNestedObjects(jsonObject);

        loadSessionProperties();
        sessionProps = mergeJson(sessionProps, jsonObject, false);
        saveSessionProperties();
    }

    public static void setPersistentProperties(Bundle properties) {
        if (properties != null) {
            final JSONObject json = bundleToJson(properties);
            setPersistentProperties(json);
        }
    }

    public static void setPersistentProperties(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        jsonObject = removeNestedObjects(jsonObject);

        loadPersistentProperties();
        // keepOriginal is true here, so stored values win: stored {"a":1} merged with
        // {"a":2,"b":3} gives {"a":1,"b":3}.
        persistentProps = mergeJson(persistentProps, jsonObject, true);
        savePersistentProperties();
    }

    /**
     * The key is removed from both property sets, and each set that is loaded is written back to
     * DeviceInfo.
     */
    public static void removeProperty(String key) {
        loadSessionProperties();
        loadPersistentProperties();
        if (sessionProps != null) {
            sessionProps.remove(key);
            saveSessionProperties();
        }
        if (persistentProps != null) {
            persistentProps.remove(key);
            savePersistentProperties();
        }
    }

    public static void clearProperties() {
        sessionProps = null;
        persistentProps = null;
        DeviceInfo.clearProperties();
    }

    /**
     * Unlike trackEvent, no properties are merged in and the flush timer is not started; the event
     * waits for the next flush or send.
     */
    public static synchronized void trackCrashEvent(@NonNull String key, JSONObject data) {
        if (SessionManager.isAnalyticsAllowed() && !writeClosed) {
            if (data != null) {
                data = removeNestedObjects(data);
            }
            pendingEvents.add(new CrashEvent(key, data));
        }
    }

    /**
     * UserMetadata is turned into JSON through Gson and "ErrorMessage" is added to it. If building
     * the JSONObject fails, json stays null and the event is added without data.
     */
    public static synchronized void trackErrorEvent(@NonNull String key, String message) {
        if (SessionManager.isAnalyticsAllowed() && !writeClosed) {
            final UserMetadata metadata = new UserMetadata();
            JSONObject json = null;
            try {
                Gson gson = new Gson();
                json = new JSONObject(gson.toJson(metadata));
                json.put("ErrorMessage", message);
            } catch (Exception ignore) {
            }
            if (json != null) {
                json = removeNestedObjects(json);
            }
            pendingEvents.add(new InternalEvent(key, json));
        }
    }

    /**
     * The data goes to the event unchanged, with nested objects kept.
     */
    public static synchronized void trackNamedEvent(@NonNull String key, String name, JSONObject data) {
        if (SessionManager.isAnalyticsAllowed() && !writeClosed) {
            pendingEvents.add(new SelectorEvent(key, name, data));
        }
    }

    /**
     * The ActiveType itself is stored under "type". The event gets -1L as its last argument, where
     * trackTimedEvent passes its duration.
     */
    public static synchronized void trackTypedEvent(String key, String id, String value, ActiveType type) {
        if (SessionManager.isAnalyticsAllowed() && !writeClosed) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
            } catch (JSONException ignored) {
            }
            pendingEvents.add(new UrlEvent(key, id, value, json, -1L));
        }
    }

    public static synchronized void trackTimedEvent(String key, String id, String value, ActiveType type, long duration) {
        if (SessionManager.isAnalyticsAllowed() && !writeClosed) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
            } catch (JSONException ignored) {
            }
            pendingEvents.add(new UrlExitEvent(key, id, value, json, duration));
        }
    }

    /**
     * Reads from "/session/analytics/<sessionIndex>/", for example "/session/analytics/3/" for
     * index 3. Pending events are saved under "/analytics/" only. Cached events come first in the
     * result, followed by the pending ones, and only those whose isCustomEvent is true are
     * returned.
     */
    public static ArrayList<BaseEvent> collectCustomEvents(final String recordingId, final int sessionIndex) {
        final String folder = "/session/analytics/" + sessionIndex + "/";
        final ArrayList<BaseEvent> filteredEvents = new ArrayList<>();

        // The pending list is swapped for a new one under the class's monitor, which the tracking
        // methods that add to it hold too.
        synchronized (Tracker.class) {
            ArrayList<BaseEvent> events = new ArrayList<>(pendingEvents);
            pendingEvents = new ArrayList<>();
            saveEvents("/analytics/", events, recordingId);

            ArrayList<BaseEvent> cachedEvents = FileUtils.loadCachedAnalyticsEvents(recordingId, folder);
            // The cached folder is deleted right after it is read, so a second call finds none of
            // those events.
            FileUtils.deleteFileTree(new File(FileUtils.getSessionDir(folder, recordingId)));

            cachedEvents.addAll(events);

            for (BaseEvent cachedEvent : cachedEvents) {
                if (cachedEvent.isCustomEvent()) {
                    filteredEvents.add(cachedEvent);
                }
            }

            return filteredEvents;
        }
    }

    /**
     * The emptiness check is made before the monitor is taken; the copy and the swap happen inside
     * it.
     */
    public static void flush() {
        if (!pendingEvents.isEmpty()) {
            ArrayList<BaseEvent> events;
            synchronized (Tracker.class) {
                events = new ArrayList<>(pendingEvents);
                pendingEvents = new ArrayList<>();
            }

            // The copy under "/session/analytics/" is what collectCustomEvents later reads back.
            if (SessionManager.isRecordingAllowed()) {
                saveEvents("/session/analytics/", events, SessionManager.getSession("").getSessionName());
            }

            // Events are always written under "/analytics/". The upload is sent only when the
            // current recording has its info and analytics are allowed, and the written file path
            // goes with it.
            String path = saveEvents("/analytics/", events, SessionManager.getSession("").getSessionName());
            if (SessionManager.hasRecordingForCurrentSession()
                && SessionManager.isAnalyticsAllowed()) {
                // The current record counter is passed as a string in the last argument.
                RecordingUploader.uploadEventsBatch(
                    path,
                    null,
                    new EventsModel(events),
                    false,
                    String.valueOf(SessionManager.getRecordCounter())
                );
            }
        }
    }

    public static void resumeWriting() {
        writeClosed = false;
    }

    /**
     * Writes any pending events, then walks every subfolder of the session's "/analytics/"
     * directory and uploads its events together with its files. With isFinal true, writing is
     * closed and the timer is stopped before the pending events are taken.
     */
    public static void sendCachedEvents(final boolean isFinal, final boolean simulate, final String recordingId) {

        if (isFinal) {
            writeClosed = true;
            if (flushExecutor != null) {
                flushExecutor.shutdown();
                flushExecutor = null;
            }
        }

        ArrayList<BaseEvent> events;
        synchronized (Tracker.class) {
            events = new ArrayList<>(pendingEvents);
            pendingEvents = new ArrayList<>();
        }

        if (!events.isEmpty()) {
            if (SessionManager.isRecordingAllowed()) {
                saveEvents("/session/analytics/", events, recordingId);
            }

            saveEvents("/analytics/", events, recordingId);
        }

        // listFiles returns null when the directory does not exist; the length then counts as 0
        // and the loop does not run.
        final File[] cachedEventsPaths = new File(FileUtils.getSessionDir("/analytics/", SessionManager.getCurrentSessionId())).listFiles();
        final int cachedEventsPathsLen = cachedEventsPaths == null ? 0 : cachedEventsPaths.length;
        for (int idx = 0; idx < cachedEventsPathsLen; idx++) {
            // saveEvents names these subfolders after the record counter, so each folder name is
            // the key passed to hasRecordingInfo and to the upload.
            final String folder = "/analytics/" + cachedEventsPaths[idx].getName() + "/";
            ArrayList<BaseEvent> cachedEvents = FileUtils.loadCachedAnalyticsEvents(SessionManager.getCurrentSessionId(), folder);
            ArrayList<File> cachedEventsFiles = new ArrayList<>();
            Collections.addAll(cachedEventsFiles, cachedEventsPaths[idx].listFiles());

            // With simulate true, folders are read but nothing is uploaded. saveToPath is null
            // unless isFinal is true.
            if (!simulate && !cachedEvents.isEmpty()) {
                final String saveToPath = isFinal ? FileUtils.getSessionDir(folder, SessionManager.getCurrentSessionId()) : null;

                for (File eventsFile : cachedEventsFiles) {
                    new StringBuilder(" : Tracker : cachedEventsFiles : ")
                        .append(eventsFile.getPath());
                }

                if (SessionManager.hasRecordingInfo(cachedEventsPaths[idx].getName()) && SessionManager.isAnalyticsAllowed()) {
                    RecordingUploader.uploadEventsBatch(saveToPath, cachedEventsFiles.toArray(new File[cachedEventsFiles.size()]), new EventsModel(cachedEvents), false, cachedEventsPaths[idx].getName());
                }
            }
        }
    }

    /**
     * Deletes both analytics directories of the current session and drops the pending events
     * without writing them.
     */
    public static void clearCache() {
        FileUtils.deleteSafely(FileUtils.getSessionDir("/analytics/", SessionManager.getCurrentSessionId()));
        FileUtils.deleteSafely(FileUtils.getSessionDir("/session/analytics/", SessionManager.getCurrentSessionId()));

        pendingEvents = new ArrayList<>();
    }

    /**
     * Runs flush every 20 s, starting 20 s after the first tracked event, on a pool of two core
     * threads.
     */
    private static void startFlushTimer() {
        if (flushExecutor == null) {
            final Runnable task = new Runnable() {
                @Override
                public final void run() {
                    flush();
                }
            };
            flushExecutor = new ScheduledThreadPoolExecutor(2);
            flushExecutor.scheduleAtFixedRate(task, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private static void flushIfFull() {
        if (pendingEvents.size() > 100) {
            flush();
        }
    }

    /**
     * Appends the session's record counter to the path and names the file after the number of
     * entries already in that directory. For example, "/analytics/" with counter 2 and three
     * existing files writes "3_analytics_data" inside ".../2/". The full file path is returned.
     */
    private static String saveEvents(@NonNull String path, ArrayList<BaseEvent> events, String recordingId) {

        path += SessionManager.getSession(recordingId).getRecordCounter() + "/";

        final File dir = new File(FileUtils.getSessionDir(path, SessionManager.getSession(recordingId).getSessionName()));
        new StringBuilder(" : saving analytics to : ")
            .append(dir.getPath());

        final File[] sessionEvents = dir.listFiles();
        final int eventsLen = sessionEvents == null ? 0 : sessionEvents.length;

        String eventsFilePath = FileUtils.getSessionDir(path, SessionManager.getSession(recordingId).getSessionName()) + eventsLen + "_analytics_data";
        Gson gson = new Gson();
        // The whole batch is serialized as one JSON array.
        String eventsJson = gson.toJson(events);
        FileUtils.writeFile(eventsJson, eventsFilePath);

        return eventsFilePath;
    }

    /**
     * Session properties
     */

    private static void loadSessionProperties() {
        // Loads only once; if DeviceInfo holds text that does not parse, the field stays null and
        // the next call tries again.
        if (sessionProps == null) {
            try {
                sessionProps = new JSONObject(DeviceInfo.getSessionProperties());
            } catch (Exception e) {
                new StringBuilder(" : JSONException : ")
                    .append(e.getMessage());
            }
        }
    }

    private static void loadPersistentProperties() {
        if (persistentProps == null) {
            try {
                persistentProps = new JSONObject(DeviceInfo.getPersistentProperties());
            } catch (Exception e) {
                new StringBuilder(" : JSONException : ")
                    .append(e.getMessage());
            }
        }
    }

    /**
     * Each value is converted by toJsonValue. When the conversion returns null, org.json's put
     * removes the key, so unsupported values are left out.
     */
    private static JSONObject bundleToJson(Bundle properties) {
        final JSONObject json = new JSONObject();
        if (properties == null) {
            return null;
        }
        for (String key : properties.keySet()) {
            try {
                json.put(key, toJsonValue(properties.get(key)));
            } catch (JSONException ignored) {}
        }
        return json;
    }

    /**
     * When one side is null, the other object itself is returned, not a copy. Otherwise a new
     * object gets obj1's keys and then obj2's: obj2 overwrites unless keepOriginal is true, in
     * which case obj1's values stay.
     */
    private static JSONObject mergeJson(JSONObject obj1, JSONObject obj2, boolean keepOriginal) {
        if (obj1 == null) {
            return obj2;
        } else if (obj2 == null) {
            return obj1;
        }
        final JSONObject merged = new JSONObject();
        JSONObject[] objects = {obj1, obj2};
        for (JSONObject object : objects) {
            final Iterator<String> it = object.keys();
            while (it.hasNext()) {
                final String key = it.next();
                if (keepOriginal && merged.has(key)) {
                    continue;
                }
                try {
                    merged.put(key, object.get(key));
                } catch (JSONException ignored) {
                }
            }
        }
        return merged;
    }

    /**
     * Removes nested JSON objects and arrays.
     */
    private static JSONObject removeNestedObjects(JSONObject jsonObject) {
        // Entries are removed in place through the key iterator, and the same object is returned.
        // Only exact class-name matches are removed, so subclasses of JSONObject or JSONArray are
        // kept.
        final Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            final String key = it.next();
            try {
                new StringBuilder(" : validateJsonObject : class : ")
                        .append(jsonObject.get(key).getClass().getName());

                if ( jsonObject.get(key).getClass().getName().equals(JSONObject.class.getName())
                    || jsonObject.get(key).getClass().getName().equals(JSONArray.class.getName())) {
                    it.remove();
                }
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    /**
     * The cached object is stored back as its JSON text.
     */
    private static void saveSessionProperties() {
        DeviceInfo.setSessionProperties(sessionProps.toString());
    }

    private static void savePersistentProperties() {
        DeviceInfo.setPersistentProperties(persistentProps.toString());
    }

    // wrap value in JSONObject if required
    private static Object toJsonValue(Object value) {
        // Turns a Bundle value into something JSONObject accepts. null becomes JSONObject.NULL,
        // collections and maps are wrapped, arrays are converted element by element, and boxed
        // primitives and strings pass through. Other classes from java.* packages become their
        // toString(), for example a java.util.Date. Anything else, or any exception, gives null.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONArray || value instanceof JSONObject || value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                return arrayToJson(value);
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Each element goes back through toJsonValue, so an int[][] becomes a JSONArray of JSONArrays;
     * a non-array argument throws JSONException.
     */
    private static JSONArray arrayToJson(Object array) throws JSONException {
        final JSONArray json = new JSONArray();
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        }
        final int length = Array.getLength(array);
        for (int i = 0; i < length; ++i) {
            json.put(toJsonValue(Array.get(array, i)));
        }
        return json;
    }
}
