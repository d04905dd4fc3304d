package com.cyvazo.sdk.smartlook.analytics.video;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.analytics.SessionCacheManager;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs encoders one at a time in FIFO order. The head task stays in the queue while it encodes and
 * is removed by its callback.
 */
public final class VideoEncodingQueue implements VideoEncodingCallback
{
    private Queue<VideoTask> pendingTasks = new LinkedList<>();

    public final synchronized void enqueue(@NonNull String sessionId, boolean useAnalytics, int videoIndex)
    {
        VideoTask pending = new VideoEncoder(sessionId, useAnalytics, this, videoIndex);
        pendingTasks.add(pending);
        startNextTask();
    }

    private void startNextTask()
    {
        // if it is first added task, it needs to be started manually
        if (pendingTasks.size() == 1)
        {
            runHeadTask();
        }
    }

    private void runHeadTask()
    {
        // taken under the queue's lock; it stays the head until its callback removes it
        final VideoTask videoTask = pendingTasks.peek();
        AsyncTask.execute(new Runnable()
        {
            @Override
            public final void run()
            {
                videoTask.encode();
            }
        });
    }

    /**
     * Session recordings go to SessionCacheManager and sequences to AnalyticsConfigurator.
     */
    private void saveResult(@NonNull String sessionId, boolean useAnalytics, boolean success, int videoIndex)
    {
        if (useAnalytics)
        {
            SessionCacheManager.stopSession(success);
        }
        else
        {
            AnalyticsConfigurator.finishSequence(sessionId, success, videoIndex);
        }
    }

    /**
     * Runs on the worker thread that issued the callback, under the same lock as enqueue.
     */
    private synchronized void removeHeadTask()
    {
        pendingTasks.poll();

        // the next queued task, however many wait behind it
        if (!pendingTasks.isEmpty())
        {
            runHeadTask();
        }
    }

    @Override
    public final void onEncoded(@NonNull String sessionId, boolean useAnalytics, int videoIndex)
    {
        FileUtils.getSessionDir("/video_images/" + videoIndex + "/", sessionId);
        saveResult(sessionId, useAnalytics, true, videoIndex);
        removeHeadTask();
    }

    @Override
    public final void onEncodeFailed(@NonNull String sessionId, boolean useAnalytics, int videoIndex)
    {
        saveResult(sessionId, useAnalytics, false, videoIndex);
        removeHeadTask();
    }
}
