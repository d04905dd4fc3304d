package com.cyvazo.sdk.smartlook.util;

import android.content.Context;

/**
 * Holds the Application that the library's caller hands in before anything else runs.
 */
public abstract class AppContext {
    private static Context context = null;

    private AppContext() {
    }

    /**
     * Must run before DeviceInfo is used; until then getContext returns null.
     */
    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
