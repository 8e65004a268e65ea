/*
 * Turns the custom tag values found in an M3U8 playlist into a compact JSON result, and decodes
 * the ad cue payloads those tags carry. parseANVMetadata is the entry point. It checks each known
 * tag key in the input JSON and sends the value either to parseANVStreamCue, which unpacks a
 * Base64 VAST payload from a comma separated attribute line, or straight to parseAttributes and
 * Base64 decoding. parseANVStreamCueSec handles the encrypted variant: it fetches a key by
 * reference through JalvilixApiV2 and passes it, with the data, to decryptAes. All methods are
 * static and share no state, and failures are logged and yield null or a missing entry rather than
 * an exception.
 */
package com.jalvilix.androidsdk.util;

import android.util.Base64;

import com.jalvilix.androidsdk.apiv2.JalvilixApiV2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jalvilix Utility Functions to help with common tasks
 */
public class ANVUtilityFunctions {

    /** Debug Logger Tag **/
    private static final String TAG = ANVUtilityFunctions.class.getSimpleName();

    /** Jalvilix M3U8 tags to search for as we parse the content **/
    private static final String MS1_URN = "urn:jalvilix:ms1:20160719";
    private static final String MS2_URN = "urn:jalvilix:ms2:20160719";
    /**
     * STREAM_CUE_KEY, STREAM_INFO_KEY and TIMED_METADATA_KEY are also the keys of the output
     * object, so MS1 and MS2 results land under the same names as their plain counterparts.
     */
    private static final String STREAM_CUE_KEY = "jalvilixStreamCue";
    private static final String STREAM_CUE_SEC_KEY = "jalvilixStreamCueSec";
    private static final String STREAM_INFO_KEY = "jalvilixStreamInfo";
    private static final String STREAM_ID_KEY = "jalvilixStreamId";
    private static final String TIMED_METADATA_KEY = "jalvilixTimedMetadata";

