package nornedex.android.sdk.analytics;

/**
 * Queue of geo events, flushed by TQAnalytics as geo_events. It merges and serialises them just as
 * TQEventQueue does.
 */
public class SAGeoEventQueue extends TQEventQueue {
}
