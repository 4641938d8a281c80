/*
 * Covers TQ's configuration and session lifecycle against the stats server replacement. It checks
 * that init ignores incomplete arguments, the begin_session parameters and their order, and that
 * the push token and geotrigger start need Play Services. It also checks that session lengths are
 * sent in whole seconds.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.esri.android.geotrigger.GeotriggerService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nornedex.android.sdk.push.TQPush;

public class TQTest extends TQTestCase {

    /**
     * Each call lacks one argument or has empty tags. All six must be ignored, so the host and key
     * from setup remain.
     */
    @Test
    public void initKeepsTheConfigurationAndRejectsEachMissingArgument() {
        String[] tags = {"tag"};
        TQ.shared().init(null, "other", "s", "c", tags);
        TQ.shared().init("http://other", null, "s", "c", tags);
        TQ.shared().init("http://other", "other", null, "c", tags);
        TQ.shared().init("http://other", "other", "s", null, tags);
        TQ.shared().init("http://other", "other", "s", "c", null);
        TQ.shared().init("http://other", "other", "s", "c", new String[0]);

        assertEquals(host(server.getPort()), TQ.shared().getAppHost());
        assertEquals("app-key", TQ.shared().getAppKey());
        assertEquals("android", TQ.shared().getPlatform());
    }

    @Test
    public void startAndStopReportTheSession() throws Exception {
        installPlayServices();
        TQ.shared().start();

        Map<String, String> begin = await("begin_session");
        assertEquals("/i", begin.get("path"));
        // Compares the key list, so the parameters must arrive in exactly this order.
        assertEquals(Arrays.asList("path", "app_key", "device_id", "timestamp", "sdk_version", "platform",
                "method", "metrics", "settings"), new ArrayList<String>(begin.keySet()));
        assertEquals("app-key", begin.get("app_key"));
        assertEquals(OpenUDID_manager.getOpenUDID(), begin.get("device_id"));
        assertEquals(TQVersion.Version, begin.get("sdk_version"));
        assertEquals("android", begin.get("platform"));
        assertEquals("Android", new Gson().fromJson(begin.get("metrics"), Map.class).get("_os"));
        assertTrue(new Gson().fromJson(begin.get("settings"), Map.class).containsKey("_push_enabled"));

        // installPlayServices above is what lets TQGeotrigger start and a device token be sent.
        assertEquals(TQGeotrigger.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        String deviceToken = await("device_token").get("data");
        assertEquals(TQPush.getDeviceToken(), deviceToken);
        assertNotNull(GeotriggerService.getDeviceId(activity));

        TQ.shared().stop();
        // Stopping right after starting sends a duration of "0".
        assertEquals("0", await("end_session").get("session_duration"));
    }

    /**
     * Worked through: 1.3 s sends 1 and carries 0.3; the next 0.8 s plus 0.3 is 1.1, which again
     * sends 1.
     */
    @Test
    public void sessionLengthSendsWholeSecondsAndCarriesTheFraction() throws Exception {
        TQAnalytics.shared().start();
        Thread.sleep(1300);
        TQAnalytics.shared().stop();
        TQAnalytics.shared().start();
        Thread.sleep(800);
        TQAnalytics.shared().stop();

        assertEquals("1", await("end_session", 2, 10).get(0).get("session_duration"));
        assertEquals("1", requests("end_session").get(1).get("session_duration"));
    }

    /**
     * With no Play Services package, start shows an error dialog but still begins the session.
     * After a short wait, the test expects no stored registration id and no geotrigger device id.
     */
    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNeitherPushNorGeotriggerStarts() throws Exception {
        TQ.shared().start();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        await("begin_session");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", new TQPush(activity, "sender-id").getRegistrationId());
        assertNull(GeotriggerService.getDeviceId(activity));
    }
}
