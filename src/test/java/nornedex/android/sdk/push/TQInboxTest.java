package nornedex.android.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQTestCase;
import nornedex.android.sdk.TQVersion;
import nornedex.android.sdk.push.TQInbox.TQInboxMessageStatus;
import nornedex.android.sdk.push.TQInbox.TQInboxMessageType;

public class TQInboxTest extends TQTestCase {

    @Test
    public void messagesAreStoredListedCountedMarkedAndRemoved() throws Exception {
        TQInbox inbox = new TQInbox(activity);
        campaign("old", "{\"html\": \"<p>Hi</p>\"}");
        campaign("new", "{\"link\": \"http://example.com\"}");
        // Timestamps are passed as strings. "2000" on the next alert makes "new" the later one,
        // which sets the list order checked further down.
        assertTrue(inbox.addAlert("old", "Old news", "1000", "open"));
        assertTrue(inbox.addAlert("new", "New news", "2000", "open"));

        TQInboxMessage fetched = (TQInboxMessage) retrieve(inbox, "old");
        assertEquals("<p>Hi</p>", fetched.getContent());
        // The get_content request carries the SDK version, so the server can tell which client
        // asked.
        assertEquals(TQVersion.Version, await("get_content").get("sdk_version"));
        assertEquals("/campaigns/o", requests("get_content").get(0).get("path"));
        assertEquals(fetched.getContent(), ((TQInboxMessage) retrieve(inbox, "old")).getContent());
        // The second retrieve of "old" returned the same content without a second get_content
        // request, so the content stored by the first fetch is reused.
        assertEquals(1, requests("get_content").size());
        retrieve(inbox, "new");

        // The list is newest first: "new" (2000) comes before "old" (1000).
        assertEquals("new", inbox.getInboxMessageList().get(0).getId());
        assertEquals("old", inbox.getInboxMessageList().get(1).getId());
        // markAsRead gives 1 here, for the one message it marked.
        assertEquals(1, inbox.markAsRead("old"));
        assertEquals(TQInboxMessageStatus.READ, inbox.getInboxMessage("old").getStatus());
        // With "old" read, only "new" is unread. Marking "old" unread again brings the count back
        // to 2.
        assertEquals(1, inbox.getInboxMessageCount(TQInboxMessageStatus.UNREAD));
        assertEquals(1, inbox.markAsUnread("old"));
        assertEquals(2, inbox.getInboxMessageCount(TQInboxMessageStatus.UNREAD));

        assertTrue(inbox.addCustomStatus("old", "opened"));
        assertTrue(inbox.getInboxMessage("old").isCustomStatusSent("opened"));
        // Custom statuses are matched exactly: "opened" was recorded, but "open" (the alert's
        // action string) was not.
        assertFalse(inbox.getInboxMessage("old").isCustomStatusSent("open"));
        assertEquals(Arrays.asList("opened"), inbox.getInboxMessage("old").getCustomSentStatusList());

        assertTrue(inbox.removeMessage("old"));
        assertNull(inbox.getInboxMessage("old"));
        // Only "new" is left after "old" is removed.
        assertEquals(1, inbox.getInboxMessageCount(TQInboxMessageStatus.ALL));
    }

    @Test
    public void aKnownAlertIsRefreshedAndMarkedUnreadKeepingItsAlertAndAction() throws Exception {
        TQInbox inbox = new TQInbox(activity);
        campaign("p", "{\"html\": \"x\"}");
        inbox.addAlert("p", "First", "1000", "first-action");
        retrieve(inbox, "p");
        inbox.markAsRead("p");

        // Adding an alert again for a pid the inbox already holds still returns true. As the
        // checks below show, it takes the new timestamp and resets the status to UNREAD, but keeps
        // the first alert text and action.
        assertTrue(inbox.addAlert("p", "Second", "3000", "second-action"));

        TQInboxMessage message = inbox.getInboxMessage("p");
        assertEquals("First", message.getAlert());
        assertEquals("first-action", message.getCustomAction());
        assertEquals("3000", message.getTimestamp());
        assertEquals(TQInboxMessageStatus.UNREAD, message.getStatus());
    }

