/*
 * Fetches a push message's content from the app host with one HTTP GET on an AsyncTask, then hands
 * the parsed JSON array to a TQPushContentCallback. The request path carries the app key, device
 * id, current time, SDK version, platform and push id, taken from TQ and TQVersion. The callback
 * runs on the worker thread inside doInBackground, not on the main thread.
 */
package nornedex.android.sdk.push;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQVersion;

public class TQPushContent {

    private AsyncTask<Void, Void, Void> mPushContentTask;

    void requestPushContent(final String pushId,
                            final TQPushContentCallback callback) {
        mPushContentTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String data = "campaigns/o";
                data += "?app_key=" + TQ.shared().getAppKey();
                data += "&device_id=" + TQ.shared().getUdid();
                // Seconds since the epoch, truncated; for example, 12345678 ms gives 12345.
                data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
                data += "&sdk_version=" + TQVersion.Version;
                data += "&platform=" + TQ.shared().getPlatform();
                data += "&method=get_content";
                // pushId is appended as is, so characters that the URI constructor rejects end in
                // onError.
                data += "&pid=" + pushId;

                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {

                    HttpGet method = new HttpGet(new URI(TQ.shared().getAppHost() + "/" + data));

                    HttpResponse httpResponse = httpClient.execute(method);

                    Log.d("NornedexSDK", String.format("(%d) -> %s",
                            httpResponse.getStatusLine().getStatusCode(), data));

                    InputStream inputStream = httpResponse.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    String resp = sb.toString();

                    JSONTokener tokener = new JSONTokener(resp);
                    // The body must be a JSON array; an object or other text throws and is
                    // reported through onError.
                    JSONArray finalResult = new JSONArray(tokener);

                    callback.onSuccess(finalResult);

                } catch (Exception e) {
                    Log.d("NornedexSDK", e.toString());

                    callback.onError();
                } finally {
                    // Runs after either callback has returned, releasing the client's connections.
                    httpClient.getConnectionManager().shutdown();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground and clears the reference to the
                // finished task.
                mPushContentTask = null;
            }
        };

        mPushContentTask.execute(null, null, null);
    }
}
