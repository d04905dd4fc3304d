/*
 * Static facade over one private SharedPreferences file. The preference getters fetch the file
 * through AppContext and read a key with a default, and the preference setters write through
 * apply. For that reason AppContext.setContext must have run before any of them is called. A write
 * made with apply is visible at once to later reads in the same process, while the disk write
 * happens in the background. Platform facts come from constants and the package manager, and the
 * cached size record is a plain static field that is lost when the process ends.
 */
package com.cyvazo.sdk.smartlook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.cyvazo.sdk.smartlook.model.UserMetadata;

/**
 * Settings and state that outlive a session, kept in the app's SharedPreferences. The cached size
 * record of the SDK folder is kept in memory only.
 */
public final class DeviceInfo {
    /**
     * Name of the preferences file; changing it leaves every value stored under the old name
     * unreachable.
     */
    private static final String PREFERENCES = "analytics_sdk_device_info";

    /**
     * Keys inside the preferences file; renaming one hides its stored value, and the getter then
     * falls back to its default.
     */
    private static final String APP_ID = "app_id";
    private static final String USER_ID = "user_id";
    private static final String USER_PROPERTIES = "user_properties";
    private static final String IDENTIFY_ENABLED = "identify_enabled";
    private static final String USER_IDENTIFIED = "user_identified";
    private static final String IDENTIFY_SENT = "identify_sent";
    private static final String UPDATE_KEY = "update_key";
    private static final String UPDATE_VALUE = "update_value";
    private static final String UPDATE_PENDING = "update_pending";
    private static final String WEBVIEW_RECORDING = "webview_recording";
    private static final String CRASHLYTICS_INTEGRATION = "crashlytics_integration";
    private static final String TEXTURE_VIEW_CAPTURE = "texture_view_capture";
    private static final String SURFACE_VIEW_CAPTURE = "surface_view_capture";
    private static final String VISITOR_ID = "visitor_id";
    private static final String FPS = "fps";
    private static final String MAX_SEQUENCE_DURATION = "max_sequence_duration";
    private static final String MOBILE_DATA = "mobile_data";
    private static final String VIDEO_WIDTH = "video_width";
    private static final String VIDEO_HEIGHT = "video_height";
    private static final String SESSION_PROPERTIES = "session_properties";
    private static final String PERSISTENT_PROPERTIES = "persistent_properties";
    private static final String SESSION_URL = "session_url";

    /**
     * Serves both as the default when no value is stored and as the replacement for a stored value
     * of zero or below.
     */
    private static final int DEFAULT_FPS = 2;

    /**
     * Held only in memory, so it is null after each process start until setCachedSizeRecord is
     * called.
     */
    private static FileUtils.SizeRecord cachedSizeRecord = null;

    private DeviceInfo() {
    }

