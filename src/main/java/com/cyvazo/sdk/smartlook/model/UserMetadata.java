/*
 * Gathers device and app facts once, at construction: manufacturer and model, OS release and API
 * level, HTTP user agent, build fingerprint, user id, timezone name, package name and app version.
 * Every value is read in the constructor, so a later change such as a new user id shows up only in
 * a new instance.
 */
package com.cyvazo.sdk.smartlook.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvazo.sdk.smartlook.util.AppContext;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class UserMetadata {
    public static final String SDK_VERSION = "0.9.0.2.5.4-beta-unity";
    private String platform = "Android";
    private String sdk_version = SDK_VERSION;
    private String device;
    private String os_version;
    private String os;
    public String userAgent;
    private String fingerprint;
    private String userid;
    private String timezone;
    private String bundle_id;
    private String app_version_name;
    private int app_version_code;

    public UserMetadata() {
        obtainStaticDeviceData();
    }

    private void obtainStaticDeviceData() {
        device = Build.MANUFACTURER + " " + Build.MODEL;
        os_version = Build.VERSION.RELEASE;
        // Joins the name of the Build.VERSION_CODES public field at index SDK_INT with the SDK_INT
        // number itself.
        os = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName() + " " + Build.VERSION.SDK_INT;
        userAgent = System.getProperty("http.agent");
        fingerprint = Build.FINGERPRINT;
        userid = DeviceInfo.getUserId();

        setTimeZone();

        bundle_id = AppContext.getContext().getPackageName();
        // If the package lookup fails, app_version_code stays 0 and app_version_name stays null.
        try {
            PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageInfo(bundle_id,
                    PackageManager.GET_META_DATA);
            app_version_code = packageInfo.versionCode;
            app_version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * The calendar's GMT zone does not reach the output, because the Date holds only an instant
     * and the formatter uses the default zone. The result is the device zone's short name at this
     * moment, for example its daylight-saving name in summer.
     */
    private void setTimeZone() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        SimpleDateFormat date = new SimpleDateFormat("z", Locale.getDefault());
        timezone = date.format(currentLocalTime);
    }

    @Override
    public String toString() {
        return "UserMetadata{" +
                "platform='" + platform + '\'' +
                ", sdk_version='" + sdk_version + '\'' +
                ", device='" + device + '\'' +
                ", os_version='" + os_version + '\'' +
                ", os='" + os + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", userid='" + userid + '\'' +
                ", timezone='" + timezone + '\'' +
                '}';
    }
}
