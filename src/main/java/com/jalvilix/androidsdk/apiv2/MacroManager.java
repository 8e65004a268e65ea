/*
 * Keeps a table that maps placeholder tokens such as {{TITLE}} or [[CATEGORIES]] to current
 * playback values, and substitutes those values into strings and config maps. The constructor
 * seeds default values and publishes the object as the static instance. The overridden event
 * callbacks then overwrite entries as videos load, program metadata arrives, VAST ads come in and
 * content, ads or slates start. replaceMacros refreshes the date and time entries and then
 * replaces each token in the table. resolveMacros and buildMacrosFromJson go through the static
 * instance, so after reset they leave values unchanged or return an empty map.
 */
package com.jalvilix.androidsdk.apiv2;

import android.os.Build;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MacroManager extends JalvilixEventListener {
    private static final String LOG_TAG = "MacroManager: ";
    /**
     * Token-to-value table used by replaceMacros. A token that has no entry yet, for example
     * [[CATEGORIES]] before any metadata names categories, stays in the output literally.
     */
    private HashMap<String, String> macros;
    /**
     * Set by the constructor and cleared by reset, so getInstance returns the most recently
     * constructed manager, or null after a reset.
     */
    private static MacroManager instance = null;
    private long lastUpdateTime = -1;

    /**
     * The derived_metadata object from the latest video or program metadata. buildMacrosFromJson
     * uses its keys to look up a JSON value before macro replacement.
     */
    private JSONObject derivedMetadata = new JSONObject();

    /**
     * Every token enumerated here is replaced by its text, braces or brackets included. The enum
     * constant name and the token text can differ, as with MVPD_ID and {{MVPD}}.
     */
    private enum MacroKey {
        PLAYER_NAME("{{PLAYER_NAME}}"),
        PLAYER_VERSION("{{PLAYER_VERSION}}"),
        CHAPTER_POSITION("{{CHAPTER_POSITION}}"),
        AD_POD_POSITION("{{AD_POD_POSITION}}"),
        AD_POD_TYPE("{{AD_POD_TYPE}}"),
        AD_LENGTH("{{AD_LENGTH}}"),
        AD_ID("{{AD_ID}}"),
        MVPD_ID("{{MVPD}}"),
        VIDEO_PLAY_TYPE("{{VIDEO_PLAY_TYPE}}"),
        DATE("{{DATE}}"),
        DATE_DAY("{{DATE_DAY}}"),
        TIME_HOUR("{{TIME_HOUR}}"),
        TIME_MIN("{{TIME_MINUTE}}"),
        VIDEO_LENGTH("{{VIDEO_LENGTH}}"),
        VIDEO_URL("{{VIDEO_URL}}"),
        TITLE("{{TITLE}}"),
        DEVICE("{{DEVICE}}"),
        OS("{{SYSTEM_NAME}}"),
        STREAMTYPE("{{STREAMTYPE}}"),
        COMSCORE_CLIP_LENGTH("{{COMSCORE_CLIP_LENGTH}}"),
        CHANNEL_ID("{{CHANNEL_ID}}"),
        CATEGORIES("[[CATEGORIES]]"),
        PROGRAM_NAME("[[PROGRAM_NAME]]"),
        NIELSEN_AD_LOAD_TYPE("{{NIELSEN_AD_LOAD_TYPE}}");

        private final String template;
        private MacroKey(String v) {template = v;}
        private String getValue() {return template;}
    }

    /**
     * Ad id tokens are filled by position from a semicolon-separated list, so the declaration
     * order of these constants defines which id goes where.
     */
    private enum AdIdMacro {
        NETWORK_ID("{{NETWORK_ID}}"),
        ADVERTISER_ID("{{ADVERTISER_ID}}"),
        CAMPAIGN_ID("{{CAMPAIGN_ID}}"),
        LINEITEM_ID("{{LINEITEM_ID}}"),
        CREATIVE_ID("{{CREATIVE_ID}}"),
        SERIES_ID("{{SERIES_ID}}"),
        ASSET_ID("{{ASSET_ID}}"),
        SITE_ID("{{SITE_ID}}"),
        SECTION_ID("{{SECTION_ID}}"),
        IO_ID("{{IO_ID}}"),
        ADUNIT_ID("{{ADUNIT_ID}}");
        private final String template;
        private AdIdMacro(String v) {template = v;}
        private String getValue() {return template;}
    }

    public MacroManager() {
        macros = new HashMap<>();
        //put all the keys and values.
        macros.put(MacroKey.PLAYER_NAME.getValue(), JalvilixSDK.getPlayerName());
        macros.put(MacroKey.PLAYER_VERSION.getValue(), JalvilixSDK.getSDKVersion());
        // "-1" marks a position, length or id that no event has reported yet. The AD_ID and
        // AD_POD_TYPE entries are later overwritten when ad or slate events arrive.
        macros.put(MacroKey.CHAPTER_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_POD_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_LENGTH.getValue(), "-1");
        macros.put(MacroKey.AD_ID.getValue(), "-1");
        macros.put(MacroKey.MVPD_ID.getValue(), "");
        macros.put(MacroKey.VIDEO_PLAY_TYPE.getValue(), "manual");

        //Build the device model in "manufacturer model"
        String model = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;
        // The device value is the manufacturer in upper case followed by the model, separated by
        // one space.
        macros.put(MacroKey.DEVICE.getValue(), model);
        //Build the OS version.
        String os = "Android " + Build.VERSION.RELEASE;
        macros.put(MacroKey.OS.getValue(), os);

        macros.put(MacroKey.STREAMTYPE.getValue(), "");
        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
        macros.put(MacroKey.CHANNEL_ID.getValue(), "");
        // "2" is the default Nielsen ad load type. Each NEW_PROGRAM_METADATA event first resets it
        // to "2" and can then change it to "1".
        macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "2");

        macros.put(MacroKey.VIDEO_LENGTH.getValue(), "0");

        // Seeds all the ad id tokens with empty strings, so they resolve to nothing rather than
        // staying in the output literally.
        clearAdIds();

        instance = this;
    }

    public static MacroManager getInstance() { return instance; }

    @Override
    public void reset()
    {
        // After the parent's reset, the static reference is dropped. Callers of getInstance then
        // see null until a new MacroManager is constructed.
        super.reset();

        instance = null;
    }

    private static String getDateString() {
        //Return date in MM/DD/YYYY format.
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTimeInMillis(now.getTime());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1; //Jan = 0.
        int year = calendar.get(Calendar.YEAR);
        String datePart = Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        // The branches add a leading zero to a month or day below 10. For example, month 3 and day
        // 5 give "03/05/" followed by the four-digit year, while month 11 and day 5 give "11/05/"
        // and the year.
        if( month < 10 && day < 10 ) {
            datePart = "0" + Integer.toString(month) + "/0" + Integer.toString(day) + "/" + Integer.toString(year);
        } else if( month < 10 ) {
            datePart = "0" + Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        } else if( day < 10 ) {
            datePart = Integer.toString(month) + "/0" + Integer.toString(day) + "/" + Integer.toString(year);
        }
        return datePart;
    }

    /**
     * Synchronized, so replacement does not interleave with the synchronized writes in the event
     * handlers. A null input is returned as null without touching the time macros.
     */
    public synchronized String replaceMacros(String string) {
        //Will only replace macros if the string is non-null.
        if( string != null ) {
            updateTimeMacros();
            try {
                for (String key : macros.keySet()) {
                    // Each key is replaced in a single pass, in the HashMap's iteration order,
                    // which has no defined sequence. If an exception is thrown, the string
                    // returned keeps the replacements made before it.
                    string = string.replace(key, macros.get(key));
                }
            } catch (Exception e) {
                AnvtLog.e(LOG_TAG, "Likely exception while accessing macro map concurrently. " + e);
            }
        }
        return string;
    }

    /**
     * Returns a new map holding the same keys with their values resolved. A null config throws
     * here, because the copy constructor is called before any null check.
     */
    public HashMap<String, String> resolveMacros (HashMap<String, String> config) {
        // The macros are replaced in a copy, so the given map (a config mapping) keeps them for
        // the next video.
        HashMap<String, String> resolved = new HashMap<>(config);
        replaceMacrosInPlace(resolved);
        return resolved;
    }

    /**
     * Only values are replaced, never keys, so the put calls inside the keySet loop do not change
     * the map's structure.
     */
    private void replaceMacrosInPlace(HashMap<String, String> config) {
        if (config != null) {
            for (String key : config.keySet()) {
                String value = config.get(key);
                // Replacement goes through the static instance, not this object. When reset has
                // cleared the instance, each value is written back unchanged.
                if (instance != null) {
                    config.put(key, instance.replaceMacros(value));
                } else {
                    config.put(key, value);
                }
            }
        }
    }

    /**
     * For each JSON key, the string value is first looked up as a key in derivedMetadata. If
     * found, the derived value replaces it, and the result then goes through replaceMacros. For
     * example, {"p":"genre"} with derived metadata {"genre":"news"} yields p mapped to "news".
     */
    public HashMap<String, String> buildMacrosFromJson(JSONObject jObj) {
        HashMap<String, String> params = new HashMap<>();
        // jObj is dereferenced before the instance check, so a null argument throws even when no
        // instance exists.
        Iterator<?> keys = jObj.keys();
        if (instance == null) {
            AnvtLog.e(LOG_TAG, "MacroManager is null");
            return params;
        }
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = jObj.optString(key);

            String metadata_value;
            if (derivedMetadata != null && derivedMetadata.optString(value, null) != null) {
                metadata_value = derivedMetadata.optString(value, null);
            } else {
                metadata_value = value ;
            }
            if (metadata_value.length() == 0) {
                // Empty values are left out.
                continue;
            }
             params.put(key, instance.replaceMacros(metadata_value));
        }
        return params;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle data)
    {
        // No path sets this to true, so every branch of this handler returns false.
        Boolean handled = false;
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // A newly loaded video starts with an unknown length.
            synchronized (this) {
                // Resetting the length to "0" lets the VIDEO_STARTED handler fill it from the
                // player's duration for the new video.
                macros.put(MacroKey.VIDEO_LENGTH.getValue(), "0");
            }
            // Get videoinfo from bundle
            String playUrl = data.getString("playURL");
            if (playUrl != null) {
                macros.put(MacroKey.VIDEO_URL.getValue(), playUrl);
            }
            // Get title from bundle.
            String title = data.getString("def_title");
            if (title != null) {
                macros.put(MacroKey.TITLE.getValue(), title);
            }

            String videoJson = data.getString("videoJson");
            // Without videoJson, only the length, URL and title are updated. Stream type, clip
            // length, channel, categories, program name, derived metadata and MVPD keep their
            // values from the previous video.
            if (videoJson == null) {
                return handled;
            }

            try {
                JSONObject meta = new JSONObject(data.getString("videoJson"));
                int duration = meta.optInt("duration", -1);
                String streamType = meta.optString("video_type");
                synchronized (this) {
                    macros.put(MacroKey.CHANNEL_ID.getValue(), meta.optString("upload_id"));
                    // Update stream type and comscore clip length from the video type.
                    if (streamType.equalsIgnoreCase("2")) {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "Live");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
                    } else {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "VOD");
                        // The duration is multiplied by 1000, so a duration of 90 gives "90000". A
                        // missing duration falls back to -1, which gives "-1000".
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), (duration * 1000) + "");
                    }
                    // Categories and program name are only written when non-empty, so an earlier
                    // video's values remain for a video that lacks them.
                    if (meta.optString("categories") != null && !meta.optString("categories").isEmpty()) {
                        macros.put(MacroKey.CATEGORIES.getValue(), meta.optString("categories"));
                    }
                    if (meta.optString("program_name") != null && !meta.optString("program_name").isEmpty()) {
                        macros.put(MacroKey.PROGRAM_NAME.getValue(), meta.optString("program_name"));
                    }

                }
                JSONObject metadata = null;
                // derivedMetadata is only replaced when the new metadata carries an object,
                // otherwise the previous video's mapping stays in use.
                if (meta.optJSONObject("derived_metadata") != null) {
                    metadata = meta.optJSONObject("derived_metadata");
                }
                if (metadata != null) {
                    derivedMetadata = metadata;
                }

                // The MVPD id is copied from the configured user info only when it is set and
                // non-empty, otherwise the earlier value, initially "", stays.
                if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null &&
                        !JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equals(""))  {
                    synchronized (this) {
                        macros.put(MacroKey.MVPD_ID.getValue(), JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId));
                    }
                }
            } catch (JSONException e) {
                return  handled;
            }
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            synchronized (this) {
                macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "2");
            }

            try {
                JSONObject meta = new JSONObject(data.getString("metaDataString"));
                // Metadata may arrive wrapped in an "event" object. When that object is present,
                // the lookups below read from it instead of the outer object.
                if (meta.optJSONObject("event") != null) { meta = meta.optJSONObject("event"); }

                JSONObject metadata = null;
                if (meta.optJSONObject("derived_metadata") != null) {
                    metadata = meta.optJSONObject("derived_metadata");
                }
                if (metadata != null) {
                    derivedMetadata = metadata;
                }

                if (meta.optJSONObject("custom_metadata_map") == null) { return handled; }
                JSONObject custom_metadata_map = meta.optJSONObject("custom_metadata_map");

                if (custom_metadata_map == null) { return handled; }
                JSONArray dai_rules = custom_metadata_map.optJSONArray("dai_rules");
                if (dai_rules == null) { return handled; }
                // With fewer than two rules, the load type keeps the "2" set at the start of this
                // event.
                if (dai_rules.length() >= 2) {
                    String concatenatedRules = "";
                    for (int i = 0; i < dai_rules.length(); i++) {
                        // Rules are joined with "#" so substring checks can run on one string. For
                        // example, ["no_network_dai","no_local_dai"] becomes
                        // "no_network_dai#no_local_dai#", which contains both markers and sets the
                        // type to "1".
                        concatenatedRules = concatenatedRules + dai_rules.getString(i) + "#";
                    }
                    if (concatenatedRules.contains("no_network_dai") && concatenatedRules.contains("no_local_dai")) {
                        synchronized (this) {
                            macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "1");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return handled;
            }

        }
        return handled;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent pEvent, Bundle data)
    {
        Boolean handled = false;

        // Ad ids are cleared before parsing, so a VAST without a usable moat entry, or one that
        // fails to parse, leaves all of them empty.
        if (pEvent == SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD) {
            // Investigate existence and order of AdIDs from the VAST before replacing in ad requests.
            clearAdIds();
            try {
                JSONObject vast = new JSONObject(data.getString("vast"));
                JSONArray pars = vast.optJSONArray("pars");
                if (pars != null) {
                    for (int i = 0; i < pars.length(); i++) {
                        JSONObject par = pars.getJSONObject(i);
                        // Only the first parameter named "moat", matched case-insensitively, is
                        // used. The handler returns right after filling the ids from its value.
                        if (par.optString("name", null) != null && par.optString("name").equalsIgnoreCase("moat")) {
                            String value = par.optString("value");
                            setAdIds(value);
                            return handled;
                        }
                    }
                }
            } catch (JSONException ignored) { }
        }
        return handled;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent vEvent, Bundle data)
    {
        Boolean handled = false;

        if (vEvent == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // set stream type only if not already set.
            String currentStreamType = macros.get(MacroKey.STREAMTYPE.getValue());
            if (currentStreamType == null || currentStreamType.isEmpty()) {
                Boolean isVod = data.getBoolean("curIsVod", true);
                String streamtype = isVod ? "VOD":"Live";
                macros.put(MacroKey.STREAMTYPE.getValue(), streamtype);
            }
            // Store the video length in seconds if it is not known yet.
            String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getValue());
            if (videoLength == null || videoLength.equals("0"))
            {
                // The player duration is divided by 1000 and stored as a double string. For
                // example, 90000 becomes "90.0".
                double duration = data.getDouble("duration", 0);
                duration /= 1000.0;
                macros.put(MacroKey.VIDEO_LENGTH.getValue(), duration + "");
            }

        }

        if (vEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            if (data.containsKey("adid")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_ID.getValue(), data.getString("adid"));
                }
            }
            if (data.containsKey("type")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_POD_TYPE.getValue(), data.getString("type"));
                }
            }
            // The ad's dur value is scaled by 1000 into the clip length only for VOD streams. For
            // example, a dur of 30 gives "30000".
            if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD") && data.containsKey("dur")) {
                // VOD ad with a duration
                synchronized (this) {
                    macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), (data.getInt("dur")  * 1000) + "");
                }
            }
        } else if (vEvent == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // For VOD, derive the clip length from the video length.
            synchronized (this) {
                if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD")) {
                    // The stored video length is scaled back by 1000 for VOD content. For example,
                    // "90.0" becomes "90000.0". A length that does not parse leaves the previous
                    // clip length in place.
                    String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getValue()) != null ? macros.get(MacroKey.VIDEO_LENGTH.getValue()) : "0";
                    try {
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), (Double.parseDouble(videoLength) * 1000) + "");
                    } catch (NumberFormatException e) {
                        AnvtLog.e(LOG_TAG, "Failed parsing VIDEO_LENGTH: " + e.getLocalizedMessage());
                    }
                }
            }
        } else if (vEvent == JalvilixGlobals.VideoEvent.STREAMINFO_SLATE_STARTED) {
            // set the ad ID and type for the slate ad.
            synchronized (this) {
                // A slate uses the literal "slate" as both pod type and ad id, overwriting values
                // left by a previous ad.
                macros.put(MacroKey.AD_POD_TYPE.getValue(), "slate");
                macros.put(MacroKey.AD_ID.getValue(), "slate");
            }
        }

        return handled;
    }

    private void clearAdIds() {
        // Reset all of the ad id macros
        for (AdIdMacro ad : AdIdMacro.values()) {
            macros.put(ad.getValue(), "");
        }
    }

    private void setAdIds(String adIds) {
        if (adIds == null || adIds.isEmpty()) {
            return;
        }

        // String.split drops trailing empty fields. Ids are matched to AdIdMacro in declaration
        // order, so "n;a;c" fills NETWORK_ID, ADVERTISER_ID and CAMPAIGN_ID, and the rest keep the
        // empty values from clearAdIds.
        String[] ids = adIds.split(";");
        AnvtLog.d(LOG_TAG, "AdIDs are " + Arrays.toString(ids));

        AdIdMacro[] adIdMacros = AdIdMacro.values();
        // Ids beyond the eleven ad id tokens are ignored, and a shorter list leaves the remaining
        // tokens unchanged.
        for (int i = 0; i < Math.min(ids.length, adIdMacros.length); i++) {
            macros.put(adIdMacros[i].getValue(), ids[i]);
        }
    }

    private void updateTimeMacros() {
        long currentTime = System.currentTimeMillis();

        // determine if time macros should be updated before calling
        if (lastUpdateTime != -1 && currentTime - lastUpdateTime <= 30000) {
            return;
        }

        // The hour, minute, weekday and date are computed in the device's default time zone. The
        // hour uses the 24-hour clock and is zero-padded, so 9:05 becomes "09" and "05".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime);

        int minute = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        String hour_string = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
        String minute_string = minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);

        // Locale.US yields English weekday names, such as "Monday", regardless of the device
        // language.
        String actualDayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);

        macros.put(MacroKey.DATE_DAY.getValue(), actualDayOfWeek);
        // getDateString reads the clock again rather than reusing currentTime, so around midnight
        // the date can differ from the weekday computed above.
        macros.put(MacroKey.DATE.getValue(), getDateString());
        macros.put(MacroKey.TIME_HOUR.getValue(), hour_string);
        macros.put(MacroKey.TIME_MIN.getValue(), minute_string);
    }

}
