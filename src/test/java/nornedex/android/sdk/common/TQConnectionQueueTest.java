/*
 * Checks the ordering and retry of TQConnectionQueue. Requests queued before the device id syncs
 * are held, then sent in order with the real id. A send that fails while the server is down goes
 * out first once the server is back.
 */
package nornedex.android.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Test;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQTestCase;
import stats.StatsServer;

public class TQConnectionQueueTest extends TQTestCase {

    @Test
    public void nothingIsSentBeforeTheDeviceIdIsSyncedThenThePlaceholderIsSwapped() throws Exception {
        // Setup's setActivity may already have synced the id, so it is cleared again and TQ is
        // initialised without an activity.
        setStatic(OpenUDID_manager.class, "sOpenUDID", null);
        TQ.shared().init(host(server.getPort()), "app-key", "sender-id", "client-id", new String[] {"tag"});
        TQConnectionQueue.shared().addToQueue("i", "first", "n=1");
        Thread.sleep(500);
        assertTrue(server.getRequests().isEmpty());

        TQ.shared().setActivity(activity);
        TQConnectionQueue.shared().addToQueue("i", "second", "n=2");

        await("second");
        assertEquals(OpenUDID_manager.getOpenUDID(), requests("first").get(0).get("device_id"));
        // The held request must be the very first one the server received.
        assertEquals(server.getRequests().get(0), requests("first").get(0));
    }

    @Test
    public void aFailedSendStaysQueuedUntilTheServerAnswers() throws Exception {
        int port = server.getPort();
        server.stop();
        TQConnectionQueue.shared().addToQueue("i", "first", "n=1");
        Thread.sleep(500);

        // A new server on the same port; the earlier failed request must reach it before the new
        // one.
        server = new StatsServer(port, campaigns);
        TQConnectionQueue.shared().addToQueue("i", "second", "n=2");

        List<Map<String, String>> sent = await("second", 1, 10);
        assertEquals("first", server.getRequests().get(0).get("method"));
        assertEquals(sent.get(0), server.getRequests().get(1));
    }
}
