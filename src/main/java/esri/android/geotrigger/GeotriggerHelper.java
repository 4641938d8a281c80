package esri.android.geotrigger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.esri.android.geotrigger.GeotriggerService;

import nornedex.android.sdk.common.TQUserDialog;

/**
 * Starts the geotrigger service, first asking the user to turn location on when it is off.
 */
public class GeotriggerHelper {

    /**
     * The dialog is shown only when neither GPS nor network location is on and the app gave one;
     * the service is started either way.
     */
    public static void startGeotriggerService(final Activity activity, String clientId, String senderId,
                                              String[] tags, String profile, TQUserDialog userDialog) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough to count as location on, so the dialog needs both GPS and
        // network off.
        boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // A null dialog skips the prompt with nothing shown, and the service is still started
        // below.
        if (!locationEnabled && userDialog != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(userDialog.getTitle())
                    .setMessage(userDialog.getMessage())
                    .setPositiveButton(userDialog.getSettingsButton(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings from the given activity. Whether
                            // location gets turned on is not checked afterwards.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(userDialog.getCancelButton(), null)
                    .show();
        }

        // show() returns at once, so this runs whether the dialog is open, answered or never
        // shown. The user's choice never delays or cancels it.
        GeotriggerService.init(activity, clientId, senderId, tags, profile);
    }
}
