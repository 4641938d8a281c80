/*
 * Stand-in for the OpenUDID library, which no package registry serves. sync gives the device a
 * random id the first time and keeps it in SharedPreferences, so later syncs give the same id.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String sOpenUDID;

    /**
     * Synchronous here; OpenUDID's sync completes later, in the background.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, openUDID).apply();
        }
        sOpenUDID = openUDID;
    }

    public static boolean isInitialized() {
        return sOpenUDID != null;
    }

    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
