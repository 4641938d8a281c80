/*
 * Checks what TQAnalytics sends to the stats server replacement: how recorded events are batched
 * and merged, the session_duration report while the app is visible, the JSON bodies of custom
 * data, social and settings requests, and the campaign statuses tied to inbox messages. Each test
 * drives the shared TQ or TQAnalytics singleton. It then waits for requests by method name through
 * await and decodes their parameters with Gson.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nornedex.android.sdk.analytics.TQEvent;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

public class TQAnalyticsTest extends TQTestCase {

    /**
     * The data parameter of an events request is a JSON array of TQEvent. The TypeToken keeps the
     * element type, which a raw List class would lose.
     */
    private List<TQEvent> events(Map<String, String> request) {
        return new Gson().fromJson(request.get("data"), new TypeToken<List<TQEvent>>() {}.getType());
    }

    /**
     * Six events with distinct keys are recorded. The test expects a batch of exactly five as soon
     * as the fifth is queued, and the sixth, with its segmentation and count, only when stop
     * flushes.
     */
    @Test
    public void eventsGoOutAtFiveAndAtStopEachOnce() throws Exception {
        TQ.shared().start();
        for (String key : Arrays.asList("a", "b", "c", "d", "e"))
            TQAnalytics.shared().recordEvent(key, 1);
        TQAnalytics.shared().recordEvent("f", Collections.singletonMap("k", "v"), 2);
        TQ.shared().stop();

        // await fails only when fewer than two events requests arrive within 10 seconds; only the
        // first two are checked.
        List<Map<String, String>> sent = await("events", 2, 10);
        assertEquals(5, events(sent.get(0)).size());
        List<TQEvent> last = events(sent.get(1));
        assertEquals(1, last.size());
        assertEquals("f", last.get(0).event);
        assertEquals(Collections.singletonMap("k", "v"), last.get(0).segmentation);
        assertEquals(2, last.get(0).count);
    }

    /**
     * The expected batch, worked through: plain 1+2 = 3; two red seg events (equal maps but
     * separate instances) plus the unsegmented seg with count 5 give 7; blue stays at 1; the two
     * none events with null segmentation stay as two entries of 1. Events recorded before start go
     * out in the same batch.
     */
    @Test
    public void eventsMergeByKeyOrByKeyAndSegmentation() throws Exception {
        Map<String, String> red = Collections.singletonMap("colour", "red");
        TQAnalytics.shared().recordEvent("plain", 1);
        TQAnalytics.shared().recordEvent("plain", 2);
        TQAnalytics.shared().recordEvent("seg", new HashMap<String, String>(red), 1);
        TQAnalytics.shared().recordEvent("seg", new HashMap<String, String>(red), 1);
        TQAnalytics.shared().recordEvent("seg", Collections.singletonMap("colour", "blue"), 1);
        TQAnalytics.shared().recordEvent("seg", 5);
        TQAnalytics.shared().start();
        TQAnalytics.shared().recordEvent("none", null, 1);
        TQAnalytics.shared().recordEvent("none", null, 1);
        TQAnalytics.shared().stop();

        // All five merged entries are expected in one events request, in the order of their first
        // recording.
        List<TQEvent> sent = events(await("events"));
        assertEquals(5, sent.size());
        assertEquals(3, sent.get(0).count);
        assertEquals(red, sent.get(1).segmentation);
        assertEquals(7, sent.get(1).count);
        assertEquals(1, sent.get(2).count);
        assertEquals(1, sent.get(3).count);
        assertEquals(1, sent.get(4).count);
    }

    /**
     * Nothing is stopped here. The visible-session timer alone must send session_duration and then
     * the queued events within 45 seconds.
     */
    @Test
    public void whileVisibleTheTimerReportsDurationThenEvents() throws Exception {
        TQ.shared().start();
        TQAnalytics.shared().recordEvent("tick", 1);

        Map<String, String> events = await("events", 1, 45).get(0);
        assertEquals("tick", events(events).get(0).event);
        // Compares positions in the server's request log; indexOf finds the request by map
        // equality.
        assertTrue(server.getRequests().indexOf(requests("session_duration").get(0))
                < server.getRequests().indexOf(events));
    }

    /**
     * addCustomData with an ignore list puts the list under meta.ignore, and without one it sends
     * an empty array. updateSettings(false, true) means location false and push true, the reverse
     * order of the JSON keys. The strings are compared exactly, so key order counts.
     */
    @Test
    public void customDataSocialAndSettingsAreSentAsJson() throws Exception {
        Map<String, Object> custom = Collections.<String, Object>singletonMap("level", "7");
        TQAnalytics.shared().addCustomData(custom, Arrays.asList("level"));
        TQAnalytics.shared().addCustomData(custom);
        TQAnalytics.shared().recordSocial("fb-1", "female", 631152000);
        TQAnalytics.shared().updateSettings();
        TQAnalytics.shared().updateSettings(false, true);

        List<Map<String, String>> customData = await("custom_data", 2, 10);
        assertEquals("{\"meta\":{\"ignore\":[\"level\"]},\"custom\":{\"level\":\"7\"}}", customData.get(0).get("data"));
        assertEquals("{\"meta\":{\"ignore\":[]},\"custom\":{\"level\":\"7\"}}", customData.get(1).get("data"));
        // The birthday is sent as a JSON string, so Gson reads it back as a String, not a number.
        Map<?, ?> social = new Gson().fromJson(await("social").get("data"), Map.class);
        assertEquals("fb-1", social.get("facebookId"));
        assertEquals("female", social.get("gender"));
        assertEquals("631152000", social.get("birthdayTimestamp"));
        List<Map<String, String>> settings = await("update_settings", 2, 10);
        assertEquals("{\"_push_enabled\":false,\"_location_enabled\":true}", settings.get(0).get("settings"));
        assertEquals("{\"_push_enabled\":true,\"_location_enabled\":false}", settings.get(1).get("settings"));
    }

    /**
     * For each pid, this writes content for the server to serve, adds an alert, and requires the
     * content to come back as a TQInboxMessage. That way every pid has an inbox message before any
     * status is sent.
     */
    private TQInbox inboxWith(String... pids) throws Exception {
        TQInbox inbox = new TQInbox(activity);
        for (String pid : pids) {
            campaign(pid, "{\"link\": \"http://example.com\"}");
            inbox.addAlert(pid, "alert", "1", "action");
            assertTrue(retrieve(inbox, pid) instanceof TQInboxMessage);
        }
        return inbox;
    }

    /**
     * Three update_status requests are expected. They are p1 open once (the repeat is dropped),
     * then p1 buy with action true, then one p2 open. The unknown pid sends nothing. Across the
     * three p2 calls, a single mobile_opened request for p2 is also expected.
     */
    @Test
    public void statusesGoOutOncePerInboxMessageAndStatus() throws Exception {
        TQInbox inbox = inboxWith("p1", "p2");
        inbox.addCustomStatus("p1", "opened");

        TQAnalytics.shared().updateStatus("p1", "open", activity);
        TQAnalytics.shared().updateStatus("p1", "open", activity);
        TQAnalytics.shared().updateStatus("unknown", "open", activity);
        TQAnalytics.shared().sendActionChosen("p1", "buy", activity);
        TQAnalytics.shared().openedPushStatus(new Intent().putExtra("pid", "p2"), activity);
        TQAnalytics.shared().openedPushStatus(new Intent().putExtra("pid", "p2").putExtra("fromPush", true), activity);
        TQInbox.addPushToConnectionQueue(new Intent().putExtra("pid", "p2").putExtra("fromPush", true));

        assertEquals("p2", await("mobile_opened").get("pid"));
        // Read without waiting, once mobile_opened has arrived, so every update_status request
        // must already be in the server's log.
        List<Map<String, String>> sent = requests("update_status");
        assertEquals(3, sent.size());
        assertEquals("/campaigns/i", sent.get(0).get("path"));
        assertEquals(Arrays.asList("p1", "open", "false"), Arrays.asList(sent.get(0).get("pid"), sent.get(0).get("status"), sent.get(0).get("action")));
        assertEquals(Arrays.asList("p1", "buy", "true"), Arrays.asList(sent.get(1).get("pid"), sent.get(1).get("status"), sent.get(1).get("action")));
        assertEquals(Arrays.asList("p2", "open", "false"), Arrays.asList(sent.get(2).get("pid"), sent.get(2).get("status"), sent.get(2).get("action")));
        // The status added directly comes first, then open and buy in the order they were sent;
        // the repeated open is not recorded twice.
        assertEquals(Arrays.asList("opened", "open", "buy"), inbox.getInboxMessage("p1").getCustomSentStatusList());
    }
}
