/*
 * Keeps one shared location listener that watches one provider, looks up an address for each fix,
 * and queues that address to be sent. Starting clears the stored values to "Unknown" and zero
 * coordinates. It then listens to the network provider if it is enabled, otherwise GPS, with a
 * 60-second, 1000-metre threshold. Each fix is reverse-geocoded in US English. The first fix that
 * yields an address stops updates, fills country code, admin area and city, and queues a
 * "user_location" request through TQConnectionQueue carrying the values as URL-encoded JSON. Which
 * providers are enabled is read only once, in the constructor.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.common.TQConnectionQueue;

public class TQLocationInfo implements LocationListener {
    /**
     * Metres, passed as the minimum distance to requestLocationUpdates.
     */
    public static final int MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000; // 1 KM
    // The minimum time between updates in milliseconds
    private static final int MIN_TIME_BW_UPDATES = 60000; // 60 seconds

    /**
     * Created lazily by shared() and reused afterwards.
     */
    private static TQLocationInfo sShared = null;
    private LocationManager mLocationManager = null;
    private Boolean mGpsEnabled = false;
    private Boolean mNetworkEnabled = false;
    private Context mContext = null;
    private double mLatitude;
    private double mLongitude;
    private String mCountry;
    private String mState;
    private String mCity;

    private TQLocationInfo() {
        this.mContext = TQ.shared().getContext();

        // Seeds the "Unknown" and zero values so the fields hold something before any fix arrives.
        cleanupLocation();

        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        // getting GPS status
        mGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The first call runs the constructor, which needs TQ.shared() to already have a context.
     */
    public static TQLocationInfo shared() {
        if (sShared == null) {
            sShared = new TQLocationInfo();
        }
        return sShared;
    }

    private void cleanupLocation() {
        this.mCountry = "Unknown";
        this.mState = "Unknown";
        this.mCity = "Unknown";
        this.mLatitude = 0.0d;
        this.mLongitude = 0.0d;
    }

    public Boolean isLocationEnabled() {
        return (mGpsEnabled || mNetworkEnabled);
    }

    /**
     * Registers at most one provider, preferring network over GPS; if neither was enabled at
     * construction, nothing is registered and the fields stay "Unknown".
     */
    public void startRetrievingLocation() {
        cleanupLocation();
        if (mNetworkEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TQLocationInfo.MIN_TIME_BW_UPDATES, TQLocationInfo.MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this);
        } else if (mGpsEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TQLocationInfo.MIN_TIME_BW_UPDATES, TQLocationInfo.MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this);
        }
    }

    public void stopUpdatingLocation() {
        mLocationManager.removeUpdates(this);
    }
    
    @SuppressWarnings("deprecation")
    private void addLocationToConnectionQueue() {
        try {   
            HashMap<String, String> locationMap = new HashMap<String, String>();
            // Ten decimals in the default locale's format, for example 12.5 becomes
            // "12.5000000000".
            locationMap.put("latitude", String.format("%.10f", mLatitude));
            locationMap.put("longitude", String.format("%.10f", mLongitude));
            locationMap.put("country", mCountry);
            locationMap.put("state", mState);
            locationMap.put("city", mCity);
            String locationJson = new Gson().toJson(locationMap);
            locationJson = URLEncoder.encode(locationJson, "UTF-8");
            // The JSON is already URL-encoded here because addToQueue appends params to the query
            // string as they are.
            String connectionString = "data=" + locationJson;
            
            // addToQueue puts the common app, device and time parameters in front of this data=
            // part.
            TQConnectionQueue.shared().addToQueue("i", "user_location", connectionString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        
        Geocoder gcd = new Geocoder(mContext, Locale.US);
        List<Address> addresses;
        try {
            // Asks for at most one address; a null or empty list falls through with no update
            // sent.
            addresses = gcd.getFromLocation(mLatitude, mLongitude, 1);
            // Updates stop only after a non-empty geocode. A null or empty result or an IOException
            // leaves the listener registered, so the next fix retries.
            if (addresses != null && addresses.size() > 0) {
                mLocationManager.removeUpdates(this);
                
                // A field the geocoder leaves null keeps its earlier value, which is "Unknown"
                // after a start.
                if (addresses.get(0).getCountryCode() != null)
                    mCountry = addresses.get(0).getCountryCode();
                if (addresses.get(0).getAdminArea() != null)
                    mState = addresses.get(0).getAdminArea();
                // City comes from the locality, or from the sub-admin area when there is no
                // locality.
                if (addresses.get(0).getLocality() != null)
                    mCity = addresses.get(0).getLocality();
                else if (addresses.get(0).getSubAdminArea() != null)
                    mCity = addresses.get(0).getSubAdminArea();

                addLocationToConnectionQueue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
