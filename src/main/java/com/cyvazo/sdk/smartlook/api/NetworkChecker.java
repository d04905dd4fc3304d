/*
 * Reports whether the active network is a connected Wi-Fi network, using the ConnectivityManager
 * from the shared app context. RecordingUploader pairs it with DeviceInfo's mobile-data check to
 * decide whether to upload at all.
 */
package com.cyvazo.sdk.smartlook.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvazo.sdk.smartlook.util.AppContext;

final class NetworkChecker {

    static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = false;
        // With no connectivity service, or no active network below, the answer is false.
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            isWifiConnected = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }

        return isWifiConnected;
    }
}
