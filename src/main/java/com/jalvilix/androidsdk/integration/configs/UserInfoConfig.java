/*
 * Stores user info strings in a map keyed by JalvilixConfig.UserInfo. populateUserInfo fills
 * latitude and longitude from the device's last known location, then reverse-geocodes that point
 * and stores the first address's postal code as geoZip. Values set by hand through setUserInfo
 * stay unless populateUserInfo overwrites the same keys.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds user info values keyed by JalvilixConfig.UserInfo, including location fields filled from the
 * device.
 */
public class UserInfoConfig {

    /**
     * Tag used for every log message in this class.
     */
    public static String TAG = "JalvilixConfig";

    /**
     * One value per key; setting a key again replaces the old value.
     */
    private HashMap<JalvilixConfig.UserInfo, String> userInfoMap = new HashMap<>();

    /**
     * Get user information param
     *
     * @return String value if key exists
     */
    public String getUserInfo(JalvilixConfig.UserInfo key) {
        // Absent keys give null, and so does a key stored with a null value.
        if (!userInfoMap.containsKey(key))
            return null;

        return userInfoMap.get(key);
    }

    /**
     * Set user information param
     */
    public void setUserInfo(JalvilixConfig.UserInfo key, String value) {
        userInfoMap.put(key, value);
    }

    /**
     * Populate location data
     */
    public void populateUserInfo(Context context) {
        // With no context nothing is read or written.
        if (context == null) {
            AnvtLog.e(TAG, "Context became null");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            AnvtLog.e(TAG, "Unable to get location manager. Location service is turned off???");
            return;
        }
        Location location = null;
        // Both permissions are checked: GPS is tried only with fine permission, and the network
        // provider is the fallback when GPS gives no fix or only coarse permission is granted.
        int fine_permission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse_permission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (fine_permission == PackageManager.PERMISSION_GRANTED || coarse_permission == PackageManager.PERMISSION_GRANTED) {
            if (fine_permission == PackageManager.PERMISSION_GRANTED) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null) {
                AnvtLog.d(TAG, "Unable to find location using GPS. Trying to use network provider!");
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        // Reached with null when neither permission is granted or neither provider has a cached
        // fix; the map is then left unchanged.
        if (location == null) {
            AnvtLog.e(TAG, "Unable to determine location. GEO ZIP, GLT GLG would not be computed. !");
            return;
        }
        double lng = location.getLongitude();
        double lat = location.getLatitude();
        // Concatenation uses Double.toString, so 40.5 is stored as "40.5".
        setUserInfo(JalvilixConfig.UserInfo.latitude, lat + "");
        setUserInfo(JalvilixConfig.UserInfo.longitude, lng + "");
        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            // getFromLocation is a blocking call and asks for at most one address.
            List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                // The postal code can be null and is stored as given.
                String zip = addresses.get(0).getPostalCode();
                setUserInfo(JalvilixConfig.UserInfo.geoZip, zip);
            } else {
                AnvtLog.e(TAG, "Unable to set geo zip, no addresses!");
            }
        } catch (IOException e) {
            // On failure latitude and longitude are already stored; only geoZip stays unset.
            AnvtLog.e(TAG, "Unable to set geo zip! " + e.getMessage());
        }

    }

}
