/*
 * Set the URL with forUrl, then call fetch, which downloads the playlist with a timeout and scans
 * every line for the metadata tag. Each tag line is split on "," into pairs and each pair on its
 * first "="; keys are trimmed and all double quotes are removed from values. Several tag lines
 * merge into one object, and a later value replaces an earlier one for the same key.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.content.Context;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stream metadata a media playlist carries in its
 * {@value #METADATA_TAG}jalvilixCDNProvider="...",jalvilixSessionID="..." tag. Each attribute whose
 * name starts with "jalvilix" becomes a key of the result.
 */
public class PlaylistMetadataFetcher {
    private static final String TAG = "PlaylistMetadataFetcher";
    static final String METADATA_TAG = "#EXT-X-JALVILIX-STREAM-METADATA:";
    private static final int TIMEOUT_MS = 5000;

    private final Context context;
    private String url;

    public PlaylistMetadataFetcher(Context context) {
        this.context = context;
    }

    public PlaylistMetadataFetcher forUrl(String mediaPlaylistUrl) {
        this.url = mediaPlaylistUrl;
        return this;
    }

    /** Blocking; returns an empty object when the playlist can't be read or has no metadata. */
    public JSONObject fetch() {
        JSONObject metadata = new JSONObject();
        if (url == null) {
            return metadata;
        }
        // Waits up to TIMEOUT_MS; a null result, whether from a failure or a timeout, still gives
        // the empty object.
        String playlist = JalvilixAsyncUtil.asyncWget(url, TIMEOUT_MS);
        if (playlist == null) {
            AnvtLog.w(TAG, "Unable to fetch media playlist " + url);
            return metadata;
        }
        for (String rawLine : playlist.split("\n")) {
            // trim also removes the "\r" of CRLF playlists, so the prefix check still matches.
            String line = rawLine.trim();
            if (!line.startsWith(METADATA_TAG)) {
                continue;
            }
            for (String pair : line.substring(METADATA_TAG.length()).split(",")) {
                // Pairs without "=" are skipped; indexOf finds the first "=", so a value may
                // itself contain "=".
                int eq = pair.indexOf('=');
                if (eq == -1) {
                    continue;
                }
                String key = pair.substring(0, eq).trim();
                if (key.startsWith("jalvilix")) {
                    try {
                        // For example, jalvilixCDNProvider="X" stores "X" under the key
                        // jalvilixCDNProvider.
                        metadata.put(key, pair.substring(eq + 1).trim().replace("\"", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return metadata;
    }
}
