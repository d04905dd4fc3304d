package com.cyvazo.sdk.smartlook.analytics.video;

/**
 * One queued encoding; VideoEncodingQueue runs the head task.
 */
public abstract class VideoTask
{
    /**
     * Returns nothing and declares no checked exception, so results leave by other means.
     */
    public abstract void encode();
}