    /**
     * Fetched again on every call rather than kept; it needs AppContext to hold a context, or the
     * call fails with a NullPointerException.
     */
    private static SharedPreferences preferences() {
        return AppContext.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A key that was never written reads as null.
     */
    private static String getString(String key) {
        return preferences().getString(key, null);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so the call does not
     * block and a disk failure is not reported to the caller.
     */
    private static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    private static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    //<editor-fold desc="Platform">
    public static String getOsName() {
        return "Android";
    }

    public static String getSdkVersion() {
        return UserMetadata.SDK_VERSION;
    }

    /**
     * The app's versionName, or null when the package cannot be read.
     */
    public static String getAppVersion() {
        // Looks up the app's own package with no flags; versionName can itself be null when the
        // manifest declares none.
        Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    //</editor-fold>

    //<editor-fold desc="App and user">
    /**
     * The API key that the app hands in.
     */
    public static String getAppId() {
        // Returns null until setAppId has stored a key.
        return getString(APP_ID);
    }

    public static void setAppId(String appId) {
        putString(APP_ID, appId);
    }

    public static String getUserId() {
        return getString(USER_ID);
    }

    public static void setUserId(String userId) {
        putString(USER_ID, userId);
    }

    public static String getUserProperties() {
        return getString(USER_PROPERTIES);
    }

    public static void setUserProperties(String userProperties) {
        putString(USER_PROPERTIES, userProperties);
    }

    /**
     * Defaults to true, the only flag in this class whose default is true.
     */
    public static boolean isIdentifyEnabled() {
        return preferences().getBoolean(IDENTIFY_ENABLED, true);
    }

    public static boolean isUserIdentified() {
        return preferences().getBoolean(USER_IDENTIFIED, false);
    }

    public static void setUserIdentified(boolean identified) {
        putBoolean(USER_IDENTIFIED, identified);
    }

    public static void setIdentifySent(boolean sent) {
        putBoolean(IDENTIFY_SENT, sent);
    }

    /**
     * Null until a visitor id is stored, which ResponseStorage.save does with the vid of the init
     * response.
     */
    public static String getVisitorId() {
        return getString(VISITOR_ID);
    }

    public static void setVisitorId(String visitorId) {
        putString(VISITOR_ID, visitorId);
    }
    //</editor-fold>

    //<editor-fold desc="Update">
    public static String getUpdateKey() {
        return getString(UPDATE_KEY);
    }

    /**
     * Key, value and pending flag are each written by their own editor and apply, so the three are
     * not stored as one unit.
     */
    public static void setUpdateKey(String key) {
        putString(UPDATE_KEY, key);
    }

    public static String getUpdateValue() {
        return getString(UPDATE_VALUE);
    }

    public static void setUpdateValue(String value) {
        putString(UPDATE_VALUE, value);
    }

    public static boolean isUpdatePending() {
        return preferences().getBoolean(UPDATE_PENDING, false);
    }

    public static void setUpdatePending(boolean pending) {
        putBoolean(UPDATE_PENDING, pending);
    }
    //</editor-fold>

    //<editor-fold desc="Recording">
    public static boolean isWebViewRecordingEnabled() {
        // These four capture switches default to false and have no setters in this class, so they
        // read false unless the file already holds the keys.
        return preferences().getBoolean(WEBVIEW_RECORDING, false);
    }

    public static boolean isCrashlyticsIntegrationEnabled() {
        return preferences().getBoolean(CRASHLYTICS_INTEGRATION, false);
    }

    public static boolean isTextureViewCaptureEnabled() {
        return preferences().getBoolean(TEXTURE_VIEW_CAPTURE, false);
    }

    public static boolean isSurfaceViewCaptureEnabled() {
        return preferences().getBoolean(SURFACE_VIEW_CAPTURE, false);
    }

    /**
     * Frames per second of the capture; never 0, because the capture period is 1000 / fps.
     */
    public static int getFps() {
        // A stored 0 or -5 gives 2 and a stored 30 gives 30; when the key is absent, the default
        // of 2 is returned directly.
        int fps = preferences().getInt(FPS, DEFAULT_FPS);
        return fps > 0 ? fps : DEFAULT_FPS;
    }

    /**
     * Stores the value without checking it; getFps does the range check when reading.
     */
    public static void setFps(int fps) {
        putInt(FPS, fps);
    }

    public static long getMaxSequenceDuration() {
        // Reads 0 until ResponseStorage.save writes the maximum record duration from the server's
        // options.
        return preferences().getLong(MAX_SEQUENCE_DURATION, 0L);
    }

    public static void setMaxSequenceDuration(long duration) {
        // Written with putLong, so reading this key with getInt would throw a ClassCastException.
        preferences().edit().putLong(MAX_SEQUENCE_DURATION, duration).apply();
    }

    public static boolean isMobileDataEnabled() {
        // Reports false until a value is stored, as ResponseStorage.save does from the server's
        // options.
        return preferences().getBoolean(MOBILE_DATA, false);
    }

    public static void setMobileDataEnabled(boolean enabled) {
        putBoolean(MOBILE_DATA, enabled);
    }

    public static int getVideoWidth() {
        // 0 means no width has been stored yet; the same holds for the height below.
        return preferences().getInt(VIDEO_WIDTH, 0);
    }

    public static void setVideoWidth(int width) {
        putInt(VIDEO_WIDTH, width);
    }

    public static int getVideoHeight() {
        return preferences().getInt(VIDEO_HEIGHT, 0);
    }

    public static void setVideoHeight(int height) {
        putInt(VIDEO_HEIGHT, height);
    }
    //</editor-fold>

    //<editor-fold desc="Properties">
    public static String getSessionProperties() {
        return getString(SESSION_PROPERTIES);
    }

    public static void setSessionProperties(String properties) {
        putString(SESSION_PROPERTIES, properties);
    }

    public static String getPersistentProperties() {
        return getString(PERSISTENT_PROPERTIES);
    }

    public static void setPersistentProperties(String properties) {
        putString(PERSISTENT_PROPERTIES, properties);
    }

    public static void clearProperties() {
        // One editor removes both keys, so a single apply clears them together.
        preferences().edit().remove(SESSION_PROPERTIES).remove(PERSISTENT_PROPERTIES).apply();
    }
    //</editor-fold>

    //<editor-fold desc="Session">
    public static String getSessionUrl() {
        return getString(SESSION_URL);
    }

    /**
     * Replaces the stored session URL; null clears it.
     */
    public static void setSessionUrl(String sessionUrl) {
        putString(SESSION_URL, sessionUrl);
    }

    /**
     * Package-private, so only classes in this package can read or replace the cached record.
     */
    static FileUtils.SizeRecord getCachedSizeRecord() {
        return cachedSizeRecord;
    }

    static void setCachedSizeRecord(FileUtils.SizeRecord sizeRecord) {
        cachedSizeRecord = sizeRecord;
    }
    //</editor-fold>
}