    @Test
    public void contentIsStoredWithItsType() throws Exception {
        TQInbox inbox = new TQInbox(activity);
        campaign("html", "{\"html\": \"<b>b</b>\"}");
        campaign("link", "{\"link\": \"http://example.com\"}");
        campaign("tag", "{\"tag\": {\"k\": \"v\"}}");
        // "{}" has none of the html, link or tag keys, so the message is typed PUSH and has null
        // content, as checked at the end.
        campaign("push", "{}");
        for (String pid : Arrays.asList("html", "link", "tag", "push"))
            inbox.addAlert(pid, "alert", "1", "");

        assertEquals(TQInboxMessageType.HTML, ((TQInboxMessage) retrieve(inbox, "html")).getType());
        TQInboxMessage link = (TQInboxMessage) retrieve(inbox, "link");
        assertEquals(TQInboxMessageType.LINK, link.getType());
        assertEquals("http://example.com", link.getContent());
        TQInboxMessage tag = (TQInboxMessage) retrieve(inbox, "tag");
        assertEquals(TQInboxMessageType.TAG, tag.getType());
        // A tag object is stored as compact JSON text, so the spaces in the campaign file are
        // gone.
        assertEquals("{\"k\":\"v\"}", tag.getContent());
        TQInboxMessage push = (TQInboxMessage) retrieve(inbox, "push");
        assertEquals(TQInboxMessageType.PUSH, push.getType());
        assertNull(push.getContent());
    }

    @Test
    public void contentFetchedWhileTheAppReadsTheInboxIsStored() throws Exception {
        TQInbox inbox = new TQInbox(activity);
        campaign("p", "{\"html\": \"x\"}");
        inbox.addAlert("p", "alert", "1", "");
        final AtomicBoolean done = new AtomicBoolean();
        inbox.retrieveCustomContent("p", new TQInbox.TQInboxCustomContentCallback() {
            public void onSuccess(TQInboxMessage message) {
                done.set(true);
            }

            public void onError() {
                done.set(true);
            }
        });
        // For up to 10 seconds, the test keeps reading the inbox count while the fetch runs, so
        // reads overlap with the callback's store.
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end)
            inbox.getInboxMessageCount(TQInboxMessageStatus.ALL);
        // done is set by onSuccess and by onError alike. This line only shows that a callback ran;
        // the content check below is what separates success from error.
        assertTrue(done.get());

        assertEquals("x", inbox.getInboxMessage("p").getContent());
    }

    @Test
    public void anUnknownPidOrAnUnreachableServerIsAnErrorAndTheAlertStaysIncomplete() throws Exception {
        TQInbox inbox = new TQInbox(activity);
        inbox.addAlert("unknown", "alert", "1", "");

        assertEquals("error", retrieve(inbox, "unknown"));
        assertNull(inbox.getInboxMessage("unknown"));
        assertTrue(inbox.getInboxMessageList().isEmpty());

        // Stopping the server and pointing TQ at its now-closed port makes the fetch fail to
        // connect, and that too must end in onError.
        server.stop();
        TQ.shared().init(host(server.getPort()), "app-key", "sender-id", "client-id", new String[] {"tag"});
        assertEquals("error", retrieve(inbox, "unknown"));
    }

    @Test
    public void countsAndRemovalFollowTheFilter() throws Exception {
        TQInbox inbox = new TQInbox(activity);
        for (String pid : Arrays.asList("a", "b", "c")) {
            campaign(pid, "{\"html\": \"x\"}");
            inbox.addAlert(pid, "alert", "1", "");
            retrieve(inbox, pid);
        }
        inbox.addAlert("incomplete", "alert", "1", "");
        inbox.markAsRead("a");

        // 4 = the three fetched messages plus "incomplete". Only "a" is read, leaving b, c and
        // "incomplete" unread.
        assertEquals(4, inbox.getInboxMessageCount(TQInboxMessageStatus.ALL));
        assertEquals(1, inbox.getInboxMessageCount(TQInboxMessageStatus.READ));
        assertEquals(3, inbox.getInboxMessageCount(TQInboxMessageStatus.UNREAD));
        // removeMessages gives how many it removed: 1 ("a") here, then 3 (b, c and "incomplete").
        assertEquals(1, inbox.removeMessages(TQInboxMessageStatus.READ));
        assertEquals(3, inbox.removeMessages(TQInboxMessageStatus.UNREAD));
        // "d" never gets content, yet ALL still removes it, leaving the inbox empty.
        inbox.addAlert("d", "alert", "1", "");
        assertEquals(1, inbox.removeMessages(TQInboxMessageStatus.ALL));
        assertEquals(0, inbox.getInboxMessageCount(TQInboxMessageStatus.ALL));
    }
}
