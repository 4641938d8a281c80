package nornedex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.analytics.TQEventQueue;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

/** Analytics class for TQ SDK. Handles all analytics logic */
public class TQAnalytics {
    private final String TAG = TQAnalytics.class.getSimpleName();


    private TQEventQueue mEventQueue;
    private SAGeoEventQueue mGeoEventQueue;

    private String mController;

    private boolean mIsVisible;
    private double mLastTime;
    private double mUnsentSessionLength;

    private static TQAnalytics sShared;

    public static TQAnalytics shared() {
        if (sShared == null) {
            sShared = new TQAnalytics();
        }

        return sShared;
    }

    private TQAnalytics() {
        this.mController      = "i";
        this.mEventQueue      = new TQEventQueue();
        this.mGeoEventQueue   = new SAGeoEventQueue();

        // The timer thread is started once, when the singleton is built, and is never cancelled.
        // Ticks do nothing while mIsVisible is false.
        Timer timer = new Timer();
        Log.v(">>>> TIMER", "TIMER SCHEDULER START");
        // flush session duration and queued events every 30 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.v(">>>> TIMER", "Timer start");
                TQAnalytics.this.onTimer();
                Log.v(">>>> TIMER", "Timer finish");
            }
        }, 30000L, 30000L);

        this.mIsVisible = false;
        this.mUnsentSessionLength = 0;
    }

    /**
     * Starts tracking. Should be called from TQ SDK to begin the analytics session
     */
    public synchronized void start() {
        // Times are kept in fractional seconds, so a session length adds up without losing the
        // sub-second parts.
        this.mLastTime  = System.currentTimeMillis() / 1000.0;
        this.mIsVisible = true;
        this.beginSession();
    }

    /**
     Stops tracking
     This method can not be called without starting session previously
     */
    public synchronized void stop() {
        this.mIsVisible = false;

        double currTime = System.currentTimeMillis() / 1000.0;
        // The whole part is sent and the fraction is carried over. For example, 42.7 s sends 42
        // and keeps 0.7 for the next report.
        this.mUnsentSessionLength += currTime - this.mLastTime;

        int duration = (int)this.mUnsentSessionLength;
        // Pending events are queued before end_session, so they reach the connection queue ahead
        // of the session end.
        this.addEventToConnectionQueue();
        this.endSessionWithDuration(duration);

        // mLastTime is not updated here. start() resets it before the next session is measured
        // again.
        this.mUnsentSessionLength -= duration;
    }

    private void beginSession() {
        String data = "metrics="+ TQDeviceInfo.getMetrics(TQ.shared().getContext());
        data += "&settings=" + TQDeviceInfo.getSettings();
        TQConnectionQueue.shared().addToQueue(this.mController, "begin_session", data);
    }

    private void updateSessionDuration(int duration) {
        String data = "session_duration=" + duration;
        TQConnectionQueue.shared().addToQueue(this.mController, "session_duration", data);
    }

    private void endSessionWithDuration(int duration) {
        String data = "session_duration=" + duration;
        TQConnectionQueue.shared().addToQueue(this.mController, "end_session", data);
    }

    private void addEventToConnectionQueue() {
        // An empty queue adds nothing, so no empty events request is sent.
        if (this.mEventQueue.size() > 0) {
            String data = "data=" + mEventQueue.events();
            TQConnectionQueue.shared().addToQueue(this.mController, "events", data);
        }
    }

    private void addGeoEventToConnectionQueue() {
        if (this.mGeoEventQueue.size() > 0) {
            String data = "data=" + this.mGeoEventQueue.events();
            TQConnectionQueue.shared().addToQueue(this.mController, "geo_events", data);
        }
    }

    public void addCustomData(Map<String, Object> customData) {
        this.addCustomData(customData, new ArrayList<String>());
    }

    /**
     * Sends custom data to NornedexStats server
     * @param customData Dictionary of String=>Object values that will be sent to server in the format of JSON
     * @param ignoreList Array of strings to ignore, can be null
     */
    public void addCustomData(Map<String, Object> customData, List<String> ignoreList) {
        if (customData == null) {
            Log.e(TAG, "CustomData not added. Missing customData parameter.");
            return;
        }

        Map<String, Object> meta = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();

        if (ignoreList != null) {
            // The ignore key is always present; a null list is sent as an empty array so the
            // server always receives the same shape.
            meta.put("ignore", ignoreList);
        }
        else {
            meta.put("ignore", new ArrayList<String>());
        }

        data.put("custom", customData);
        data.put("meta", meta);

        String jsonString = new Gson().toJson(data);


        try {
            // The JSON is URL-encoded because it is sent as one form parameter; raw & or =
            // characters in it would split the body.
            jsonString = URLEncoder.encode(jsonString, "UTF-8");
            String params = "data=" + jsonString;

            TQConnectionQueue.shared().addToQueue(this.mController, "custom_data", params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record an event to NornedexStats (without segmentation)
     * @param event Key of event
     * @param count Amount of counts of this event
     */
    public void recordEvent(String event, int count) {
        if (event == null) {
            Log.e(TAG, "Event not added. Missing event parameter.");
            return;
        }

        this.mEventQueue.recordEvent(event, count);
        // Once five or more events are buffered they are flushed at once instead of waiting for
        // the 30-second timer.
        if (this.mEventQueue.size() >= 5) {
            this.addEventToConnectionQueue();
        }

    }

    /**
     * Record an event to NornedexStats (with segmentations)
     * @param event Key of event
     * @param segmentation Segmentation dictionary
     * @param count Amount of counts of this event
     */
    public void recordEvent(String event, Map<String, String> segmentation, int count) {
        if (event == null) {
            Log.e(TAG, "Event not added. Missing event parameter.");
            return;
        }

        this.mEventQueue.recordEvent(event, segmentation, count);
        if (this.mEventQueue.size() >= 5) {
            this.addEventToConnectionQueue();
        }
    }

    /**
     * Record social data to NornedexStats
     * @param facebookId Facebook ID
     * @param gender User gender string
     * @param birthdayTimestamp Birth date of user (as an Unix epoch)
     */
    public void recordSocial(String facebookId, String gender, Integer birthdayTimestamp) {
        try {
            Map<String, String> data = new HashMap<String, String>();
            data.put("facebookId",         facebookId);
            data.put("gender",             gender);
            // birthdayTimestamp must not be null; toString() on null throws NullPointerException,
            // and that exception is not caught by the catch below.
            data.put("birthdayTimestamp",  birthdayTimestamp.toString());

            String jsonData = new Gson().toJson(data);
            jsonData = URLEncoder.encode(jsonData, "UTF-8");
            String params = "data=" + jsonData;
            TQConnectionQueue.shared().addToQueue(this.mController, "social", params);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates settings on nornedex server, and gathers any information on android device related to these calls
     * Useful if you don't know which settings you wish to override / update but wish to gather the default.
     */
    public void updateSettings() {
        String params = "settings=" + TQDeviceInfo.getSettings();
        TQConnectionQueue.shared().addToQueue(this.mController, "update_settings", params);
    }

    /**
     * Overrides settings for this installation. Useful when you'd like to override location and/or push support information.
     * @param locationEnabled true if you wish to enable camping by location
     * @param pushEnabled true if you wish to enable pushes
     */
    public void updateSettings(boolean locationEnabled, boolean pushEnabled) {
        try {
            Map<String, Object> preparedData = new HashMap<String, Object>();
            preparedData.put("_location_enabled", locationEnabled);
            preparedData.put("_push_enabled", pushEnabled);

            String data = new Gson().toJson(preparedData);
            data = URLEncoder.encode(data, "UTF-8");
            data = "settings=" + data;
            TQConnectionQueue.shared().addToQueue(this.mController, "update_settings", data);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update pid status if opened from a push notification
     * @param intent Pass the current intent. This will check if application was opened via push
     * */
    public void openedPushStatus (Intent intent, Context context) {

        // The status is sent only when the intent was marked as coming from a push; every other
        // intent is ignored.
        if (intent.getBooleanExtra("fromPush", false)) {
            String pid = intent.getStringExtra("pid");

            this.updateStatus(pid, "open", context);
        }
    }

    /**
     * This method enables saving the state of certain push events
     * For example, when using customized push actions, use this method to save customized action status
     *
     * @param pid The push campaign identifier (arrives along with the push notification)
     * @param status The status type you wish to register
     * */
    public void updateStatus(String pid, String status, Context context) {
        if (pid == null) {
            Log.e(TAG, "Status not updated. Missing pid parameter.");
            return;
        }
        else if (status == null) {
            Log.e(TAG, "Status not updated. Missing status parameter.");
            return;
        }

        this.sendStatus(pid, status, false, context);
    }

    /**
     * Sends the action chosen for a push campaign to the server
     * @param pid The push campaign identifier (arrives along with the push notification)
     * @param buttonChosen The action identifier that you can access from the TQInboxMessage objects "actions" array.
     */
    public void sendActionChosen(String pid, String buttonChosen, Context context) {
        if (pid == null) {
            Log.e(TAG, "Action not sent. Missing pid parameter.");
            return;
        }
        else if (buttonChosen == null) {
            Log.e(TAG, "Action not sent. Missing buttonChosen parameter.");
            return;
        }

        this.sendStatus(pid, buttonChosen, true, context);
    }

    /**
     * Internal method used to update or send action identifiers or statuses to server.
     * @param pid The push campaign identifier (arrives along with the push notification)
     * @param status The status string to update
     * @param action Wether this is an action chosen status, or is a regular status update
     * */
    private void sendStatus(String pid, String status, Boolean action, Context context) {

        TQInbox inbox = new TQInbox(context);
        TQInboxMessage msg = inbox.getInboxMessage(pid);

        // Statuses are sent only for messages already in the inbox, and each status only once per
        // message, so repeated calls are no-ops.
        if (msg == null) {
            return;
        }
        else if (msg.isCustomStatusSent(status)) {
            return;
        }

        try {
            String statusUTF    = URLEncoder.encode(status, "UTF-8");
            String pidUTF       = URLEncoder.encode(pid, "UTF-8");
            // For example, pid "a b" with status "open" gives status=open&pid=a+b&action=false.
            String params   = String.format("status=%s&pid=%s&action=%s", statusUTF, pidUTF, action ? "true" : "false");

            TQConnectionQueue.shared().addToQueue("campaigns/i", "update_status", params);
            // The status is recorded as sent only after it was queued, so if encoding fails it can
            // be tried again later.
            inbox.addCustomStatus(pid, status);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread, not the UI thread, and shares its fields with start and stop under
     * the same lock.
     */
    private synchronized void onTimer() {
        if (!this.mIsVisible) {
            return;
        }

        double currTime = System.currentTimeMillis() / 1000.0;
        this.mUnsentSessionLength += currTime - this.mLastTime;
        // The mark moves forward on every tick so the same interval is never counted twice. The
        // fraction left over is carried on just as in stop().
        this.mLastTime = currTime;

        int duration = (int)this.mUnsentSessionLength;
        Log.v(">>>> TIMER", "Timer update start");
        this.updateSessionDuration(duration);
        Log.v(">>>> TIMER", "Timer update finish");
        this.mUnsentSessionLength -= duration;
        Log.v(">>>> TIMER", "Timer addEventToConnectionQueue start");
        this.addEventToConnectionQueue();
        Log.v(">>>> TIMER", "Timer addEventToConnectionQueue finish");
        Log.v(">>>> TIMER", "Timer addGeoEventToConnectionQueue start");
        this.addGeoEventToConnectionQueue();
        Log.v(">>>> TIMER", "Timer addGeoEventToConnectionQueue finish");
    }
}
