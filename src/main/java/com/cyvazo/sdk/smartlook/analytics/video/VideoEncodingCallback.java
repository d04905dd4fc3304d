package com.cyvazo.sdk.smartlook.analytics.video;

import android.support.annotation.NonNull;

/**
 * Told once per encoding whether it finished or failed.
 */
public interface VideoEncodingCallback
{
    /**
     * The same three arguments identify the encoding in either outcome.
     */
    void onEncoded(@NonNull String sessionId, boolean useAnalytics, int videoIndex);

    void onEncodeFailed(@NonNull String sessionId, boolean useAnalytics, int videoIndex);
}
