/*
 * Stand-in for Google Cloud Messaging (a device service): register gives a registration id made
 * from the app's package and the sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    /**
     * New object each call; GCM keeps a singleton.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("MISSING_SENDER");
        }
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
