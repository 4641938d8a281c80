package nornedex.android.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

import nornedex.android.sdk.TQTestCase;

public class TQPushTest extends TQTestCase {

    /**
     * Writes the id and version under the keys TQPush reads. commit writes them before
     * registerIfNeeded runs.
     */
    private void store(String regId, int appVersion) throws Exception {
        SharedPreferences.Editor prefs = activity.getSharedPreferences("tq", 0).edit();
        prefs.putString("registrationId", regId);
        prefs.putInt("appVersion", appVersion);
        prefs.commit();
    }

    private int appVersion() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    }

    @Test
    public void registersOnceAndSendsTheDeviceToken() throws Exception {
        new TQPush(activity, "sender-id").registerIfNeeded();

        String token = await("device_token").get("data");
        assertTrue(token.contains("sender-id"));
        assertEquals(token, TQPush.getDeviceToken());
        assertEquals(token, new TQPush(activity, "sender-id").getRegistrationId());
    }

    @Test
    public void aStoredIdIsSentForTheSameAppVersionAndReplacedForAnother() throws Exception {
        store("stored-id", appVersion());
        new TQPush(activity, "sender-id").registerIfNeeded();
        assertEquals("stored-id", await("device_token").get("data"));

        // A stored version one above the installed one makes the kept id stale, so a new id is
        // registered and saved in its place.
        store("stored-id", appVersion() + 1);
        new TQPush(activity, "sender-id").registerIfNeeded();
        // Two device_token requests have been made by now. get(1) is the second one, from this
        // registration.
        String registered = await("device_token", 2, 10).get(1).get("data");
        assertTrue(!registered.equals("stored-id"));
        assertEquals(registered, new TQPush(activity, "sender-id").getRegistrationId());
    }
}
