/*
 * Stand-in for Esri's Geotrigger SDK: hands the stand-in GeotriggerService's broadcasts to the
 * listeners that the receiving context implements.
 */
package com.esri.android.geotrigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

public class GeotriggerBroadcastReceiver extends BroadcastReceiver {

    public interface ReadyListener {
        void onReady();
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location, boolean isBackgroundUpdate);
    }

    public interface DeviceRegisterFailListener {
        void onDeviceRegisterFail();
    }

    public static IntentFilter getDefaultIntentFilter() {
        IntentFilter filter = new IntentFilter(GeotriggerService.ACTION_READY);
        filter.addAction(GeotriggerService.ACTION_LOCATION_UPDATE);
        filter.addAction(GeotriggerService.ACTION_DEVICE_REGISTER_FAIL);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GeotriggerService.ACTION_READY.equals(action) && context instanceof ReadyListener) {
            ((ReadyListener) context).onReady();
        } else if (GeotriggerService.ACTION_LOCATION_UPDATE.equals(action) && context instanceof LocationUpdateListener) {
            Location location = intent.getParcelableExtra(GeotriggerService.EXTRA_LOCATION);
            boolean isBackgroundUpdate = intent.getBooleanExtra(GeotriggerService.EXTRA_BACKGROUND_UPDATE, false);
            ((LocationUpdateListener) context).onLocationUpdate(location, isBackgroundUpdate);
        } else if (GeotriggerService.ACTION_DEVICE_REGISTER_FAIL.equals(action) && context instanceof DeviceRegisterFailListener) {
            ((DeviceRegisterFailListener) context).onDeviceRegisterFail();
        }
    }
}
