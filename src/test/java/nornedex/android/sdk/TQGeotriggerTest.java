/*
 * Drives TQGeotrigger, the service TQ starts for geotrigger tracking, under Robolectric. The tests
 * cover its broadcast receiver for the READY and LOCATION_UPDATE actions, the tracking switch that
 * survives a stop and start, and the location dialog built from the app's TQUserDialog. Fixes come
 * from simulateFix, and broadcasts are read back from the application's shadow and handed to the
 * receiver by hand.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.esri.android.geotrigger.GeotriggerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import nornedex.android.sdk.common.TQUserDialog;

public class TQGeotriggerTest extends TQTestCase {
    private static final String READY = "com.esri.android.geotrigger.READY";
    private static final String LOCATION_UPDATE = "com.esri.android.geotrigger.LOCATION_UPDATE";

    /**
     * Every broadcast the application has sent with exactly this action.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    /**
     * The service is built from the intent that TQ.start actually started, so it gets the same
     * extras; startCommand passes flags 0 and start id 1.
     */
    @Test
    public void theStartedServiceSendsTheTrackingIdAndKeepsTheLastLocation() throws Exception {
        installPlayServices();
        TQ.shared().start();
        ServiceController<TQGeotrigger> controller =
                Robolectric.buildService(TQGeotrigger.class, shadowOf(activity).getNextStartedService());
        TQGeotrigger service = controller.create().startCommand(0, 1).get();

        Intent ready = broadcasts(READY).get(0);
        List<BroadcastReceiver> receivers = shadowOf(activity.getApplication()).getReceiversForIntent(ready);
        // Exactly one receiver for READY means the receiver was registered once.
        assertEquals(1, receivers.size());
        // The test calls the receiver itself with the recorded intent. READY must then send the
        // geotrigger device id as tracking_id and make it available from getTrackingId.
        receivers.get(0).onReceive(service, ready);
        assertEquals(GeotriggerService.getDeviceId(activity), await("tracking_id").get("data"));
        assertEquals(GeotriggerService.getDeviceId(activity), TQGeotrigger.getTrackingId());

        simulateFix(59.91);
        receivers.get(0).onReceive(service, broadcasts(LOCATION_UPDATE).get(0));
        assertEquals(59.91, TQGeotrigger.getLastLocationUpdate().getLatitude(), 0);

        // After a stop and start and then destroy, no receiver may remain registered for READY.
        TQ.shared().stop();
        TQ.shared().start();
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(ready).isEmpty());
    }

    /**
     * The fix at latitude 1 gives one LOCATION_UPDATE broadcast. Once tracking is turned off, the
     * fix before stop and the one after a new start both add none, so the count stays at 1.
     */
    @Test
    public void trackingTurnedOffIsKeptAndStartLeavesItOff() {
        installPlayServices();
        TQ.shared().start();
        assertTrue(TQ.shared().checkTrackingState());
        simulateFix(1);
        assertEquals(1, broadcasts(LOCATION_UPDATE).size());

        TQ.shared().setTrackingState(activity, false);
        assertFalse(TQ.shared().checkTrackingState());
        simulateFix(2);
        TQ.shared().stop();
        TQ.shared().start();
        simulateFix(3);
        assertEquals(1, broadcasts(LOCATION_UPDATE).size());
    }

    /**
     * Re-init with a TQUserDialog. With both providers left on, turning tracking on shows no
     * dialog. With GPS and network both off, the dialog shows the app's texts.
     */
    @Test
    public void theAppsDialogAsksOnlyWhenLocationIsOff() {
        TQ.shared().init(host(server.getPort()), "app-key", "sender-id", "client-id", new String[] {"tag"},
                new TQUserDialog("Location", "Turn location on?", "Settings", "Not now"));
        TQ.shared().setTrackingState(activity, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TQ.shared().setTrackingState(activity, true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location", shadowOf(dialog).getTitle());
        assertEquals("Turn location on?", shadowOf(dialog).getMessage());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers a button click through a main-looper message, so the looper is idled
        // before checking which activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
