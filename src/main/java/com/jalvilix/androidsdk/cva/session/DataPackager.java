/*
 * Builds and caches the field maps that become event query fields, and the JSON bodies for
 * customer metadata. buildBaseFields records device, player, tracker, session and a persistent
 * user id. The merge methods translate caller maps through the matching AnalyticsConfig table via
 * MapConverter and accumulate the result in a cached map. combineFields flattens chosen caches
 * plus extra maps into one map in a fixed precedence. The two payload builders turn the cached
 * customer fields into nested JSON, so the matching customer merge method must run first; until
 * then the map is null.
 */
package com.jalvilix.androidsdk.cva.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.IdGenerator;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.Logger;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.MapConverter;
import com.jalvilix.androidsdk.config.AppContext;
import com.jalvilix.androidsdk.config.MetadataKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPackager {
    private static final String logTag = "CVADataPackager";
    /**
     * SharedPreferences key under which the generated user id is kept across launches.
     */
    private static final String userIdKey = "USER_ID_KEY_IN_USER_DEFAULTS";
    /**
     * Replaced wholesale by each buildBaseFields call, unlike the merged maps below.
     */
    private HashMap<String, String> baseFields;
    // Internally used fields
    private HashMap<String, String> contentFields;
    private HashMap<String, String> adFields;
    private HashMap<String, String> linearFields;
    private HashMap<String, String> playingEventFields;
    /**
     * Rebuilt by each buildLocationFields call. combineFields includes it only while location
     * collection is enabled.
     */
    private HashMap<String, String> locationFields;

    // customer defined custom key-value pair
    private HashMap<String, String> customerContentFields;
    private HashMap<String, String> customerLinearFields;

    /**
     * Returns the stored map itself rather than a copy, so caller edits to the result show up in
     * later combineFields output.
     */
    public HashMap<String, String> buildBaseFields(String trackerId, String sessionId) {
        String devicePlatform = Build.DEVICE;
        // Joins the os.version system property and Build.VERSION.INCREMENTAL with an underscore.
        String deviceOsVersion = System.getProperty("os.version") + "_" + Build.VERSION.INCREMENTAL;
        String playerPlatform = "android";

        baseFields = new HashMap<String, String>();
        baseFields.put(MetadataKeys.deviceType, devicePlatform);
        baseFields.put(MetadataKeys.deviceOs, deviceOsVersion);
        baseFields.put(MetadataKeys.playerType, playerPlatform);
        baseFields.put(MetadataKeys.trackerId, trackerId);
        baseFields.put(MetadataKeys.sessionId, sessionId);

        // If AppContext.context has not been set yet, the map gets no u:id at all.
        Context appContext = AppContext.context;
        if (appContext != null) {
            SharedPreferences shardPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            String userId = shardPref.getString(DataPackager.userIdKey, null);
            // On the first run, generates an id and saves it with apply, which writes in the
            // background, so later sessions reuse the same u:id.
            if (userId == null) {
                userId = IdGenerator.generate();
                shardPref.edit().putString(DataPackager.userIdKey, userId).apply();
            }
            baseFields.put(MetadataKeys.userId, userId);
            Logger.info(DataPackager.logTag, "set u:id=" + userId);
        }

        return baseFields;
    }

    /**
     * Replaces any earlier location and returns a copy. For example, lat "52.1" and lon "4.3" give
     * "{52.1};{4.3}" under u:loc.
     */
    public HashMap<String, String> buildLocationFields(String lat, String lon) {
        locationFields = new HashMap<String, String>();
        String locationStr = "{" + lat + "};{" + lon + "}";
        locationFields.put(MetadataKeys.userLocation, locationStr);
        return new HashMap<String, String>(locationFields);
    }

    /**
     * Creates the cache on first use, translates fields through contentMetadataFields, then putAll
     * into the cache. A repeated key takes the newest value, and keys absent from this call keep
     * their earlier values. Returns a copy, so caller edits don't alter the cache. The next five
     * merge methods follow the same steps with their own table.
     */
    public HashMap<String, String> mergeContentFields(HashMap<String, String> fields) {
        if (contentFields == null) {
            contentFields = new HashMap<String, String>();
        }
        HashMap<String,String> converted = MapConverter.convert(AnalyticsConfig.getInstance().contentMetadataFields,fields);
        contentFields.putAll(converted);
        return new HashMap<String, String>(contentFields);

    }

    /**
     * Same accumulate-and-copy steps as mergeContentFields, using adMetadataFields.
     */
    public HashMap<String, String> mergeAdFields(HashMap<String, String> fields) {
        if (adFields == null) {
            adFields = new HashMap<String, String>();
        }
        HashMap<String,String> converted = MapConverter.convert(AnalyticsConfig.getInstance().adMetadataFields,fields);
        adFields.putAll(converted);
        return new HashMap<String, String>(adFields);
    }

    /**
     * Same accumulate-and-copy steps, using linearMetadataFields.
     */
    public HashMap<String, String> mergeLinearFields(HashMap<String, String> fields) {
        if (linearFields == null) {
            linearFields = new HashMap<String, String>();
        }
        HashMap<String,String> converted = MapConverter.convert(AnalyticsConfig.getInstance().linearMetadataFields,fields);
        linearFields.putAll(converted);
        return new HashMap<String, String>(linearFields);
    }

    /**
     * Same accumulate-and-copy steps, using AnalyticsConfig.playingEventFields.
     */
    public HashMap<String, String> mergePlayingEventFields(HashMap<String, String> fields) {
        if (playingEventFields == null) {
            playingEventFields = new HashMap<String, String>();
        }
        HashMap<String,String> converted = MapConverter.convert(AnalyticsConfig.getInstance().playingEventFields,fields);
        playingEventFields.putAll(converted);
        return new HashMap<String, String>(playingEventFields);
    }

    /**
     * Same steps using customerContentFields. This is the map that buildCustomerContentPayload
     * reads.
     */
    public HashMap<String, String> mergeCustomerContentFields(HashMap<String, String> fields) {
        if (customerContentFields == null) {
            customerContentFields = new HashMap<String, String>();
        }
        HashMap<String,String> converted = MapConverter.convert(AnalyticsConfig.getInstance().customerContentFields,fields);
        customerContentFields.putAll(converted);
        return new HashMap<String, String>(customerContentFields);
    }

    /**
     * Same steps using customerLinearFields. This is the map that buildCustomerLinearPayload
     * reads.
     */
    public HashMap<String, String> mergeCustomerLinearFields(HashMap<String, String> fields) {
        if (customerLinearFields == null) {
            customerLinearFields = new HashMap<String, String>();
        }
        HashMap<String,String> converted = MapConverter.convert(AnalyticsConfig.getInstance().customerLinearFields,fields);
        customerLinearFields.putAll(converted);
        return new HashMap<String, String>(customerLinearFields);
    }

    /**
     * Later putAll calls overwrite earlier ones, so precedence rises in this order: location,
     * base, content, ad, linear, playing, then anotherFields in list order. For example, if
     * contentFields and an extra map both hold "a:id", the extra map's value is kept. The Boolean
     * flags are unboxed and must not be null. Customer fields are never added here.
     */
    public HashMap<String, String> combineFields(ArrayList<HashMap<String, String>> anotherFields,
                                                 Boolean includeBaseFields,
                                                 Boolean includeContentFields,
                                                 Boolean includeAdFields,
                                                 Boolean includeLinearFields,
                                                 Boolean includeMediaFields
                                              ) {
        HashMap<String, String> combined = new HashMap<String, String>();

        if (AnalyticsConfig.getInstance().locationCollectionEnabled && locationFields != null) {
            combined.putAll(locationFields);
        }

        if (includeBaseFields && baseFields != null) {
            combined.putAll(baseFields);
        }

        if (includeContentFields && contentFields != null) {
            combined.putAll(contentFields);
        }

        if (includeAdFields && adFields != null) {
            combined.putAll(adFields);
        }

        if (includeLinearFields && linearFields != null) {
            combined.putAll(linearFields);
        }

        if (includeMediaFields && playingEventFields != null) {
            combined.putAll(playingEventFields);
        }

        // A null list, and null entries within it, are skipped.
        if (anotherFields != null) {
            for (HashMap<String, String> fields : anotherFields) {
                if (fields != null) {
                    combined.putAll(fields);
                }
            }
        }

        return combined;
    }

    /**
     * Output shape: title, description, publishedTime and duration at the top level; the thumbnail
     * nested as contentImages.thumbnailImage.imageUrl; a player.html5Player block; and a
     * customData object. Absent fields are simply left out. Requires mergeCustomerContentFields to
     * have run first.
     */
    public JSONObject buildCustomerContentPayload() {
        JSONObject json = new JSONObject();
        try {
            Object title = customerContentFields.get("title");
            if (title != null && title instanceof String) {
                json.put("title", title);
            }

            Object description = customerContentFields.get("description");
            if (description != null && description instanceof String) {
                json.put("description", description);
            }

            Object thumbnailUrl = customerContentFields.get("thumbnailUrl");
            if (thumbnailUrl != null && thumbnailUrl instanceof String) {
                JSONObject thumbnailImage = new JSONObject();
                thumbnailImage.put("imageUrl", thumbnailUrl);
                JSONObject contentImages = new JSONObject();
                contentImages.put("thumbnailImage", thumbnailImage);
                json.put("contentImages", contentImages);
            }

            Object publishedTime = customerContentFields.get("publishedTime");
            if (publishedTime != null && publishedTime instanceof String) {
                json.put("publishedTime", publishedTime);
            }

            Object duration = customerContentFields.get("duration");
            if (duration != null && duration instanceof String) {
                json.put("duration", duration);
            }

            Object videoSrc = customerContentFields.get("videoSrc");
            Object videoType = customerContentFields.get("videoType");
            // Both values are needed. If only one of videoSrc and videoType is present, no player
            // block is written.
            if (videoSrc != null && videoSrc instanceof String && videoType != null && videoType instanceof String) {
                JSONObject html5Player = new JSONObject();
                html5Player.put("videoSrc", videoSrc);
                html5Player.put("videoType", videoType);
                JSONObject player = new JSONObject();
                player.put("html5Player",html5Player);
                json.put("player", player);
            }

            JSONObject customData = new JSONObject();
            Object programName = customerContentFields.get("programName");
            if (programName != null && programName instanceof String) {
                customData.put("programName", programName);
            }

            Object seasonNumber = customerContentFields.get("seasonNumber");
            if (seasonNumber != null && seasonNumber instanceof String) {
                customData.put("seasonNumber", seasonNumber);
            }

            Object episodeNumber = customerContentFields.get("episodeNumber");
            if (episodeNumber != null && episodeNumber instanceof String) {
                customData.put("episodeNumber", episodeNumber);
            }

            // The stored value must be a JSON object string, e.g. {"genre":"news"}, whose entries
            // are copied into customData. They are copied after programName, seasonNumber and
            // episodeNumber, so a same-named key replaces those. Unparseable text throws
            // JSONException.
            Object _customData = customerContentFields.get("customData");
            if (_customData != null && _customData instanceof String) {
                JSONObject customDataJson = new JSONObject((String)_customData);
                Iterator<String> iter = customDataJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = customDataJson.getString(key);
                    customData.put(key, value);
                }
            }

            // Leaves customData out entirely when no entries were collected.
            if (customData.length() > 0) {
                json.put("customData", customData);
            }


        } catch (JSONException e) {
            // The exception stops here. The method still returns whatever was put before the
            // failure, e.g. title and description but no customData.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Same shape as buildCustomerContentPayload, but with top-level startTime and endTime and no
     * player block. Requires mergeCustomerLinearFields to have run first.
     */
    public JSONObject buildCustomerLinearPayload() {
        JSONObject json = new JSONObject();
        try {
            Object title = customerLinearFields.get("title");
            if (title != null && title instanceof String) {
                json.put("title", title);
            }

            Object description = customerLinearFields.get("description");
            if (description != null && description instanceof String) {
                json.put("description", description);
            }

            Object thumbnailUrl = customerLinearFields.get("thumbnailUrl");
            if (thumbnailUrl != null && thumbnailUrl instanceof String) {
                JSONObject thumbnailImage = new JSONObject();
                thumbnailImage.put("imageUrl", thumbnailUrl);
                JSONObject contentImages = new JSONObject();
                contentImages.put("thumbnailImage", thumbnailImage);
                json.put("contentImages", contentImages);
            }

            Object publishedTime = customerLinearFields.get("publishedTime");
            if (publishedTime != null && publishedTime instanceof String) {
                json.put("publishedTime", publishedTime);
            }

            Object duration = customerLinearFields.get("duration");
            if (duration != null && duration instanceof String) {
                json.put("duration", duration);
            }

            Object startTime = customerLinearFields.get("startTime");
            if (startTime != null && startTime instanceof String) {
                json.put("startTime", startTime);
            }

            Object endTime = customerLinearFields.get("endTime");
            if (endTime != null && endTime instanceof String) {
                json.put("endTime", endTime);
            }

            JSONObject customData = new JSONObject();
            Object programName = customerLinearFields.get("programName");
            if (programName != null && programName instanceof String) {
                customData.put("programName", programName);
            }

            Object seasonNumber = customerLinearFields.get("seasonNumber");
            if (seasonNumber != null && seasonNumber instanceof String) {
                customData.put("seasonNumber", seasonNumber);
            }

            Object episodeNumber = customerLinearFields.get("episodeNumber");
            if (episodeNumber != null && episodeNumber instanceof String) {
                customData.put("episodeNumber", episodeNumber);
            }

            // Same JSON-string merge as in the content payload; parsed keys override the program,
            // season and episode entries.
            Object _customData = customerLinearFields.get("customData");
            if (_customData != null && _customData instanceof String) {
                JSONObject customDataJson = new JSONObject((String)_customData);
                Iterator<String> iter = customDataJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = customDataJson.getString(key);
                    customData.put(key, value);
                }
            }

            if (customData.length() > 0) {
                json.put("customData", customData);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
