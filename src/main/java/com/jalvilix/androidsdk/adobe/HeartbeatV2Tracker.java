/*
 * Extends the Heartbeat tracker with Nielsen values. Each data event goes to the Nielsen builder
 * before the parent handles it, and the parent's session and ad starts call the overridden hooks.
 * Nielsen entries are added to the parent's maps under a "nielsen." prefix, and chapter metadata
 * is left unchanged.
 */
package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Heartbeat 2: the Heartbeat session plus Nielsen through Adobe; the Nielsen content, channel
 * and ad metadata built by NielsenMetadataBuilder from plugins/heartbeat/nielsen are sent with the
 * session and ad context data.
 */
public class HeartbeatV2Tracker extends HeartbeatTracker {

    private final NielsenMetadataBuilder nielsenMetadata = new NielsenMetadataBuilder();

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle bundle) {
        // The Nielsen metadata is built before the session starts with it.
        nielsenMetadata.onDataEvent(dataEvent, message, bundle);
        // The parent handles the event after the builder, so getVideoMetadata already sees the new
        // Nielsen values.
        return super.onDataEvent(dataEvent, message, bundle);
    }

    @Override
    protected HashMap<String, String> getVideoMetadata() {
        HashMap<String, String> metadata = super.getVideoMetadata();
        // Channel entries are added after content entries, so a key in both keeps the channel
        // value.
        putAll(metadata, nielsenMetadata.getContentMetadata());
        putAll(metadata, nielsenMetadata.getChannelMetadata());
        return metadata;
    }

    @Override
    protected HashMap<String, String> getAdMetadata() {
        HashMap<String, String> metadata = super.getAdMetadata();
        putAll(metadata, nielsenMetadata.getAdMetadata());
        return metadata;
    }

    private static void putAll(HashMap<String, String> target, Map<String, Object> nielsen) {
        if (nielsen != null) {
            for (Map.Entry<String, Object> entry : nielsen.entrySet()) {
                // For example, key "program" with value 5 becomes "nielsen.program" = "5"; a null
                // value becomes the string "null".
                target.put("nielsen." + entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }
}
