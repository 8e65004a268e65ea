/*
 * Builds the JSON body of a request: the object is itself a JSONObject whose "api", "user" and
 * "content" entries are live token, user and content sub-objects, plus SDK and protocol version
 * strings. Callers fill these through the set methods, and toString does the real assembly. It
 * copies plugin parameters from the shared JalvilixConfig singleton into the user object, builds a
 * fresh ad object, regenerates the token, fills user fields and flushes content keys, then
 * serializes. Every serialization therefore reads the current global config and draws a new nonce
 * and timestamp. copy and clone produce a separate instance from a serialized snapshot.
 */
package com.jalvilix.androidsdk.apiv2;

import android.content.Context;
import android.util.SparseArray;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSdkImpl;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.DFPParams;
import com.jalvilix.androidsdk.util.RandomString;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPayload extends JSONObject {
    private static String LOG_TAG = "JalvilixJSON";
    private UserPayload userPayload;
    private TokenPayload token;
    private RandomString randomString;
    private String palNonce;
    /**
     * Seconds added to the token timestamp; the constructor sets Integer.MIN_VALUE to mean no
     * offset, which is what hasTimeOffset tests for.
     */
    private int timeOffset;
    /**
     * Sent as the user "device"; the constructor narrows it to "androidtv" or "androidtab",
     * testing TV before tablet.
     */
    private String deviceType = "android";
    private ContentPayload contentPayload;

    public boolean hasTimeOffset() {
        return timeOffset == Integer.MIN_VALUE ? false : true;
    }

    public void setTimeOffset(int offset) {
        this.timeOffset = offset;
    }

    /**
     * Only stored here; it reaches the request in toString, and only while the PAL plugin is
     * active.
     */
    public void setPalNonce(String palNonce) {
        this.palNonce = palNonce;
    }

    /**
     * Builds a standalone ad object from the current config, without any PAL nonce.
     */
    public static JSONObject createAdPayload() {
        AdPayload adPayload = new AdPayload();
        adPayload.populate();
        return adPayload;
    }

    /**
     * Serializing has side effects and must follow all setters: each call overwrites plugin
     * parameters in the user object from config, replaces the "ads" entry and regenerates the
     * token with a new nonce.
     */
    @Override
    public String toString() {

        // Plugin values pass through the user object's setters, which URL-encode them.
        if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.openpixel)) {
            for (JalvilixConfig.OpenPixelParam param : JalvilixConfig.OpenPixelParam.values()) {
                userPayload.setOpenPixelParam(param, JalvilixConfig.getInstance().openPixel.getParam(param.toString()));
            }
        }

        if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.nielsenocr)) {
            for (JalvilixConfig.NielsenOCRParam param : JalvilixConfig.NielsenOCRParam.values()) {
                userPayload.setNielsenParam(param, JalvilixConfig.getInstance().nielsenOCR.getParam(param.toString()));
            }
        }

        if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.comscorevce)) {
            for (JalvilixConfig.ComscoreVCEParam param : JalvilixConfig.ComscoreVCEParam.values()) {
                userPayload.setComscoreParam(param, JalvilixConfig.getInstance().comscoreVCE.getParam(param.toString()));
            }
        }

        AdPayload adPayload = new AdPayload();
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.pal)) {
            if(palNonce != null) {
                // The nonce also goes into the config because AdPayload.populate rewrites every
                // DFP enum slot from the config when DFP is active with a server URL; the config
                // then holds the same nonce and the slot keeps it.
                JalvilixConfig.getInstance().dfp.setParam(JalvilixConfig.DFPParam.pal_nonce.toString(), palNonce);
                adPayload.putDfpParam(JalvilixConfig.DFPParam.pal_nonce, palNonce);
            }
        }

        adPayload.populate();
        try {
            // Replaces any "ads" object left by an earlier call.
            this.put("ads", adPayload);
        } catch (JSONException e) {
            AnvtLog.e(LOG_TAG, "Error putting adJSON into JalvilixPost");
            e.printStackTrace();
        }
        // Token, user and content are already in this map by reference from the constructor, so
        // updating them in place is enough for super.toString to include them.
        token.generateToken();
        userPayload.populate();
        contentPayload.flush();
        return super.toString();
    }

    public PostPayload(Context context) {

        token = new TokenPayload();
        userPayload = new UserPayload();
        contentPayload = new ContentPayload();
        // Integer.MIN_VALUE marks the offset as unset until setTimeOffset is called.
        timeOffset = Integer.MIN_VALUE;

        if (UtilityFunctions.isTV(context)) {
            deviceType = "androidtv";
        } else if (UtilityFunctions.isTablet(context)) {
            deviceType = "androidtab";
        }

        // Source of each token nonce; copies share this same instance.
        randomString = new RandomString(30);
        palNonce = null;

        try {

            // The sub-objects are stored by reference, so later in-place changes to them show up
            // in the serialized output.
            this.put("api", token);
            this.put("user", userPayload);
            this.put("content", contentPayload);
            this.put("sdkver", JalvilixSdkImpl.getSDKVersion());
            this.put("version", "3.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clones by reparsing the serialized form, so the copy shares no JSON nodes with the source.
     * Calling toString on the source here also regenerates its token a second time. The fresh
     * token, user and content objects are not put into the parsed map.
     */
    private PostPayload(PostPayload copy) throws JSONException {
        super(copy.toString());
        this.timeOffset = copy.timeOffset;
        // The random source is shared, not duplicated, between original and copy.
        this.randomString = copy.randomString;
        this.palNonce = copy.palNonce;
        this.token = new TokenPayload();
        this.userPayload = new UserPayload();
        this.contentPayload = new ContentPayload();
    }

    public PostPayload copy() {
        // Brings this object up to date before the snapshot is taken; if reparsing fails the stack
        // trace is printed and null is returned.
        this.toString();
        try {
            return new PostPayload(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Can return null, as copy does when reparsing fails.
        return copy();
    }

    /**
     * Returns the raw value given to setUserParam, not URL-encoded; unset params give the empty
     * string seeded by UserPayload.
     */
    protected String getUserParam(AuthParam param) {
        return userPayload.getUserParam(param);
    }

    protected void setUserParam(AuthParam param, String val) {
        userPayload.setUserParam(param, val);
    }

    protected void setContentParam(ContentKey key, String val) {
        contentPayload.setValue(key, val);
    }

    /**
     * Arbitrary keys go straight into the "api" object; setting "anvstk2" here makes generateToken
     * stop writing anvrid, anvstk and anvts.
     */
    protected void setTokenParam(String key, String val) {
        token.putParam(key, val);
    }

    /**
     * The "rstv" entry sits directly on the user object and persists across serializations because
     * populate never removes it; a new call replaces the previous event.
     */
    public void setEvent(String event) {
        try {
            JSONObject val = new JSONObject();
            val.put("event", event);
            this.userPayload.put("rstv", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: ContentPayload indexes an array by ordinal, and BOUNDARY splits the keys into
     * two groups, mcp_video_id to mcp_channel_id and mcp_event_id to mcp_upid, each holding at
     * most one non-empty value after setValue. A new key must be placed on the correct side.
     */
    protected enum ContentKey {
        mcp_video_id,
        mpx_guid,
        mcp_channel_id,
        BOUNDARY,
        mcp_event_id,
        mcp_upid
    }

    /**
     * Values live in an array indexed by ContentKey ordinal and reach the JSON map only when flush
     * runs from PostPayload.toString.
     */
    private class ContentPayload extends JSONObject {
        private String[] values = new String[ContentKey.values().length];

        public ContentPayload() {
            for (int i = 0; i < values.length; ++i) {
                values[i] = "";
            }
        }

        // Setting a key clears every value on the same side of BOUNDARY before storing it
        public void setValue(ContentKey key, String val) {
            // Example: BOUNDARY has ordinal 3, so setting mpx_guid (1) clears slots 0 to 2 and
            // writes slot 1, while setting mcp_upid (5) clears slots 3 to 5 and writes slot 5; the
            // other side's value survives.
            int boundaryIndex = ContentKey.BOUNDARY.ordinal();
            if (key.ordinal() < boundaryIndex) {
                for (int i = 0; i < boundaryIndex; ++i) {
                    values[i] = "";
                }
            } else {
                for (int i = boundaryIndex; i < ContentKey.values().length; ++i) {
                    values[i] = "";
                }
            }
            // A null val is stored as given, and flush treats it like an empty one.
            values[key.ordinal()] = val;
        }

        /**
         * Keys whose value was cleared since an earlier flush are removed from this map.
         */
        private boolean flush() {
            try {
                // BOUNDARY is only a separator and is never emitted; empty or null values are
                // removed, so only the keys that are set appear.
                for (int i = 0; i < ContentKey.values().length; i++) {
                    if (i == ContentKey.BOUNDARY.ordinal()) {
                        continue;
                    }
                    String key = ContentKey.values()[i].toString();
                    if (values[i] == null || values[i].isEmpty()) {
                        this.remove(key);
                        continue;
                    }
                    this.put(key, values[i]);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public enum AuthParam {
        MVPD,
        SHORT_TOKEN,
        RESOURCE,
        MAXRATING,
        ERR_MSG,
    }

    /**
     * Keeps four parameter groups in separate SparseArrays keyed by enum ordinal, so ordinals
     * cannot collide between groups; JSON entries are written only by populate.
     */
    private class UserPayload extends JSONObject {
        private SparseArray<String> userParams = new SparseArray<String>();
        private SparseArray<String> nielsenParams;
        private SparseArray<String> comscoreParams;
        private SparseArray<String> openPixelParams = new SparseArray<String>();

        public UserPayload() {
            nielsenParams = new SparseArray<String>();
            comscoreParams = new SparseArray<String>();
            openPixelParams = new SparseArray<String>();

            // Seeding every slot with the empty string lets the getters return "" rather than null
            // before any value is set.
            for (AuthParam param : AuthParam.values()) {
                setUserParam(param, "");
            }

            for (JalvilixConfig.OpenPixelParam param : JalvilixConfig.OpenPixelParam.values()) {
                setOpenPixelParam(param, "");
            }

            for (JalvilixConfig.NielsenOCRParam param : JalvilixConfig.NielsenOCRParam.values()) {
                setNielsenParam(param, "");
            }

            for (JalvilixConfig.ComscoreVCEParam param : JalvilixConfig.ComscoreVCEParam.values()) {
                setComscoreParam(param, "");
            }
        }

        private String getUserParam(AuthParam param) {
            return userParams.get(param.ordinal());
        }

        private String getOpenPixelParam(JalvilixConfig.OpenPixelParam param) {
            return openPixelParams.get(param.ordinal());
        }

        private String getNielsenParam(JalvilixConfig.NielsenOCRParam param) {
            return nielsenParams.get(param.ordinal());
        }

        private String getComscoreParam(JalvilixConfig.ComscoreVCEParam param) {
            return comscoreParams.get(param.ordinal());
        }

        protected void setUserParam(AuthParam param, String val) {
            this.userParams.put(param.ordinal(), val);
        }

        /**
         * Values are URL-encoded as UTF-8 before storage, so the JSON carries the encoded form;
         * for example a space becomes "+" and "&" becomes "%26".
         */
        protected void setOpenPixelParam(JalvilixConfig.OpenPixelParam param, String val) {
            try {
                val = URLEncoder.encode(val,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.openPixelParams.put(param.ordinal(), val);
        }

        /**
         * Uses the same UTF-8 URL encoding as the open pixel setter.
         */
        protected void setNielsenParam(JalvilixConfig.NielsenOCRParam param, String val) {
            try {
                val = URLEncoder.encode(val,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.nielsenParams.put(param.ordinal(), val);
        }

        protected void setComscoreParam(JalvilixConfig.ComscoreVCEParam param, String val) {
            try {
                val = URLEncoder.encode(val,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.comscoreParams.put(param.ordinal(), val);
        }

        /**
         * Writes every user info field from config under its post-object key, then device data,
         * then one nested object per active plugin; nested objects are rebuilt from the stored
         * values each time, so the latest setter calls win.
         */
        private boolean populate() {
            try {
                for (JalvilixConfig.UserInfo userInfo: JalvilixConfig.UserInfo.values()) {
                    String userinfoStr = JalvilixConfig.getInstance().userInfo.getUserInfo(userInfo);
                    this.put(userInfo.getPostObjectKey(),userinfoStr);
                }
                this.put("device", deviceType);
                // device_id is written in addition to whatever key the deviceId user info uses in
                // the loop above.
                this.put("device_id", JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.deviceId));

                JSONObject userParams = new JSONObject();
                for (AuthParam param : AuthParam.values()) {
                    userParams.put(param.toString().toLowerCase(Locale.US), this.getUserParam(param));
                }
                JSONObject openPixelParams = new JSONObject();
                for (JalvilixConfig.OpenPixelParam param : JalvilixConfig.OpenPixelParam.values()) {
                    openPixelParams.put(param.toString().toLowerCase(Locale.US), this.getOpenPixelParam(param));
                }
                JSONObject nielsenParams = new JSONObject();
                for (JalvilixConfig.NielsenOCRParam param : JalvilixConfig.NielsenOCRParam.values()) {
                    nielsenParams.put(param.toString().toLowerCase(Locale.US), this.getNielsenParam(param));
                }
                JSONObject comscoreParams = new JSONObject();
                for (JalvilixConfig.ComscoreVCEParam param : JalvilixConfig.ComscoreVCEParam.values()) {
                    comscoreParams.put(param.toString().toLowerCase(Locale.US), this.getComscoreParam(param));
                    
                }
                // Only active plugins get a nested object, although the encoded values are built
                // for all of them.
                if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.openpixel)) {
                    this.put("openpixel", openPixelParams);
                }
                if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.nielsenocr)) {
                    this.put("nielsen", nielsenParams);
                }
                if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.comscorevce)) {
                    this.put("comscore", comscoreParams);
                }

                // Google DCM values come straight from config and are not URL-encoded, unlike the
                // other plugin groups.
                if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.googledcm)) {
                    JSONObject googleParams = new JSONObject();
                    for(JalvilixConfig.GoogleDCMParam param : JalvilixConfig.GoogleDCMParam.values()) {

                        googleParams.put(param.toString().toLowerCase(Locale.US), JalvilixConfig.getInstance().googleDCM.getParam(param.toString()));

                    }
                    this.put("googleDCM", googleParams);
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                // A failure skips the remaining keys and returns false; toString ignores the
                // result.
                return false;
            }
        }
    }

    /**
     * Holds FreeWheel and DFP values in SparseArrays: enum parameters by ordinal, and the DFP
     * parameters named in DFPParams under hashKey.
     */
    private static class AdPayload extends JSONObject {
        SparseArray<String> freewheelParams = new SparseArray<String>();
        SparseArray<String> dfpParams = new SparseArray<String>();
        JSONObject customData;

        private AdPayload() {
            // Populate defaults first
            if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.freewheel)) {
                // Seeding one slot per enum makes the array non-empty, which is what later makes
                // populate emit the "freewheel" or "dfp" object.
                for (JalvilixConfig.FWParam param : JalvilixConfig.FWParam.values()) {
                    this.putFwParam(param, "");
                }
            }

            if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp)) {
                for (JalvilixConfig.DFPParam param : JalvilixConfig.DFPParam.values()) {
                    this.putDfpParam(param, "");
                }
            }
        }

        private String getDfpParam(JalvilixConfig.DFPParam param) {
            return dfpParams.get(param.ordinal());
        }

        private String getDfpParamByName(String paramName) {
            return dfpParams.get(hashKey(paramName));
        }

        private String getFwParam(JalvilixConfig.FWParam param) {
            return freewheelParams.get(param.ordinal());
        }

        private void putFwParam(JalvilixConfig.FWParam param, String val) {
            freewheelParams.put(param.ordinal(), val);
        }

        private void putDfpParamByName(String paramName, String val) {
            dfpParams.put(hashKey(paramName), val);
        }

        private void putDfpParam(JalvilixConfig.DFPParam param, String val) {
            dfpParams.put(param.ordinal(), val);
        }

        // Sparse-array key for a named parameter: its hash code plus the digit sum of its MD5 value
        public int hashKey(String key) {
            // The decimal string of the digest has at most 39 digits and is padded to at least 32,
            // so the character-code sum lies between 1536 (32 times '0') and 2223 (39 times '9');
            // adding it to hashCode wraps on int overflow.
            int result = key.hashCode();

            try {
                // If MD5 is unavailable, the key is just the string's hash code.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                // getBytes uses the platform default charset.
                md.update(key.getBytes());

                byte[] digest = md.digest();
                BigInteger bi = new BigInteger(1, digest);
                String hex = bi.toString(10);
                while (hex.length() < 32) {
                    hex = "0" + hex;
                }
                int sum = 0;
                for (int i = 0; i < hex.length(); ++i) {
                    sum += (int) hex.charAt(i);
                }
                result += sum;

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Overlays config values onto the seeded defaults, then emits nested objects. Overlays run
         * only while a plugin is active and its server_url is non-empty, but a section is still
         * emitted whenever its array holds seeded defaults, so it can appear with empty strings.
         */
        private void populate() {
            try {
                if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.freewheel) &&
                        !JalvilixConfig.getInstance().freewheel.getParam(JalvilixConfig.FWParam.server_url.toString()).isEmpty()) {

                    for (JalvilixConfig.FWParam param : JalvilixConfig.FWParam.values()) {
                        // A config value equal to the bracketed name, such as "[server_url]" for
                        // server_url, counts as unset and keeps the seeded default.
                        String formatVal = "[" + param.toString() + "]";
                        String fwVal = JalvilixConfig.getInstance().freewheel.getParam(param.toString());
                        if (!fwVal.equals(formatVal)) {
                            this.putFwParam(param, fwVal);
                        }
                    }

                    // customData starts null on each new AdPayload, so a null config value means
                    // no "custom" entry.
                    if (JalvilixConfig.getInstance().freewheel.getFWCustomData() != null) {
                        customData = JalvilixConfig.getInstance().freewheel.getFWCustomData();
                    }
                }

                // Both loops below iterate this snapshot, so they see the same names.
                ArrayList<String> dfpParamsCopy = new ArrayList<String>(DFPParams.dfpParams);

                if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) &&
                        !JalvilixConfig.getInstance().dfp.getParam(JalvilixConfig.DFPParam.server_url.toString()).isEmpty()) {

                    for (String name : dfpParamsCopy) {
                        this.putDfpParamByName(name, JalvilixConfig.getInstance().dfp.getParam(name));
                    }

                    // Enum slots are written after the named ones, which overwrites the PAL nonce
                    // slot with the config value that toString set to the same nonce.
                    for (JalvilixConfig.DFPParam param : JalvilixConfig.DFPParam.values()) {
                        this.putDfpParam(param, JalvilixConfig.getInstance().dfp.getParam(param.toString()));
                    }
                }

                if (freewheelParams.size() > 0) {
                    JSONObject freewheelJSON = new JSONObject();
                    for (JalvilixConfig.FWParam param : JalvilixConfig.FWParam.values()) {
                        freewheelJSON.put(param.toString().toLowerCase(Locale.US), this.getFwParam(param));
                    }

                    if (customData != null) {
                        freewheelJSON.put("custom", customData);
                    }
                    this.put("freewheel", freewheelJSON);
                }

                // The PAL nonce alone can make this array non-empty, so a "dfp" object may appear
                // even when the DFP plugin is inactive.
                if (dfpParams.size() > 0) {
                    JSONObject dfpJSON = new JSONObject();
                    for (String name : dfpParamsCopy) {
                        dfpJSON.put(name.toLowerCase(Locale.US), this.getDfpParamByName(name));
                    }
                    for (JalvilixConfig.DFPParam param : JalvilixConfig.DFPParam.values()) {
                        dfpJSON.put(param.toString().toLowerCase(Locale.US), this.getDfpParam(param));
                    }

                    // Custom key-value pairs are added last and overwrite any same-named parameter
                    // written above.
                    HashMap keyValues = JalvilixConfig.getInstance().dfp.getDFPKeyValues();
                    for(String key : (Set<String>) keyValues.keySet()) {
                        dfpJSON.put(key,keyValues.get(key));
                    }
                    this.put("dfp", dfpJSON);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signs the request: each generateToken hashes the anvack, a fresh nonce, a timestamp and the
     * secKey value, and writes the result into this "api" object.
     */
    private class TokenPayload extends JSONObject {
        private MessageDigest digest;

        private String nonce;
        private long timestamp;
        private String token;

        public TokenPayload() {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        public void putParam(String key, String val) {
            try {
                this.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Pads to two hex digits per byte, so a 16-byte MD5 digest becomes exactly 32 uppercase
         * characters, leading zeros included.
         */
        private String toHex(byte[] bytes) {
            BigInteger bi = new BigInteger(1, bytes);
            return String.format("%0" + (bytes.length << 1) + "X", bi);
        }

        public boolean generateToken() {
            nonce = randomString.nextString();
            // Example: 1,000,123 ms truncates to 1000 s, and a time offset of 5 gives a stamp of
            // 1005.
            timestamp = System.currentTimeMillis() / 1000;
            if (hasTimeOffset()) {
                timestamp += timeOffset;
            }
            final String ANVACK = JalvilixConfig.getInstance().anvack;
            String prestamp = ANVACK + "|" + nonce + "|" + timestamp + "|" + JalvilixConfig.getInstance().secKey;
            byte[] bytes = prestamp.getBytes();
            // digest() resets the MessageDigest, so the same instance serves the next token.
            digest.update(bytes);
            token = toHex(digest.digest());
            try {
                // With "anvstk2" present, the hash is still computed into the fields but none of
                // the three keys is written.
                if (this.has("anvstk2")) {
                    AnvtLog.d(LOG_TAG, "Token Present. Not filling anvstk.");
                    return true;
                }
                this.put("anvrid", nonce);
                // anvstk holds the lowercased hex digest, and anvts is written as a number of
                // seconds.
                this.put("anvstk", token.toLowerCase(Locale.US));
                this.put("anvts", timestamp);

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
