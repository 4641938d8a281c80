package nornedex.android.sdk.analytics;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Merges events by key, and by segmentation where given, so repeated records become one entry with
 * a summed count.
 */
public class TQEventQueue {
    private ArrayList<TQEvent> mEvents;

    public TQEventQueue() {
        mEvents = new ArrayList<TQEvent>();
    }

    public int size() {
        int retValue;
        synchronized (this) {
            retValue = mEvents.size();
        }
        return retValue;
    }

    /**
     * Key event digest method
     * 
     * @return String(json) event digest to send to the server
     */
    public String events() {
        // Serializes the list to a JSON array and URL-encodes it for use as a query value; if
        // encoding fails, the raw JSON is returned. The queue is emptied, so each event is sent
        // once.
        String retValue;
        synchronized (this) {
            retValue = new Gson().toJson(mEvents);
            mEvents.clear();
        }
        try {
            retValue = URLEncoder.encode(retValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Event record method
     * 
     * @param event_key
     *            key assigned to this event.
     * @param count
     *            number of times the event occurred.
     */
    public void recordEvent(String event_key, int count) {
        synchronized (this) {
            // This overload merges into any entry with the same key, whether or not that entry has
            // segmentation.
            for (TQEvent current : mEvents) {
                if (current.event.equals(event_key)) {
                    current.count += count;
                    // The timestamp becomes the integer mean of the old value and now, e.g. 1000
                    // and 1011 give 1005.
                    current.timestamp = (current.timestamp + System.currentTimeMillis() / 1000) / 2;
                    return;
                }
            }
            TQEvent event = new TQEvent();
            event.event = event_key;
            event.count = count;
            event.timestamp = System.currentTimeMillis() / 1000;
            mEvents.add(event);
        }
    }

    /**
     * Event record method using segmentation, with remaining count
     * 
     * @param event_key
     *            key assigned to this event.
     * @param segmentation
     *            segmentation assigned to this event.
     * @param count
     *            number of times the event occurred.
     */
    public void recordEvent(String event_key, Map<String, String> segmentation, int count) {
        synchronized (this) {
            for (TQEvent current : mEvents) {
                // Merges only when the stored segmentation is non-null and has equal map contents,
                // so a null map always adds a new entry.
                if (current.event.equals(event_key)
                        && current.segmentation != null
                        && current.segmentation.equals(segmentation)) {
                    current.count += count;
                    current.timestamp = (current.timestamp + System.currentTimeMillis() / 1000) / 2;
                    return;
                }
            }
            TQEvent event = new TQEvent();
            event.event = event_key;
            event.segmentation = segmentation;
            event.count = count;
            event.timestamp = System.currentTimeMillis() / 1000;
            mEvents.add(event);
        }
    }
}
