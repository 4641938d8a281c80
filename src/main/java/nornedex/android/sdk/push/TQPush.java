package nornedex.android.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import nornedex.android.sdk.common.TQConnectionQueue;

public class TQPush {

    private static final String PROPERTY_REG_ID = "registrationId";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private String senderId;

    private static final String TAG = TQPush.class.getSimpleName();

    /**
     * Push Notifications registration
     */
    private GoogleCloudMessaging gcm;

    private Context mContext;

    private static String sRegId;

    public TQPush(Context context, String senderId) {
        mContext = context.getApplicationContext();
        this.senderId = senderId;
    }

    /**
     * Registers with GCM when no valid registration ID is stored; otherwise
     * sends the stored registration ID to the backend.
     */
    public void registerIfNeeded() {

        // This is empty both when nothing is stored and when the app version changed since it was
        // stored.
        String regId = getRegistrationId();

        if (regId.isEmpty()) {
            registerInBackground();
        } else {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    sendRegistrationIdToBackend(regId);
                }
            });

            // run() executes on the calling thread, so the backend call only starts an AsyncTask
            // from here.
            t.run();
        }

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }


    public static String getDeviceToken() {
        return sRegId;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID or the app version changed since it was stored.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences(mContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        // MIN_VALUE as the default makes an unstored version always differ from the current
        // versionCode.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext);

        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }

                    // gcm.register blocks, which is why it runs inside doInBackground.
                    String regId = gcm.register(senderId);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(mContext, regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d("Logger","push_register&{\"success\":false}");
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // This reads back from preferences, so a failed registration leaves the stored
                // value empty and nothing is sent.
                String regId = getRegistrationId();

                if (!regId.isEmpty()) {

                    sendRegistrationIdToBackend(regId);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences} (tq).
     */
    private SharedPreferences getGcmPreferences(Context context) {

        return context.getSharedPreferences("tq",
                Context.MODE_PRIVATE);
    }

    /**
     * Remembers the registration ID as the device token and queues it for
     * delivery to the backend.
     */
    private void sendRegistrationIdToBackend(String regId) {
        // The token is kept in a static field shared across TQPush instances.
        sRegId = regId;

        if (regId != null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    TQConnectionQueue.shared()
                            .addToQueue("i", "device_token", String.format("data=%s", regId));

                    Log.d("Logger", "push_register&{\"success\":true}");

                    return null;
                }
            }.execute(null, null, null);
        }
    }

}
