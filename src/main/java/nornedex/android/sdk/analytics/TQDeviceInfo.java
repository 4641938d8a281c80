/*
 * Builds the device id and the two URL-encoded JSON values, metrics and settings, that analytics
 * requests carry. getMetrics collects the model, OS, carrier, screen size, locale and app version
 * into a map. getSettings reads location state from TQLocationInfo and push state from TQPush's
 * device token. Both then go through encode, which serialises the map with Gson and URL-encodes
 * the result as UTF-8.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.OpenUDID.OpenUDID_manager;

import nornedex.android.sdk.push.TQPush;

/**
 * Device id, metrics and settings carried by the analytics requests. Metrics and settings are
 * URL-encoded JSON, ready to be used as query values.
 */
public class TQDeviceInfo {

    /**
     * Until OpenUDID has synced, requests carry "REPLACE_UDID", which TQConnectionQueue swaps for
     * the real id at send time.
     */
    public static String getUDID() {
        if (OpenUDID_manager.isInitialized())
            return OpenUDID_manager.getOpenUDID();
        return "REPLACE_UDID";
    }

    public static String getMetrics(Context context) {
        Map<String, String> metrics = new HashMap<String, String>();
        metrics.put("_device", Build.MODEL);
        metrics.put("_os", "Android");
        metrics.put("_os_version", Build.VERSION.RELEASE);
        metrics.put("_carrier", getCarrier(context));
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // The current display size, width first: a 1080 by 1920 screen gives "1080x1920".
        metrics.put("_resolution", display.widthPixels + "x" + display.heightPixels);
        metrics.put("_locale", Locale.getDefault().toString());
        metrics.put("_app_version", getAppVersion(context));
        return encode(metrics);
    }

    /**
     * The keys are the ones TQAnalytics.updateSettings(boolean, boolean) overrides.
     */
    public static String getSettings() {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("_location_enabled", TQLocationInfo.shared().isLocationEnabled());
        // Push counts as enabled whenever any device token is stored; a null token gives false.
        settings.put("_push_enabled", TQPush.getDeviceToken() != null);
        return encode(settings);
    }

    private static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service or a null operator name both give "Unknown".
        if (manager == null || manager.getNetworkOperatorName() == null)
            return "Unknown";
        return manager.getNetworkOperatorName();
    }

    private static String getAppVersion(Context context) {
        try {
            // Only a NameNotFoundException falls back to "Unknown"; a null versionName is returned
            // as it is.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    /**
     * For example, a map holding only _os gives {"_os":"Android"}, which is sent as
     * %7B%22_os%22%3A%22Android%22%7D.
     */
    private static String encode(Map<String, ?> data) {
        String retValue = new Gson().toJson(data);
        try {
            // If encoding throws, the stack trace is printed and the plain JSON is returned
            // instead.
            retValue = URLEncoder.encode(retValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retValue;
    }
}
