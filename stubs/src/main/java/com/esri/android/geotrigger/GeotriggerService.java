/*
 * Stand-in for Esri's Geotrigger SDK and its cloud service, which can't be had here. init gives
 * the device a geotrigger id and broadcasts that the service is ready; while the tracking profile
 * isn't "off", the device's location fixes are broadcast as location updates.
 */
package com.esri.android.geotrigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class GeotriggerService {
    static final String ACTION_READY = "com.esri.android.geotrigger.READY";
    static final String ACTION_LOCATION_UPDATE = "com.esri.android.geotrigger.LOCATION_UPDATE";
    static final String ACTION_DEVICE_REGISTER_FAIL = "com.esri.android.geotrigger.DEVICE_REGISTER_FAIL";
    static final String EXTRA_LOCATION = "location";
    static final String EXTRA_BACKGROUND_UPDATE = "isBackgroundUpdate";

    private static final String PREFS_NAME = "geotrigger";
    private static final String PREF_DEVICE_ID = "deviceId";

    private static LocationListener sLocationForwarder;

    /**
     * senderId and tags are ignored in this stub, while Esri's init uses them to register for push
     * and to tag the device.
     */
    public static void init(Context context, String clientId, String senderId, String[] tags, String profile) {
        if (TextUtils.isEmpty(clientId)) {
            broadcast(context, new Intent(ACTION_DEVICE_REGISTER_FAIL));
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(PREF_DEVICE_ID)) {
            prefs.edit().putString(PREF_DEVICE_ID, UUID.randomUUID().toString()).apply();
        }

        setTrackingProfile(context, profile);
        broadcast(context, new Intent(ACTION_READY));
    }

    public static String getDeviceId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_DEVICE_ID, null);
    }

    public static void setTrackingProfile(Context context, String profile) {
        final Context appContext = context.getApplicationContext();
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        if (sLocationForwarder != null) {
            locationManager.removeUpdates(sLocationForwarder);
            sLocationForwarder = null;
        }
        if ("off".equals(profile)) {
            return;
        }

        sLocationForwarder = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // isBackgroundUpdate is always false here, unlike Esri's SDK, which sets it for
                // updates received while the app is in the background.
                broadcast(appContext, new Intent(ACTION_LOCATION_UPDATE)
                        .putExtra(EXTRA_LOCATION, location)
                        .putExtra(EXTRA_BACKGROUND_UPDATE, false));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, sLocationForwarder);
    }

    /**
     * This stand-in handles no push notifications, so there is nothing to turn on or off.
     */
    public static void setPushNotificationHandlingEnabled(Context context, boolean enabled) {
    }

    private static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
