/*
 * Tracks the device location by polling the platform location service and keeping one acceptable
 * fix. A single shared instance comes from getInstance, which must run before start because start
 * uses the system service it stores. start seeds the fix from the last known GPS or network
 * location, then registers listeners that feed locationUpdateHelper. The first fix that passes its
 * checks is kept and written to the default shared preferences, and it ends all updates. Callers
 * read the fix back through getCurrentLocation, or as a query-string fragment from
 * getCurrentLocationString.
 */
package com.MeltaRa.BarcodeScanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class SLLocationManager 
{

    /**
     * Preference keys under which the last accepted latitude and longitude are stored as decimal
     * strings.
     */
    private static final String CACHE_KEY_LAT = "lat";
    private static final String CACHE_KEY_LON = "lon";

    /**
     * Return codes of start: 0 when at least one provider was registered, 1 when neither GPS nor
     * network is enabled.
     */
    public static int LOCATION_START_SUCCESSFUL = 0;
    public static int LOCATION_DISABLE = 1;
    private static int LOCATION_AGE_ALLOWED = 3600000 / 2; // 1/2 hour
    private static int LOCATION_ACCURACY_ALLOWED = 2414;// 1.5 miles in meters
    private static int LOCATION_UPDATE_FREQUENCY = 60000; // 1 minute

    private static SLLocationManager mLocationManager = null;
    private static LocationManager mAndroidLocationManager = null;
    private Location mLastUpdatedLocation;

    private boolean mIsGpsEnabled;
    private boolean mIsNetworkEnabled;

    private boolean mIsCache;

    private static Context mContext;

    private SLLocationManager() {
    }

    /**
     * The system location service is fetched only on the first call, from that call's context. The
     * stored context is replaced on every call, and it is the one later used to open the
     * preferences.
     */
    public static synchronized SLLocationManager getInstance(Context context) {
        if (mLocationManager == null) {
            mLocationManager = new SLLocationManager();
            mAndroidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        mContext = context;

        return mLocationManager;
    }

    private void locationUpdateHelper(Location loc) {
        // A fix is kept only if its coordinates are in range, neither coordinate is exactly zero,
        // and its accuracy is at most 2414 meters. For example, latitude 0.0 with longitude 30.5
        // is dropped, while an accuracy of exactly 2414 passes.
        if ((loc != null) &&
            (loc.getLatitude() >= -90 && loc.getLatitude() <= 90 && loc.getLongitude() >= -180 && loc.getLongitude() <= 180) &&
            (loc.getLatitude() != 0 && loc.getLongitude() != 0) &&
            (loc.getAccuracy() <= LOCATION_ACCURACY_ALLOWED)) {
            mLastUpdatedLocation = loc;
            // Save the location to the preference cache
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

            editor.putString(SLLocationManager.CACHE_KEY_LAT, Double.toString(mLastUpdatedLocation.getLatitude()));
            editor.putString(SLLocationManager.CACHE_KEY_LON, Double.toString(mLastUpdatedLocation.getLongitude()));

            editor.commit();
            // Once a good fix is stored, both listeners are unregistered, so later fixes arrive
            // only after start is called again.
            removeLocationUpdates();
        }
    }

    private LocationListener mGpsListener = new LocationListener(){
        @Override
        public void onLocationChanged(Location loc) {
            locationUpdateHelper(loc);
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
    };

    private LocationListener mNetworkListener = new LocationListener(){
        @Override
        public void onLocationChanged(Location loc) {
            locationUpdateHelper(loc);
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
    };

    private Location getLastKnownLocation(String locationType) {
        Location location = mAndroidLocationManager.getLastKnownLocation(locationType);

        if (location != null) {
            long age = System.currentTimeMillis() - location.getTime();

            // Either condition is enough: a two-hour-old fix accurate to 50 meters is still
            // returned, and so is a ten-minute-old fix accurate to 5 kilometers.
            if (age < LOCATION_AGE_ALLOWED || location.getAccuracy() < LOCATION_ACCURACY_ALLOWED){
                return location;
            }
        }

        return null;
    }

    /**
     * Each flag is cleared after its listener is removed, so repeated calls from stop and
     * locationUpdateHelper unregister each listener at most once.
     */
    private void removeLocationUpdates(){
        if (mIsGpsEnabled) {
            mAndroidLocationManager.removeUpdates(mGpsListener);
            mIsGpsEnabled = false;
        }

        if (mIsNetworkEnabled) {
            mAndroidLocationManager.removeUpdates(mNetworkListener);
            mIsNetworkEnabled = false;
        }

    }

    public int start(){
        int toReturn = LOCATION_START_SUCCESSFUL;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // determine which provider is available
        mIsGpsEnabled = mAndroidLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mIsNetworkEnabled = mAndroidLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Cleared first so that a fix from an earlier run is not reported when no last-known
        // location qualifies now.
        mLastUpdatedLocation = null;

        // Attempt to get last known location to get location ASAP
        if (mIsGpsEnabled){
            mLastUpdatedLocation = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // The network fix is consulted only when GPS gave no acceptable one.
        if (mLastUpdatedLocation == null && mIsNetworkEnabled){
            mLastUpdatedLocation = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Request updates from the enabled providers
        if (mIsGpsEnabled && mIsNetworkEnabled) {
            // Updates are requested at most once per minute, with no minimum distance.
            mAndroidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mGpsListener);
            mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mNetworkListener);
        }else if (mIsGpsEnabled && !mIsNetworkEnabled){
            mAndroidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mGpsListener);
        }else if (mIsNetworkEnabled && !mIsGpsEnabled){
            mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mNetworkListener);
        }else{
            toReturn = LOCATION_DISABLE;
        }

        return toReturn;
    }

    public void stop(){
        removeLocationUpdates();
    }

    public Location getCurrentLocation() {
        Location toReturn = mLastUpdatedLocation;
        mIsCache = false;

        return toReturn;
    }

    public String getCurrentLocationString() {
        Location loc = getCurrentLocation();
        String locString = "";

        if (loc != null) {
            // The fragment begins with an ampersand so it can be appended to an existing query
            // string. With no fix, the empty string is returned.
            locString = "&latitude=" + loc.getLatitude() + "&longitude=" + loc.getLongitude();

            if (mIsCache) {
                locString = locString + "&locCache=true";
            }
        }

        Log.d("SLLocationManager", "location string = " + locString);
        return locString;
    }
}
