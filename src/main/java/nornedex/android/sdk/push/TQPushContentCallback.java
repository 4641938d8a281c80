package nornedex.android.sdk.push;

import org.json.JSONArray;

/**
 * Result of a push content request. Called from the background thread of the request.
 */
public interface TQPushContentCallback {
    /**
     * Not called on the main thread, so post to it before touching views.
     */
    void onSuccess(JSONArray result);
    void onError();
}
