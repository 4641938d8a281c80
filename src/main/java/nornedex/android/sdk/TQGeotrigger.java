/*
 * Runs as an Android service that keeps a geotrigger broadcast receiver registered while it runs,
 * with static helpers that turn geotrigger tracking on or off. TQ.start calls init to store the
 * client id, tags, sender id and context and to create a receiver, then starts the service.
 * onStartCommand registers the receiver once, and onDestroy unregisters it. The static fields are
 * shared by the static helpers and the service instance. onReady stores the device id for
 * getTrackingId and queues it to the server, and onLocationUpdate keeps the latest location for
 * getLastLocationUpdate.
 */
package nornedex.android.sdk;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.esri.android.geotrigger.GeotriggerBroadcastReceiver;
import com.esri.android.geotrigger.GeotriggerService;

import esri.android.geotrigger.GeotriggerHelper;

import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.common.TQUserDialog;

public class TQGeotrigger extends Service implements GeotriggerBroadcastReceiver.ReadyListener, GeotriggerBroadcastReceiver.LocationUpdateListener, GeotriggerBroadcastReceiver.DeviceRegisterFailListener {
    private final static String TAG = TQGeotrigger.class.getSimpleName();

    private static Context sContext;

    /**
     * Ensures the receiver is registered and unregistered at most once each.
     */
    private static boolean sBroadcastReceiverRegistered = false;
    private static GeotriggerBroadcastReceiver sGeotriggerBroadcastReceiver;

    /**
     * Cleared on every onStartCommand and set only by onLocationUpdate.
     */
    private static Location sLocation;

    private AsyncTask<Void, Void, Void> mRegisterTask;

    private static String sRegId;

    private static String sSenderId;
    private static String sClientId;
    private static String[] sTags;


    public TQGeotrigger() { }

    /**
     * Uses the same checks as TQ.init. On a missing value the stored fields keep their previous
     * contents.
     */
    public static void init(Context context, String clientId, String[] tags, String senderId) {
        if (clientId == null) {
            Log.e(TAG, "TQGeotrigger not initiated. Missing clientId parameter.");
            return;
        }
        else if (tags == null || tags.length == 0) {
            Log.e(TAG, "TQGeotrigger not initiated. Missing tags parameter.");
            return;
        }
        else if (senderId == null) {
            Log.e(TAG, "TQGeotrigger not initiated. Missing senderId parameter.");
            return;
        }

        sContext = context;
        sClientId = clientId;
        sTags = tags;
        sSenderId = senderId;

        // A receiver already registered by the service is kept, so onDestroy unregisters that one.
        if (!sBroadcastReceiverRegistered)
            sGeotriggerBroadcastReceiver = new GeotriggerBroadcastReceiver();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated startService from a later start finds the flag set and skips a second
        // registration.
        if (!sBroadcastReceiverRegistered) {
            sBroadcastReceiverRegistered = true;
            registerReceiver(sGeotriggerBroadcastReceiver, GeotriggerBroadcastReceiver.getDefaultIntentFilter());
        }
        sLocation = null;
        // The system does not recreate the service after killing it; it runs again only on the
        // next startService.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (sBroadcastReceiverRegistered) {
            sBroadcastReceiverRegistered = false;
            unregisterReceiver(sGeotriggerBroadcastReceiver);
        }
    }

    @Override
    public void onReady() {
        // If init has not set a context, sRegId becomes null and nothing is queued.
        String regId = null;
        if (sContext != null)
            regId = GeotriggerService.getDeviceId(sContext);

        sRegId = regId;

        final String deviceId = regId;
        // The id is queued on a background thread, and the task reference is cleared once the task
        // finishes.
        mRegisterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (deviceId != null)
                    TQConnectionQueue.shared().addToQueue("i", "tracking_id", String.format("data=%s", deviceId));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mRegisterTask = null;
            }
        };

        if (deviceId != null)
            mRegisterTask.execute(null, null, null);
    }

    public static void startGeotriggerService(Activity activity, TQUserDialog userDialog) {
        // Uses the statics from init, so init must have run first. The "adaptive" profile is used.
        GeotriggerHelper.startGeotriggerService(activity, sClientId, sSenderId, sTags, "adaptive", userDialog);
        // Push handling inside the geotrigger service is turned off. Push registration is done
        // through TQPush in TQ.start.
        GeotriggerService.setPushNotificationHandlingEnabled(sContext, false);
    }

    public static void stopGeotriggerService(Activity activity) {
        // Sets the tracking profile to "off". The service and its receiver stay registered.
        GeotriggerService.setTrackingProfile(activity, "off");
    }

    public static String getTrackingId() {
        return sRegId;
    }

    @Override
    public void onDeviceRegisterFail() {
    }

    @Override
    public void onLocationUpdate(Location location, boolean isBackgroundUpdate) {
        // Assumes a non-null location. The stored value replaces the previous one.
        Log.d(TAG, String.format("Location update received: (%f, %f)", location.getLatitude(), location.getLongitude()));
        Log.d("Logger", "esri_location_update&{\"longitude\":" + location.getLongitude() + ",\"latitude\":" + location.getLatitude() + "}");
        sLocation = location;
    }

    public static Location getLastLocationUpdate() {
        return sLocation;
    }
}
