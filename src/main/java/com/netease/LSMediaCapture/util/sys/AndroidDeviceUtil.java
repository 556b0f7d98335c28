package com.netease.LSMediaCapture.util.sys;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.LSMediaCapture.lsLogUtil;

import java.util.Locale;
import java.util.UUID;

/**
 * What the reports say about the device: its id, its operator, its network and where it is.
 */
public class AndroidDeviceUtil {
    public final Context context;

    public AndroidDeviceUtil(Context context) {
        this.context = context;
    }

    /**
     * A new id for each streaming session.
     */
    public String getSessionID() {
        // 32 lower-case hex digits: a UUID without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The mobile network operator's name (the SIM's when no network is registered), "" when there
     * is none.
     */
    public String getOperators() {
        // A missing telephony service or a refused read lands in the catch and gives "".
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = telephony.getNetworkOperatorName();
            // An empty network name, as with no registered network, falls back to the SIM's
            // operator.
            if (TextUtils.isEmpty(name)) {
                name = telephony.getSimOperatorName();
            }
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's ANDROID_ID; without one, an id made once and kept in the app's preferences.
     */
    public String getDeviceID() {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            lsLogUtil.instance().w("lsDeviceUtil", "read ANDROID_ID failed", e);
        }
        // An empty or unreadable ANDROID_ID falls back to the stored id.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences preferences = context.getSharedPreferences("lsDeviceUtil", Context.MODE_PRIVATE);
            id = preferences.getString("deviceId", null);
            // Made only once. apply keeps it in memory at once and writes it in the background, so
            // later calls get the same id until the app's data is cleared.
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("deviceId", id).apply();
            }
        }
        return id;
    }

    /**
     * "none", "wifi", "2g", "3g", "4g", "5g", "mobile" (a mobile network of another kind), or the
     * lower-case name of any other network type.
     */
    public String getNetWorkType() {
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivity.getActiveNetworkInfo();
        } catch (Exception e) {
            lsLogUtil.instance().w("lsDeviceUtil", "read network failed", e);
        }
        // A network that exists but is not connected counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // "ETHERNET" becomes "ethernet". Locale.US keeps the lowering the same in every device
            // locale.
            return info.getTypeName().toLowerCase(Locale.US);
        }
        // The mobile subtype maps to a generation; an unknown or newer subtype gives "mobile".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * The newest last known location of the enabled providers; null when there is none or the
     * app may not read it.
     */
    public Location getCurrentLocation() {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // true keeps only enabled providers. Without location permission the read throws, and
            // the catch returns the newest fix found before it.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix by its time wins; a provider with no fix is skipped.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (Exception e) {
            lsLogUtil.instance().w("lsDeviceUtil", "read location failed", e);
        }
        return best;
    }
}
