/*
 * Checks that TQLocationInfo sends a single user_location request, from the first fix the geocoder
 * can resolve, with ten-decimal coordinates and address fields mapped to country, state and city.
 * The OsloGeocoder shadow stands in for Geocoder in this class only.
 */
package nornedex.android.sdk.analytics;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.TQTestCase;

@Config(shadows = TQLocationInfoTest.OsloGeocoder.class)
public class TQLocationInfoTest extends TQTestCase {

    /** Geocodes latitude 59.91 only, to an address without a locality; latitude 0 finds no backend. */
    @Implements(Geocoder.class)
    public static class OsloGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returning null and returning an empty list give the two failure cases the test feeds
            // before a fix succeeds.
            if (latitude == 0)
                return null;
            if (latitude != 59.91)
                return Collections.emptyList();
            Address address = new Address(Locale.US);
            address.setCountryCode("NO");
            address.setAdminArea("Oslo");
            address.setSubAdminArea("Oslo kommune");
            return Collections.singletonList(address);
        }
    }

    /**
     * Fixes at 0 and 1 do not geocode, the first 59.91 fix is sent, and the second is not. The
     * later update_settings request marks the point at which user_location requests are counted.
     */
    @Test
    public void theFirstFixThatGeocodesIsSentAndUpdatesStop() throws Exception {
        TQ.shared().start();
        simulateFix(0);
        simulateFix(1);
        simulateFix(59.91);
        simulateFix(59.91);
        TQAnalytics.shared().updateSettings(true, true);

        await("update_settings");
        assertEquals(1, requests("user_location").size());
        Map<?, ?> location = new Gson().fromJson(requests("user_location").get(0).get("data"), Map.class);
        // Coordinates arrive as strings with ten decimals: 59.91 becomes "59.9100000000".
        assertEquals("59.9100000000", location.get("latitude"));
        assertEquals("10.7500000000", location.get("longitude"));
        assertEquals("NO", location.get("country"));
        assertEquals("Oslo", location.get("state"));
        // With no locality set, the sub-admin area is expected as the city.
        assertEquals("Oslo kommune", location.get("city"));
    }
}
