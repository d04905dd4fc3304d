package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.model.FindResponse;
import com.cyvazo.sdk.smartlook.model.InitUserResponse;

/**
 * Keeps what the handshake answers for later calls.
 */
public final class ResponseStorage {
    private static FindResponse findResponse = null;

    private ResponseStorage() {
    }

    /**
     * The visitor id and the server's options go to DeviceInfo, whose getters then return them.
     */
    public static void save(InitUserResponse response) {
        // response must not be null. The visitor id is stored even when the options are missing.
        DeviceInfo.setVisitorId(response.getVid());

        InitUserResponse.SDKOptions options = response.getOptions();
        // Without options, the frame rate, sequence duration and mobile data setting keep their
        // earlier values.
        if (options != null) {
            DeviceInfo.setFps(options.getMobileFramerate());
            DeviceInfo.setMaxSequenceDuration(options.getMaxRecordDuration());
            DeviceInfo.setMobileDataEnabled(options.isMobileData());
        }
    }

    public static void save(FindResponse response) {
        findResponse = response;
    }
}
