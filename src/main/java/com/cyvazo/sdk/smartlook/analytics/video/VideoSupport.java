package com.cyvazo.sdk.smartlook.analytics.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

/**
 * Looks up the device's video encoders.
 */
public final class VideoSupport
{
    private VideoSupport()
    {
    }

    /**
     * @param kind MediaCodecList.REGULAR_CODECS (0) or MediaCodecList.ALL_CODECS (1)
     * @return the first encoder of video/avc in that list, or null when there is none
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static MediaCodecInfo findEncoder(int kind)
    {
        // MediaCodecList(int) and getCodecInfos need API 21, hence the TargetApi; older devices
        // must not reach this call.
        for (MediaCodecInfo codecInfo : new MediaCodecList(kind).getCodecInfos())
        {
            // Decoders are skipped, since a decoder can also list video/avc.
            if (!codecInfo.isEncoder())
            {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes())
            {
                // The comparison ignores case, so a type spelled in upper case also matches.
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC))
                {
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
