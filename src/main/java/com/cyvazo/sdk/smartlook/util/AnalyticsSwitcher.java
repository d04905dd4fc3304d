/*
 * Flushes cached events, clears the session URL, archives the session and finishes recording, in
 * that order, passing the chosen analytics state along.
 */
package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;

public final class AnalyticsSwitcher {

    public static void applyAnalyticsState(boolean enableAnalytics) {
        // Read before archiving so the tracker and the configurator both get the id that was
        // current before archiveSession ran.
        final String cachedSessionId = SessionManager.getCurrentSessionId();

        Tracker.sendCachedEvents(true, enableAnalytics, cachedSessionId);

        DeviceInfo.setSessionUrl(null);

        SessionManager.archiveSession();

        AnalyticsConfigurator.finishRecording(enableAnalytics, cachedSessionId, true);
    }

}
