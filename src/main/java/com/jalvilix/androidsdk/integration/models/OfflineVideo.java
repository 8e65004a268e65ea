/*
 * Describes one offline download as an immutable snapshot: asset id, state, progress, byte counts,
 * license expiry and playback duration. It is built from an ExoPlayer Download, from bare ids, or
 * from JSON, and can be written back to JSON. toJSONObject and fromJSONObject use the same keys,
 * so a list can be stored with toJSONArray and read back with fromJSONArray.
 */
package com.jalvilix.androidsdk.integration.models;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.impl.JalvilixMediaCache;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineVideo {

    /**
     * The raw code is kept so toJSONObject writes the int back, while state holds the mapped enum.
     */
    private final int stateInt;
    public final String assetId;
    public final float progress;
    public final long total;
    public final OfflineVideoState state;
    public final long bytes;
    /**
     * -1 whenever the value is not known.
     */
    public final long licenseExpirationData;
    public final long totalPlaybackDuration;

    public OfflineVideo(Download download) {
        int state = download.state;
        this.assetId = download.request.id;

        // The request data is unmarshalled into a Bundle and rebuilt as a MediaItem, whose
        // metadata extras carry the license expiry and duration.
        MediaItem mediaItem = MediaItem.CREATOR.fromBundle(
                JalvilixMediaCache.unmarshallBundle(
                        download.request.data
                )
        );

        Bundle extras = mediaItem.mediaMetadata.extras;
        if (extras != null) {
            // The extras key "licenseExpirationDateMS" differs from the JSON key
            // "licenseExpirationDate" used below.
            licenseExpirationData = extras.getLong("licenseExpirationDateMS", -1);
            totalPlaybackDuration = extras.getLong("totalPlaybackDuration", -1);
        } else {
            licenseExpirationData = -1;
            totalPlaybackDuration = -1;
        }

        // A completed download always reports 100 and bytes equal to contentLength, whatever the
        // downloaded-byte count says.
        if (state == Download.STATE_COMPLETED) {
            this.progress = 100f;
            this.total = download.contentLength;
            this.bytes = download.contentLength;
        } else {
            this.progress = download.getPercentDownloaded();
            this.total = download.contentLength;
            this.bytes = download.getBytesDownloaded();
        }
        this.stateInt = state;
        this.state = getDataEventByCode(state);
    }

    /**
     * For a state known only by code, with zero progress and byte counts.
     */
    public OfflineVideo(String assetId, int stateInt) {
        this.assetId = assetId;
        this.progress = 0;
        this.total = 0;
        this.stateInt = stateInt;
        this.state = getDataEventByCode(stateInt);
        this.bytes = 0;

        this.licenseExpirationData = -1;
        this.totalPlaybackDuration = -1;
    }

    public OfflineVideo(String assetId, float progress, int state, long total, long bytes, long licenseExpirationData, long totalPlaybackDuration) {
        this.state = getDataEventByCode(state);
        this.assetId = assetId;
        this.licenseExpirationData = licenseExpirationData;
        this.totalPlaybackDuration = totalPlaybackDuration;
        // Same completed rule as the Download constructor: JSON with state 3, total 500 and bytes
        // 200 gives bytes 500 and progress 100.
        if (state == Download.STATE_COMPLETED) {
            this.progress = 100f;
            this.total = total;
            this.bytes = total;
        } else {
            this.progress = progress;
            this.total = total;
            this.bytes = bytes;
        }
        this.stateInt = state;
    }

    /**
     * With no state, stateInt is -1 and state is null, so toJSONObject writes state -1.
     */
    public OfflineVideo(String assetId) {
        this.assetId = assetId;
        this.progress = 0;
        this.total = 0;
        this.stateInt = -1;
        this.state = null;
        this.bytes = 0;

        this.licenseExpirationData = -1;
        this.totalPlaybackDuration = -1;
    }

    /**
     * Codes 0 to 5 and 7 map to their states; 6 and any other code give STATE_UNKNOWN.
     */
    private OfflineVideoState getDataEventByCode(int code) {
        switch (code) {
            case 0:
                return OfflineVideoState.STATE_QUEUED;
            case 1:
                return OfflineVideoState.STATE_STOPPED;
            case 2:
                return OfflineVideoState.STATE_DOWNLOADING;
            case 3:
                return OfflineVideoState.STATE_COMPLETED;
            case 4:
                return OfflineVideoState.STATE_FAILED;
            case 5:
                return OfflineVideoState.STATE_REMOVING;
            case 7:
                return OfflineVideoState.STATE_RESTARTING;
            default:
                return OfflineVideoState.STATE_UNKNOWN;
        }
    }

    /**
     * A missing assetId, progress, state, total or bytes key throws and yields null; the two
     * optional keys fall back to -1.
     */
    public static OfflineVideo fromJSONObject(JSONObject json) {
        OfflineVideo download = null;
        try {
            if (json != null) {
                download = new OfflineVideo(json.getString("assetId"),
                        (float) json.getDouble("progress"),
                        json.getInt("state"),
                        json.getLong("total"),
                        json.getLong("bytes"),
                        json.optLong("licenseExpirationDate", -1),
                        json.optLong("totalPlaybackDuration", -1));
            }
        } catch (Exception e) {
            // Ignore
        }
        return download;
    }

    /**
     * JSONObject.put rejects NaN or infinite numbers, so a NaN progress makes this return null.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("assetId", assetId);
            json.put("progress", progress);
            json.put("bytes", bytes);
            json.put("total", this.total);
            json.put("state", this.stateInt);
            json.put("licenseExpirationDate", licenseExpirationData);
            json.put("totalPlaybackDuration", totalPlaybackDuration);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    public static List<OfflineVideo> fromJSONArray(JSONArray jsonArray) {
        List<OfflineVideo> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // fromJSONObject returns null for a bad entry, and that null is added, so the
                    // list can hold nulls.
                    list.add(fromJSONObject(jsonArray.getJSONObject(i)));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return list;
    }

    public static JSONArray toJSONArray(List<OfflineVideo> list) {
        JSONArray json = new JSONArray();
        // The list must not be null, since size() is called on it.
        for (int i = 0; i < list.size(); i++) {
            try {
                json.put(list.get(i).toJSONObject());
            } catch (Exception e) {
                // ignore
            }
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * Codes match ExoPlayer's Download state constants; -1 marks an unknown state.
     */
    public enum OfflineVideoState {
        STATE_QUEUED(0),
        STATE_STOPPED(1),
        STATE_DOWNLOADING(2),
        STATE_COMPLETED(3),
        STATE_FAILED(4),
        STATE_REMOVING(5),
        STATE_RESTARTING(7),
        STATE_UNKNOWN(-1);

        private final int code;

        OfflineVideoState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over values(); a code with no match, such as 6, gives STATE_UNKNOWN.
         */
        public static OfflineVideoState getByCode(int code) {
            for (OfflineVideoState state : values()) {
                if (state.getCode() == code)
                    return state;
            }

            return STATE_UNKNOWN;
        }
    }
}
