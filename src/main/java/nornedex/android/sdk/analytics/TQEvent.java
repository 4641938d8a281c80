/*
 * Plain holder for one event's key, segmentation, summed count and seconds timestamp.
 */
package nornedex.android.sdk.analytics;

import java.util.Map;

public class TQEvent {
    public String event = null;
    public Map<String, String> segmentation = null;
    public int count = 0;
    public long timestamp = 0;
}
