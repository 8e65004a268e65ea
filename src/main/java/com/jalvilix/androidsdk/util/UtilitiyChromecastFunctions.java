/*
 * Builds JSON for the Cast receiver with org.json: a load request's custom data, and a
 * verification message returned as text. If a JSONException occurs while building, it is caught
 * and the fields put so far are returned.
 */
package com.jalvilix.androidsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages sent to the Cast receiver.
 */
public class UtilitiyChromecastFunctions {

    private static final String TAG = UtilitiyChromecastFunctions.class.getSimpleName();

    /**
     * The custom data of a Cast load request: which video to play, from where, and the caller's
     * extra data.
     *
     * @param tag optional payload tag; left out when null
     */
    public static JSONObject getChromecastCustomPayload(String anvack, String uploadId, int seekTo, JSONObject extra, String tag) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("anvack", anvack);
            payload.put("video", uploadId);
            payload.put("seekTo", seekTo);
            // Optional fields are left out rather than sent as null.
            if (extra != null) {
                payload.put("extra", extra);
            }
            if (tag != null) {
                payload.put("tag", tag);
            }
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Unable to build the Cast payload: " + e.getMessage());
        }
        return payload;
    }

    /**
     * The verification message that lets the receiver make its own API requests, with either a
     * video token (isToken) or the secret key.
     */
    public static String getChromecastVerificationPayload(String anvack, String value, boolean isToken) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "verification");
            payload.put("anvack", anvack);
            // isToken picks the key for value: true gives "token", false gives "secKey".
            payload.put(isToken ? "token" : "secKey", value);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Unable to build the Cast verification: " + e.getMessage());
        }
        // Unlike the load payload, this one is returned already serialized.
        return payload.toString();
    }

    /**
     * Shorthand for the key form; the second argument goes out under "secKey".
     */
    public static String getChromecastVerificationPayload(String anvack, String secKey) {
        return getChromecastVerificationPayload(anvack, secKey, false);
    }
}
