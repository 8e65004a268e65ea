package com.jalvilix.androidsdk.util;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/***
 * Commonly used Jalvilix functions
 *
 */
public class UtilityFunctions {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String aesTransformation = "AES/CBC/PKCS5Padding";
    @SuppressWarnings("FieldCanBeLocal")
    private static final String aesAlgorithm = "AES";

    private static final String deviceIdFileName = "jalvilix_aiom_device_id.xml";
    private static final String deviceIdKey = "device_id";

	public static String[] ratingMapping = {"", "TV-Y", "TV-Y7", "TV-Y7FV", "TV-G", "TV-PG", "TV-14", "TV-MA"};

    private static UUID deviceUuid = null;

    public static byte[] toByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        return data;
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(aesTransformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, aesAlgorithm), new IvParameterSpec(iv));
        data = cipher.doFinal(data);
        return data;
    }

    /***
     * SLeep for specified period of time
     * @param dur_ms sleep duration in MS
     */
    public static void sleep(int dur_ms) {
        try {
            Thread.sleep(dur_ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private static final String alphanumericChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /***
     * Generate random alphanumeric string of specified length
     * @param length length of the string to be generated
     * @return generated string
     */
    static public String getRandomString(int length) {
        Random rand = new Random();

        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++)
            sb.append(alphanumericChars.charAt(rand.nextInt(alphanumericChars.length())));
        
        return sb.toString();
    }

    /***
     * Get 'Common MVPD ID' string based on the MVPD ID supplied by Java SDK client and return it
     * in the format suitable for URL
     *
     * @param player_mvpd Java SDK client-supplied MVPD ID string
     * @return URL-friendly String value for the MVPD ID to be supplied to Freewheel
     */
    static private String getMvpdId(String player_mvpd) {

        String fw_mvpd = player_mvpd;

        if (player_mvpd != null && player_mvpd.length()>0 ) {

            if (player_mvpd.equalsIgnoreCase("ATT")) {
                fw_mvpd = "65db43f237832cbf0f299bd8f2bcf2ac";
            } else if (player_mvpd.equalsIgnoreCase("Cableone")) {
                fw_mvpd = "5db43f237832cbf0f299bd8f2bcf2ac";
            } else if (player_mvpd.equalsIgnoreCase("Charter")) {
                fw_mvpd = "4776c3504c43638698130796a1fce1cc";
            } else if (player_mvpd.equalsIgnoreCase("Comcast_SSO")) {
                fw_mvpd = "d8b58f7bfce28eefcc1cdd5b95c3b663";
            } else if (player_mvpd.equalsIgnoreCase("Dish")) {
                fw_mvpd = "d51f95cd19fecba66558f490554838ee";
            } else if (player_mvpd.equalsIgnoreCase("Cox")) {
                fw_mvpd = "45641e46f614125065559617b3efc5a2";
            } else if (player_mvpd.equalsIgnoreCase("Mediacom")) {
                fw_mvpd = "6815c25b7ee92e5e9ec107418df14eed";
            } else if (player_mvpd.equalsIgnoreCase("Cablevision")) {
                fw_mvpd = "725bd42fc9c9394e790b9a73610da431";
            } else if (player_mvpd.equalsIgnoreCase("RCN")) {
                fw_mvpd = "d449c38c8d558224de10ff15dc764568";
            } else if (player_mvpd.equalsIgnoreCase("Suddenlink")) {
                fw_mvpd = "7823d91ca9b240df4ef611416c32bd84";
            } else if (player_mvpd.equalsIgnoreCase("Verizon")) {
                fw_mvpd = "5525ff59adcaac313923ab89d0a618c5";
            } else if (player_mvpd.equalsIgnoreCase("WOW")) {
                fw_mvpd = "fe2066988e1f50e0bbe6ea672084d574";
            }  else if (player_mvpd.equalsIgnoreCase("Cablevision")) {
                fw_mvpd = "725bd42fc9c9394e790b9a73610da431";
            }
        }

        return fw_mvpd;
    }


    /***
     * Construct a FreeWheel VAST URL from mcp response
     * @param isVOD true if video to be played is VOD, false if Live or Live DVR
     * @param MVPDId MVPD ID supplied from the calling Java SDK client, may be null.
     * @param videoID ID of the video to be played supplied by Java SDK client
     * @param fw_params Remaining Freewheel parameters from MCP response
     * @return Fully assembled VAST url to be supplied to Google IMA or null if caller
     *         failed to supply essential parameters
     */
    static public String constructVastURL(boolean isVOD, String MVPDId, String videoID, Map<String,String> fw_params) {

        if (videoID == null) {
            AnvtLog.e("util.constructVastURL", "Unable to construct VAST URL, videoID.");
            return null;
        }
        if (fw_params == null) {
            AnvtLog.e("util.constructVastURL", "Unable to construct VAST URL, no FW params.");
            return null;
        }

        String url;

        // for clients that supply mvpd Id, construct Freewheel url that has FW encoded MVPD Id string ("fw_ae" token")
        if (MVPDId != null  && MVPDId.length() > 0) {
            url = "[server_url]?nw=[network_id]&mode=[mode]&prof=[profile_id]&caid=[videoID]&csid=[site_section_id]&resp=vmap1&flag=+amcb+exvt+slcb+sltp&vdur=60000;_fw_ae=[fw_mvpd];ptgt=a&slid=pre&tpcl=PREROLL&cpsq=5&mind=120&maxd=120";
            url = url.replace("[fw_mvpd]", getMvpdId(MVPDId));
        } else {
            url = "[server_url]?nw=[network_id]&mode=[mode]&prof=[profile_id]&caid=[videoID]&csid=[site_section_id]&resp=vmap1&flag=+amcb+exvt+slcb+sltp&vdur=60000;ptgt=a&slid=pre&tpcl=PREROLL&cpsq=5&mind=120&maxd=120";
        }

        url = isVOD?url.replace("[mode]","vod"):url.replace("[mode]","live");
        url = url.replace("[videoID]", videoID);

        // Construct Freewheel url from MCP response values. Simple string subsitution
        // for tokens encoded in colly brackets [token_name] with their appropriate
        // values from MCP response
        for (String key: fw_params.keySet())
        {
            url = url.replace("[" + key + "]", fw_params.get(key));
        }
        return url;
    }

    /***
     * Check if given context is a tablet device
     * @param context context to use
     * @return true if it is a tablet, false otherwise
     */
    static
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /***
     * Get parent path from the supplied URL
     * @param url url to use
     * @return parent path or null if error occurred
     */
    public static String getURLParent(String url) {
        try {
            URI uri    = new URI(url);
            String path = uri.getPath();
            uri = path.endsWith("/") ? uri.resolve("..") : uri.resolve(".");
            return uri.toString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /***
     * Determine what type of network is being used at the moment
     * @param context android context to use for system call
     * @return network type constant, see TelephonyManager for constants and function
     */
    public static int getNetworkType(Context context) {
        TelephonyManager mTelephonyManager =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA) {
            AnvtLog.d("Util.GetNetworkType", "3g");
        } else if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP) {
            AnvtLog.d("Util.GetNetworkType","4g");
        } else if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) {
            AnvtLog.d("Util.GetNetworkType","GPRS");
        } else if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
            AnvtLog.d("Util.GetNetworkType","EDGE 2g");
        }
        return mTelephonyManager.getNetworkType();
    }


    /***
     * Utility function that lets you check if device has network connection.
     * Method is asynchronous with respect to UI thread, can be called from
     * either UIthread or a non-UI thread
     *
     * @param context Android context reference
     * @return true if device has connected or connecting network, false if not
     */
    public static boolean checkNetworkStatus(Context context) {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return result;

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            result = true;
        }
        return result;
    }


    /***
     *  Determine and return an appropriate initial bitrate based on the detected
     *  bandwidth
     * @param context context reference
     * @return recommended initial bitrate to use
     */
    public static  int getInitialBitrate(Context context) {
        int    BITRATE_LEVEL_HIGH = 1253376;
        int    BITRATE_LEVEL_LOW  = 409600;
        int    result = BITRATE_LEVEL_HIGH;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return result;
        
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMob = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean isWifiConnected = false;
        boolean isMobileConnected = false;

        if (mWifi != null) {
            isWifiConnected = mWifi.isConnected();
        }

        if (mMob != null) {
            isMobileConnected = mMob.isConnected();
        }

        if (isWifiConnected) {

            if (isTV(context))
                result = 4 * BITRATE_LEVEL_HIGH;
            else
                result = BITRATE_LEVEL_HIGH;
        } else if (isMobileConnected) {

            result = BITRATE_LEVEL_LOW;

        } else {

            AnvtLog.e("setInitialBitrate", "Not on wifi and mobile network???");
        }

        return result;
    }

    /***
     *  Utility function to compare 3-digit jalvilix-style version strings like
     *  major.minor.build, for example 0.99.14
     *
     * @param v1 first version to check
     * @param v2 second version to check
     * @return  true if v1>=v2, false otherwise
     */
    public static boolean versionGreaterOrEqual(String v1, String v2) {

        if (v1.length()>5) {
            v1 = v1.replaceFirst("^(\\d+\\.\\d+\\.\\d+).*$", "$1");
        }

        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");

        try {
            if (Integer.valueOf(vals1[0]) > Integer.valueOf(vals2[0])) {
                return true;
            }
            if (Integer.valueOf(vals1[0]) < Integer.valueOf(vals2[0])) {
                return false;
            }
            if (Integer.valueOf(vals1[1]) > Integer.valueOf(vals2[1])) {
                return true;
            }
            if (Integer.valueOf(vals1[1]) < Integer.valueOf(vals2[1])) {
                return false;
            }
            if (Integer.valueOf(vals1[2]) >= Integer.valueOf(vals2[2])) {
                return true;
            }
        } catch (Exception e ) {
            e.printStackTrace();
            AnvtLog.e("versionGreaterOrEqual","Unable to comapare due to malformed version number: " + v1);
        }

        return false;
    }

    /***
     *  Get test description for TV rating value
     *
     * @param idx Numeric TV rating value
     * @return text representation of the rating of null if invalid idx is supplied
     */
	public static String getRatingString(int idx) {
		if (idx >= ratingMapping.length) {
			return null;
		}

		return ratingMapping[idx];
	}

    /***
     * Utility function to convert a byte[] to int[] removing sign bits
     * @param byteArray byte array to convert
     * @return integer equivalent array of the content of the passed in byte[]
     */
    public static int[] convertArray(byte[] byteArray){
        int[] newarray=new int[byteArray.length];

        for(int i=0,l=byteArray.length;i<l;++i){
            newarray[i]=(int)byteArray[i]&0xFF;
        }

        return newarray;
    }

    /***
     * Common Freewheel location targeting function don't need to worry about thread
     * placement as it will return null if location services are not enabled or unable
     * to determine location
     * @param context context used to reach the location service and geocoder
     * @return postal code of the last known location, or null if it can't be determined
     */

    static public String getGeoZip(Context context) {
        String TAG="getGeoZip";
        Location location = null;
        double currentLatitude, currentLongitude;
        String currentPostalCode = null;

        final String network_provider_str = LocationManager.NETWORK_PROVIDER;
        final String gps_provider_str = LocationManager.GPS_PROVIDER;

        LocationManager loc_mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (loc_mgr == null) {
            AnvtLog.e(TAG,"Unable to get location manager. Location service is turned off???");
            return currentPostalCode;
        }

        // try GPS first, fall back to network provider
        if ( context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            location = loc_mgr.getLastKnownLocation(gps_provider_str);

            if (location == null) {
                AnvtLog.e(TAG,"Unable to find location using GPS. Trying to use network provider!");
                location = loc_mgr.getLastKnownLocation(network_provider_str);
            }
        }

        if (location == null) {
            AnvtLog.e(TAG,"Unable to determine location. !");
            return currentPostalCode;
        }
        currentLongitude = location.getLongitude();
        currentLatitude = location.getLatitude();

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> list = geocoder.getFromLocation(currentLatitude, currentLongitude, 1);
            if (list.size() > 0) {
                Address address = list.get(0);
                currentPostalCode = address.getPostalCode();
                return currentPostalCode;
            }
            else {
                AnvtLog.e(TAG,"Unable to set geo zip no addresses!");
            }

        } catch (IOException e) {
            AnvtLog.e(TAG,"Unable to set geo zip! " + e.getMessage());
            return null;
        }
        return currentPostalCode;
    }


    static public Map<String,String> getURLParams(String url_str) {
        Map<String,String> params = new HashMap<String, String>();

        if (url_str == null)
            return params;

        String[] str_params=url_str.split("\\?");

        if (str_params == null)
            return params;

        // params look like so: '...?param1=value1&param2=value2'
        // splitting by '?' should result in array of just two elements
        // if it is anything else it's a malformed url
        // otherwise split by '&' amp character and each resulting string will contain param=value
        // do the same one more time to get a param-value separate strings
        if (str_params.length == 2) {
            String[] values_list = str_params[1].split("&");
            if (values_list != null) {
                for (String param_val : values_list) {
                    String[] pair = param_val.split("=");
                    // if any one of the params doesn't have equals char in it, it's malformed
                    // anyway so skip it
                    if (pair.length != 2) {
                        continue;
                    }
                    params.put(pair[0], pair[1]);
                }
            }
        }
        return params;
    }

	public static String synchronizeSystem(String keyEncrypted, String playbackEntityEncrypted) {
        String s = "";
        try {
            // Parse key
            byte[] keyBytes = Base64.decode(keyEncrypted.getBytes(), 0);
            // Parse encrypted playback entity
            byte[] playbackEntityEncryptedBytes = Base64.decode(playbackEntityEncrypted.getBytes(), 0);
            // Initialize the SecretKeySpec
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            // Get cipher instance
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Set cipher mode
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Decrypt data
            byte[] decoded = cipher.doFinal(playbackEntityEncryptedBytes);
            // Decode from base64 (real value)
            decoded = Base64.decode(decoded, 0);
            // Add to the result
            s += new String(decoded);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return s;
    }

    public static byte[] encryptData(byte[] data, String key, String transformation) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            result = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            AnvtLog.e("UF::sychronizeSystem", "Illegal argument exception: " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * The result is the cipher's random IV followed by the ciphertext, as decrypt(data, key, iv)
     * needs both.
     */
    public static byte[] encryptData(byte[] data, String key) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(aesTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), aesAlgorithm));
            byte[] encrypted = cipher.doFinal(data);
            byte[] iv = cipher.getIV();
            result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            AnvtLog.e("UF::sychronizeSystem", "Illegal argument exception: " + e.getLocalizedMessage());
        }
        return result;
    }

    public static byte[] encryptData(byte[] data, byte[] key, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, aesAlgorithm));
        data = cipher.doFinal(data);
        return data;
    }

    public static byte[] encryptData(byte[] data, byte[] key, byte[] iv) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(aesTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, aesAlgorithm), new IvParameterSpec(iv));
            result = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static UUID getUUID(Context context) {
        if (deviceUuid == null) {
            synchronized (UtilityFunctions.class) {
                if (deviceUuid == null) {
                    SharedPreferences sp = context.getSharedPreferences(deviceIdFileName, Context.MODE_PRIVATE);
                    String id = sp.getString(deviceIdKey, null);

                    if (id != null) {
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            if (androidId == null) {
                                deviceUuid = UUID.randomUUID();
                            } else if (!"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                final String deviceId =
                                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                deviceUuid = deviceId != null ?
                                    UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) :
                                    UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        sp.edit().putString(deviceIdKey, deviceUuid.toString()).commit();
                    }
                }
            }
        }
        return deviceUuid;
    }

    public static byte[] readFile(File file) {
        byte[] result = new byte[(int) file.length()];
        DataInputStream dis = null;
        boolean success = false;

        try {
            dis = new DataInputStream(new FileInputStream(file));
            if (dis.read(result) == file.length()) {
                success = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return (success) ? result : null;
    }

    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { } // ignore exceptions
        return "";
    }

    public static boolean isTV(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		}
		else {
			return false;
		}
	}

    public final static class InternalEventRunnable implements Runnable {
        private final PlayerEvent event;
        private final Bundle extra;
        public InternalEventRunnable(PlayerEvent event, Bundle extra) {
            this.event = event;
            this.extra = extra;
        }
        @Override
        public void run() {
            JalvilixSDK.publishInternalEvent(event,extra);
        }
    }


	static public String md5hash(String message) {
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());

			digest = toHex(md.digest());
		}
		catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			digest = message;
		}

		return digest;
	}

	static public String toHex(byte[] digest) {
		BigInteger bigInt = new BigInteger(1,digest);
		String hexText = String.format("%0" + (digest.length << 1) + "X", bigInt);
		return hexText;
	}
}