    /**
     * Parses the Jalvilix metadata entries of an M3U8 playlist
     * @param jalvilixJson - details of the M3U8 playlist
     * @return - details of the metadata as a JSONObject
     */
    public static JSONObject parseANVMetadata(JSONObject jalvilixJson) {
        // Built up in place and returned even when empty, so a caller can tell which tags were
        // found from which keys are present.
        JSONObject jsonObject = new JSONObject();
        if (jalvilixJson == null) {
            AnvtLog.e(TAG, "Parse parseANVMetadata failed due to broken line data.");
            return jsonObject;
        }

        // A cue whose ctx is not vast, or whose payload fails to decode, yields null from
        // parseANVStreamCue, and then no entry is written.
        if (jalvilixJson.has(STREAM_CUE_KEY)) {
            String vastData = parseANVStreamCue(jalvilixJson.optString(STREAM_CUE_KEY));
            if (vastData != null && !vastData.isEmpty()) {
                try {
                    jsonObject.put(STREAM_CUE_KEY, vastData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (jalvilixJson.has(STREAM_INFO_KEY)) {
            try {
                // Only the type attribute of the info line is kept; for an info line
                // "type=live,x=1" the stored value is "live".
                String type = parseAttributes(jalvilixJson.getString(STREAM_INFO_KEY)).get("type");
                jsonObject.put(STREAM_INFO_KEY, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jalvilixJson.has(STREAM_ID_KEY)) {
            try {
                jsonObject.put(STREAM_ID_KEY, jalvilixJson.getString(STREAM_ID_KEY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // MS1 stream cue data is Base64 encoded twice
        if (jalvilixJson.has(MS1_URN)) {
            try {
                // The inner decode turns the tag text into Base64 bytes and the outer decode turns
                // those into the payload; invalid Base64 at either stage throws
                // IllegalArgumentException, which is caught below. Because this block runs after
                // the plain cue check, an MS1 value replaces any cue stored above.
                byte[] encryptedData = Base64.decode(Base64.decode(jalvilixJson.getString(MS1_URN).getBytes(), Base64.DEFAULT), Base64.DEFAULT);
                String encStr = new String(encryptedData);
                jsonObject.put(STREAM_CUE_KEY, encStr);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // MS2 stream info is a Base64 encoded attribute line
        if (jalvilixJson.has(MS2_URN)) {
            try {
                // Runs after the plain info check, so a type taken from MS2 overrides one taken
                // from STREAM_INFO_KEY.
                byte[] decryptedData = Base64.decode(jalvilixJson.getString(MS2_URN).getBytes(), Base64.DEFAULT);
                String decryptedString = new String(decryptedData);
                String type = parseAttributes(decryptedString).get("type");
                jsonObject.put(STREAM_INFO_KEY, type);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (jalvilixJson.has(TIMED_METADATA_KEY)) {
            try {
                // Timed metadata is decoded once and stored as text with no further parsing.
                byte[] timedMetadata = Base64.decode(jalvilixJson.getString(TIMED_METADATA_KEY).getBytes(), Base64.DEFAULT);
                String timedMetadataStr =  new String(timedMetadata);
                jsonObject.put(TIMED_METADATA_KEY, timedMetadataStr);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Parse the Jalvilix StreamCue data and return the decoded Vast data
     * @param anvStreamCueLine - the stream cue data details of the metadata
     * @return - the decoded Vast data, or null on failure
     */
    public static String parseANVStreamCue(String anvStreamCueLine) {
        if (anvStreamCueLine == null) {
            AnvtLog.e(TAG, "Parse ANVStreamCue failed due to broken line data.");
            return null;
        }
        // A valid line has the form ctx=vast,json=<Base64 payload>, and ctx is compared
        // case-insensitively, so ctx=VAST is also accepted.
        HashMap<String, String> keysValueMap = parseAttributes(anvStreamCueLine);
        if (!keysValueMap.containsKey("ctx") || !keysValueMap.get("ctx").equalsIgnoreCase("vast")) {
            AnvtLog.e(TAG, "Parse ANVStreamCue failed due to missing ctx information.");
            return null;
        }

        if (!keysValueMap.containsKey("json")) {
            AnvtLog.e(TAG, "Parse ANVStreamCue failed due to missing vast data.");
            return null;
        }
        String json = keysValueMap.get("json");
        if (json == null || json.isEmpty()) {
            AnvtLog.e(TAG, "Parse ANVStreamCue failed due to empty vast data.");
            return null;
        }

        byte[] decodeJsonData;
        try {
            // Base64.decode signals malformed input with IllegalArgumentException; the catch folds
            // that into the same null path as any other decode failure.
            decodeJsonData = Base64.decode(json.getBytes(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            decodeJsonData = null;
        }
        if (decodeJsonData == null) {
            AnvtLog.e(TAG, "Parse ANVStreamCue failed due to failed decoding.");
            return null;
        }
        // Bytes become text with the platform default charset, which is UTF-8 on Android.
        String decodedJsonStr = new String(decodeJsonData);
        return decodedJsonStr;
    }

    /**
     * Parse the Jalvilix Stream cue sec data returns the decrypted Vast metadata
     * @param anvStreamCueSecLine - the raw Stream Cue sec data details of the metadata
     * @return - the decrypted Vast metadata, or null on failure
     */
    public static String parseANVStreamCueSec(String anvStreamCueSecLine) {
        // A valid line carries ctx=vast, a keyref naming the key, and the Base64 ciphertext in
        // data; all three are checked before any key lookup happens.
        HashMap<String, String> keysValueMap = parseAttributes(anvStreamCueSecLine);
        if (!keysValueMap.containsKey("ctx") || !keysValueMap.get("ctx").equalsIgnoreCase("vast")) {
            AnvtLog.e(TAG, "Parse ANVStreamCueSec failed due to missing ctx information.");
            return null;
        }

        if (!keysValueMap.containsKey("keyref")) {
            AnvtLog.e(TAG, "Parse ANVStreamCueSec failed due to missing key reference information.");
            return null;
        }

        if (!keysValueMap.containsKey("data")) {
            AnvtLog.e(TAG, "Parse ANVStreamCueSec failed due to missing data information.");
            return null;
        }

        String keyRef = keysValueMap.get("keyref");
        String data = keysValueMap.get("data");
        // The key reference is resolved through JalvilixApiV2.getSecKey, and its result is treated
        // as a JSON object whose key field holds the Base64 AES key.
        String keyData = JalvilixApiV2.getSecKey(keyRef);

        if (keyData == null || keyData.isEmpty()) {
            AnvtLog.e(TAG, "Parse ANVStreamCueSec failed due to empty key data.");
            return null;
        }

        try {
            JSONObject keyDataJsonObj = new JSONObject(keyData);
            // optString returns an empty string when key is absent, so the emptiness check below
            // covers that case as well.
            String key = keyDataJsonObj.optString("key");
            if (key == null || key.isEmpty()) {
                AnvtLog.e(TAG, "Parse ANVStreamCueSec failed due to missing key information.");
                return null;
            }
            return decryptAes(key, data);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Parse ANVStreamCueSec failed due to invalid key data.");
            return null;
        }
    }

    /**
     * Helper function to grab details of the Vast metadata JSON.
     * @param anvStreamCueData - Vast metadata as a JSON string
     */
    public static void parseVastMetadata(String anvStreamCueData) {
        if (anvStreamCueData == null) {
            AnvtLog.e(TAG, "Parse VastMetadata failed due to broken line data.");
            return;
        }
        try {
            JSONObject vastJsonObj = new JSONObject(anvStreamCueData);
            vastJsonObj.getString("vast_meta_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes key and data from Base64, decrypts the data with AES in ECB mode without padding,
     * then Base64-decodes the plaintext once more to get the result text. The decoded key must be
     * 16, 24 or 32 bytes and the ciphertext a whole number of 16-byte blocks; otherwise the cipher
     * throws and null is returned.
     */
    private static String decryptAes(String key, String data) {
        try {
            byte[] keyData = Base64.decode(key.getBytes(), Base64.DEFAULT);
            byte[] encData = Base64.decode(data.getBytes(), Base64.DEFAULT);

            //Decrypting process
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "AES"));
            encData = cipher.doFinal(encData);
            // The decrypted bytes are themselves Base64 text, so this second decode yields the
            // final payload, and a malformed result ends in the IllegalArgumentException catch.
            encData = Base64.decode(encData, Base64.DEFAULT);
            return new String(encData);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
            e.printStackTrace();
            return  null;
        }

    }

    /**
     * Parse a comma separated line of key=value attributes into a map
     * @param rawData - the raw attributes line
     * @return - A map of the attribute keys and values
     */
    private static HashMap<java.lang.String, java.lang.String> parseAttributes(String rawData){
        HashMap<java.lang.String, java.lang.String> map = new HashMap<>();
        // Pairs are split on commas and each pair on equals signs. String.split drops trailing
        // empty pieces, so "a=" gives one piece and, like "a=b=c" with three, is logged and
        // skipped. A repeated key keeps its last value.
        String[] str = rawData.split(",");
        for (String string : str) {
            String[] strs1 = string.split("=");
            if (strs1.length != 2) {
                AnvtLog.e(TAG, "Unable to extract data from m3u8 line: " + rawData);
            } else {
                map.put(strs1[0], strs1[1]);
            }
        }
        return map;
    }


}
