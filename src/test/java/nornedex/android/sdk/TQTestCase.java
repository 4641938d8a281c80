/*
 * Before each test, singletons and static flags are cleared by reflection. A new StatsServer then
 * serves campaign files from a temporary directory, an activity is created, and TQ is initialised
 * and given that activity. Helpers install a Play Services package, write campaign content, turn
 * the inbox's callback retrieval into a blocking call, feed GPS fixes, and poll the server's
 * request log by method. Polling also idles the main looper, so work posted there runs while a
 * test waits.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.OpenUDID.OpenUDID_manager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;
import nornedex.android.sdk.push.TQPush;
import stats.StatsServer;

/**
 * Runs each test against a new stats server replacement on loopback, with the SDK configured as an
 * app does in its activity's onCreate. The SDK's singletons live as long as the process, so they are
 * dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TQTestCase {
    /**
     * Set again for each test; a test may replace server, for example to restart it on the same
     * port.
     */
    protected StatsServer server;
    protected File campaigns;
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void setUpSdk() throws Exception {
        // Cleared before init, so TQ.shared() and the other accessors build new instances for this
        // test.
        setStatic(TQ.class, "sShared", null);
        setStatic(TQAnalytics.class, "sShared", null);
        setStatic(TQConnectionQueue.class, "sShared", null);
        setStatic(TQLocationInfo.class, "sShared", null);
        setStatic(TQGeotrigger.class, "sBroadcastReceiverRegistered", false);
        setStatic(TQPush.class, "sRegId", null);
        setStatic(OpenUDID_manager.class, "sOpenUDID", null);

        campaigns = Files.createTempDirectory("campaigns").toFile();
        // server.getPort() gives the port actually in use, which host() puts into the configured
        // address.
        server = new StatsServer(0, campaigns);
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        // The five-argument init has no TQUserDialog, so no location dialog appears unless a test
        // initialises again with one.
        TQ.shared().init(host(server.getPort()), "app-key", "sender-id", "client-id", new String[] {"tag"});
        TQ.shared().setActivity(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static String host(int port) {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Writes a private static field; setAccessible is needed to get past the private modifier, and
     * the null target selects the static field.
     */
    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A package with the Play Services package name in Robolectric's package manager is what these
     * tests use to make Play Services available.
     */
    protected void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Content of a pid that the stats server replacement answers with. */
    protected void campaign(String pid, String content) throws Exception {
        // Stored as <pid>.json in the directory given to the server.
        Files.write(new File(campaigns, pid + ".json").toPath(), content.getBytes("UTF-8"));
    }

    /** The message that retrieveCustomContent hands back, or "error" when it calls onError. */
    protected Object retrieve(TQInbox inbox, String pid) throws Exception {
        // A one-element array lets the anonymous callback hand back its result. The latch waits up
        // to 10 seconds and fails the test if neither callback runs.
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        inbox.retrieveCustomContent(pid, new TQInbox.TQInboxCustomContentCallback() {
            public void onSuccess(TQInboxMessage message) {
                result[0] = message;
                done.countDown();
            }

            public void onError() {
                result[0] = "error";
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    /** A GPS fix a minute after the last one, delivered to the location listeners. */
    protected void simulateFix(double latitude) {
        // Longitude is fixed at 10.75 and the fix is stamped with the current elapsed realtime.
        // Idling the looper for a minute then moves the clock, so each following fix is a minute
        // newer.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(10.75);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /** The requests with this method that reached the server so far. */
    protected List<Map<String, String>> requests(String method) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> request : server.getRequests()) {
            if (method.equals(request.get("method")))
                found.add(request);
        }
        return found;
    }

    /** Runs the main looper until a request with this method reaches the server. */
    protected Map<String, String> await(String method) throws InterruptedException {
        return await(method, 1, 10).get(0);
    }

    protected List<Map<String, String>> await(String method, int count, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms and idles the main looper on each pass. seconds * 1000L stays in long,
        // so 10 seconds gives a 10000 ms deadline. On timeout the failure lists every request
        // received.
        while (requests(method).size() < count) {
            if (System.currentTimeMillis() > end)
                fail("expected " + count + " " + method + " request(s), got " + server.getRequests());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // May return more than count requests if extra ones arrived.
        return requests(method);
    }
}
