/*
 * Reads where reports go and what network the device is on. Each method asks Android system
 * services or settings afresh on every call, with nothing cached, and a missing service gives an
 * empty string or NONE rather than null.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralneza.autoregistration.OTAUpdate.Remote.RemoteFileControl;

/**
 * Server address and network state helpers.
 */
public class NetworkUtil {
    private static final String DEFAULT_DOMAIN_NAME = "https://reports.example";

    /**
     * The SERVER_ADDRESS that ConfigManager read from the profile, else the default server.
     */
    public static String getDomainName(Context context) {
        // The context is not used. The address comes from the static field
        // RemoteFileControl.RemoteServerURL, and a null or empty value falls back to the default.
        String url = RemoteFileControl.RemoteServerURL;
        return TextUtils.isEmpty(url) ? DEFAULT_DOMAIN_NAME : url;
    }

    private static WifiInfo getWifiInfo(Context context) {
        // Goes through the application context to get the Wi-Fi service.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    public static String getSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        // Empty when the Wi-Fi service is unavailable; otherwise whatever WifiInfo reports.
        return info == null ? "" : info.getSSID();
    }

    public static String getWifiMac(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? "" : info.getMacAddress();
    }

    /**
     * The active network's type name, such as WIFI or MOBILE, or NONE without a network.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // An unset setting reads as 0, which counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
