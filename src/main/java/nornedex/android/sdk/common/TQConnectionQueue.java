/*
 * Single shared outbound request queue. addToQueue builds a GET path with common query parameters,
 * appends it, and calls tick, which starts one worker thread that sends queued items in order. A
 * Timer created in the constructor also calls tick every 30 seconds, so items left after a failure
 * are retried. An item leaves the queue only after its request returns a response. Sending waits
 * until OpenUDID is initialized and its id is not the "REPLACE_UDID" placeholder.
 */
package nornedex.android.sdk.common;

import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQVersion;

public class TQConnectionQueue {
    private static TQConnectionQueue sShared;
    private ConcurrentLinkedQueue<String> mQueue;
    private Thread mThread;

    public static TQConnectionQueue shared() {
        if (sShared == null) {
            sShared = new TQConnectionQueue();
        }
        return sShared;
    }

    private TQConnectionQueue() {
        mQueue = new ConcurrentLinkedQueue<String>();
        mThread = null;

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                onTimer();
            }
        }, 30000, 30000);
    }

    private void onTimer() {
        this.tick();
    }

    public void addToQueue(String controller, String method, String params) {
        String data = controller;
        data += "?app_key=" + TQ.shared().getAppKey();
        data += "&device_id=" + TQ.shared().getUdid();
        // Whole seconds, with the fraction truncated: 12345678 ms becomes 12345.
        data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
        data += "&sdk_version=" + TQVersion.Version;
        data += "&platform=" + TQ.shared().getPlatform();
        data += "&method=" + method;
        // Appended as is, so callers must URL-encode their values.
        data += "&" + params;
        
        mQueue.offer(data);
        this.tick();
    }

    /**
     * Synchronized so the timer and addToQueue cannot both start a worker; if a worker is still
     * alive, it will go on to pick up newly queued items itself.
     */
    private synchronized void tick() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        if (mQueue.isEmpty()) {
            return;
        }

        mThread = new Thread() {
            @Override
            public void run() {
                String data = null;
                // Sends queued requests in order; stops at the first failure
                while ((data = mQueue.peek()) != null && OpenUDID_manager.isInitialized()
                        && !OpenUDID_manager.getOpenUDID().equals("REPLACE_UDID")) {
                    // Only the copy being sent is rewritten; the queued string keeps the
                    // placeholder until it is removed.
                    data = data.replaceAll("REPLACE_UDID", OpenUDID_manager.getOpenUDID());
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try {
                        URI uri = new URI(TQ.shared().getAppHost() + "/" + data);
                        HttpGet method = new HttpGet(uri);
                        HttpResponse res = httpClient.execute(method);
                        Log.d("NornedexSDK",
                                String.format("(%d) -> %s", res.getStatusLine().getStatusCode(),
                                        data));
                        if (res.getEntity() != null) {
                            InputStream webin = res.getEntity().getContent();
                            // Reads the whole body so the connection is fully consumed before the
                            // client shuts down.
                            while (webin.read() != -1) {
                                // read stream till the end as we ignore
                                // response
                            }
                        }
                        // Removed on any response, whatever its status code, because the status is
                        // only logged.
                        mQueue.poll();
                    } catch (Exception e) {
                        Log.d("NornedexSDK", e.toString());
                        // Ends this worker and leaves the failed item at the head for the next
                        // tick to retry.
                        return;
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }

                return;
            }
        };
        mThread.start();
    }
}
