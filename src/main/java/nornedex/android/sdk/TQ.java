/*
 * Holds the SDK's configuration in static fields and its per-activity state in one lazily created
 * instance. The host calls init to store its parameters. It calls setActivity to supply the
 * context and sync OpenUDID. Then start runs analytics, location updates, the geotrigger service,
 * push registration and geotrigger tracking, in that order. Geotrigger tracking runs only when
 * Play Services is available and the saved preference allows it. stop reverses only the analytics
 * and location parts, and the tracking preference is kept in the private preferences file "tq"
 * under the key "geo".
 */
package nornedex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.OpenUDID.OpenUDID_manager;

import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.common.TQUserDialog;
import nornedex.android.sdk.push.TQPush;

/** Main class for TQ SDK */
public class TQ {
    private final String TAG = TQ.class.getSimpleName();

    /**
     * Created on the first call to shared() and then returned by every later call.
     */
    private static TQ sShared;

    /**
     * These static fields are written only by a successful init and stay null until then.
     */
    private static String sAppHost;
    private static String sAppKey;
    private static String sClientId;
    private static String sPlatform;
    private static String sSenderId;
    private static String[] sTags;
    private static String sUdid;

    private static TQUserDialog sUserDialog;

    /**
     * Request code for the Play Services error dialog, which is reported back to the activity's
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Guards start and stop so that repeated onResume or onPause calls do the work once per cycle.
     */
    private boolean mStarted;

    private Activity mActivity;


    /** Return shared instance of this class. There can only be one such instance */
    public static TQ shared() {
        if (sShared == null)
            sShared = new TQ();
        return sShared;
    }

    /**
     * Package-private, so instances come from shared(). Passing null to setActivity skips the
     * OpenUDID sync.
     */
    TQ() {
        setStarted(false);
        setActivity(null);
    }

    public String getAppKey() {
        return sAppKey;
    }

    public String getAppHost() {
        return sAppHost;
    }

    public String getUdid() {
        return sUdid;
    }

    public String getPlatform() {
        return sPlatform;
    }

    public Context getContext() {
        return mActivity;
    }


    /**
     * Initializes SDK for operation. This should be called from {@link android.app.Activity#onCreate(android.os.Bundle)} method.
     *
     * @param appHost API hostname
     * @param appKey TQ App key
     * @param senderId Google API sender id
     * @param clientId Geotrigger client id
     * @param tags Associated tags for the user
     */
    public void init(String appHost, String appKey, String senderId, String clientId, String[] tags, TQUserDialog dialog) {
        // Parameters are checked in this order. The first missing one is logged, and init returns
        // without changing any stored value, so an earlier configuration stays in effect. Tags
        // must also be non-empty.
        if (appHost == null) {
            Log.e(TAG, "TQ not initiated. Missing appHost parameter.");
            return;
        }
        else if (appKey == null) {
            Log.e(TAG, "TQ not initiated. Missing appKey parameter.");
            return;
        }
        else if (senderId == null) {
            Log.e(TAG, "TQ not initiated. Missing senderId parameter.");
            return;
        }
        else if (clientId == null) {
            Log.e(TAG, "TQ not initiated. Missing clientId parameter.");
            return;
        }
        else if (tags == null || tags.length == 0) {
            Log.e(TAG, "TQ not initiated. Missing tags parameter.");
            return;
        }

        sAppKey       = appKey;
        sAppHost      = appHost;
        sClientId     = clientId;
        sPlatform     = "android";
        sSenderId     = senderId;
        sTags         = tags;
        // The UDID is read once here. The sync in setActivity does not update this field.
        sUdid         = TQDeviceInfo.getUDID();
        sUserDialog   = dialog;
    }

    /**
     * Same as the full init, with no user dialog, so geotrigger tracking starts with a null
     * dialog.
     */
    public void init(String appHost, String appKey, String senderId, String clientId, String[] tags) {
        this.init(appHost, appKey, senderId, clientId, tags, null);
    }

    /**
     * Call this method from {@link android.app.Activity#onResume()} before calling {@link #start}
     * @param activity Activity for which you are calling this method
     */
    public void setActivity(Activity activity) {
        mActivity = activity;

        // sync the possibly new or updated UDID
        if (activity != null)
            OpenUDID_manager.sync(mActivity);
    }

    public boolean hasActivity() {
        return mActivity != null;
    }

    /**
     * Call this method from your {@link android.app.Activity#onResume()} method to setup tracking.
     */
    public void start() {
        // Without an activity this returns before setting mStarted, so a later call after
        // setActivity can still start.
        if (!hasActivity()) {
            return;
        }

        if (isStarted()) {
            return;
        }
        else {
            setStarted(true);
        }

        TQAnalytics.shared().start();
        if (TQLocationInfo.shared().isLocationEnabled()) {
            TQLocationInfo.shared().startRetrievingLocation();
        }

        // init must run before startService, because the service's onStartCommand registers the
        // receiver that init creates.
        TQGeotrigger.init(mActivity, sClientId, sTags, sSenderId);
        mActivity.startService(new Intent(mActivity, TQGeotrigger.class));

        // Push registration and geotrigger tracking happen only on a SUCCESS result. Any other
        // result may show the error dialog.
        if (this.isGooglePlayServicesAvailable(this.mActivity)) {
            TQPush gcmManager = new TQPush(this.mActivity, sSenderId);
            gcmManager.registerIfNeeded();

            // The preference defaults to true, so tracking starts unless setTrackingState(…,
            // false) was saved earlier.
            if (this.checkTrackingState()) {
                TQGeotrigger.startGeotriggerService(this.mActivity, sUserDialog);
            }
        }
    }

    /** Stops tracking. Call this method in your {@link android.app.Activity#onPause()} method */
    public void stop() {
        // Only a started session is stopped. The geotrigger service, the tracking state and
        // mActivity are left as they are.
        if (isStarted()) {
            setStarted(false);
        }
        else {
            return;
        }

        TQAnalytics.shared().stop();
        if (TQLocationInfo.shared().isLocationEnabled())
            TQLocationInfo.shared().stopUpdatingLocation();
    }

    public void setStarted(boolean started) {
        this.mStarted = started;
    }

    /** returns whether tracking is started or not */
    public boolean isStarted() {
        return this.mStarted;
    }

    /**
     * Returns true only for SUCCESS. A recoverable error also shows the Play Services dialog as a
     * side effect.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.i(TAG, "This device is not supported.");
            }

            return false;
        }

        return true;
    }

    public boolean checkTrackingState() {
        // Needs a non-null mActivity from setActivity. The default of true applies until a value
        // is saved.
        SharedPreferences pref = this.mActivity.getSharedPreferences("tq", Context.MODE_PRIVATE);
        return pref.getBoolean("geo", true);
    }

    public void setTrackingState(Activity activity, boolean shouldTrack) {
        // The preference is saved through mActivity, but the service is started or stopped with
        // the passed activity. apply writes in the background, and the next start reads the saved
        // value.
        SharedPreferences pref = this.mActivity.getSharedPreferences("tq", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("geo", shouldTrack);
        editor.apply();

        if (shouldTrack) {
            TQGeotrigger.startGeotriggerService(activity, sUserDialog);
        }
        else {
            TQGeotrigger.stopGeotriggerService(activity);
        }
    }
}
