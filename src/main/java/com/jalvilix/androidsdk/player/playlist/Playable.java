/*
 * Builds one playable item from a URL and a format hint, then serves its play URLs in order for
 * failover. createNew checks the URL and works out the format from a backend name or MIME type, or
 * from the path extension when no hint is given. It then stores that URL as entry 0 of two
 * parallel lists: the URLs and their failure flags. The player marks the current URL with
 * setPlayURLFailed and then calls updatePlayURLIndex, which skips past failed entries.
 * getCurrentPlayURL returns null once the index runs off the end, and resetErrorRecord starts
 * again from the primary. setVast keeps the ad flag in step with the attached VAST data.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;
import com.jalvilix.androidsdk.util.VastAd;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * One item of a playback playlist (content or ad): its format, its play URLs (primary first, then
 * backups, with an index that moves past the failed ones), and what the player needs around it.
 */
public class Playable {
    private static final String TAG = "Playable";

    /**
     * NULL has no MIME type, so getMimeType returns null for it; toMediaFormat uses it for
     * JavaScript ad units, which createNew accepts rather than rejects.
     */
    public enum MediaFormat {
        M3U8("application/x-mpegURL"),
        DASH("application/dash+xml"),
        MP4("video/mp4"),
        NULL(null);

        private final String mimeType;

        MediaFormat(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Random per instance, so two Playables built from the same URL still have different IDs.
     */
    private final UUID id = UUID.randomUUID();
    private final MediaFormat format;
    private final boolean vod;
    private boolean ad = false;
    private VastAd vast;

    /**
     * Kept index-aligned with playUrlFailed: the constructor and addBackupPlayURL always add to
     * both lists together, so both lists are always the same size.
     */
    private final ArrayList<URL> playUrls = new ArrayList<>();
    private final ArrayList<Boolean> playUrlFailed = new ArrayList<>();
    /**
     * Never moves backwards except through resetErrorRecord; it may equal playUrls.size(), which
     * means every URL has been used up.
     */
    private int playUrlIndex = 0;

    private final Bundle extraInfo = new Bundle();
    private String captionUrl;
    /**
     * Never null: the setter turns null into "".
     */
    private String updateUrl = "";
    private JalvilixPlaybackOptions playbackOptions;
    private JSONObject videoSessionJson = new JSONObject();
    private Duple<String, String> licenseInformation;

    public String masterUrlContent;

    private Playable(URL url, MediaFormat format, boolean isVod, JalvilixPlaybackOptions options) {
        this.format = format;
        this.vod = isVod;
        // A null options argument falls back to the shared JalvilixPlaybackOptions instance.
        this.playbackOptions = options != null ? options : JalvilixPlaybackOptions.getInstance();
        playUrls.add(url);
        playUrlFailed.add(false);
    }

    /**
     * @param format a backend format name (m3u8-variant, dash, mp4), a MIME type, or empty to
     *               take it from the URL's extension.
     * @return null when the URL or the format can't be used.
     */
    public static Playable createNew(String url, String format, boolean isVod, JalvilixPlaybackOptions options) {
        if (url == null) {
            return null;
        }
        URL playUrl;
        try {
            playUrl = new URL(url);
        } catch (MalformedURLException e) {
            AnvtLog.e(TAG, "Malformed play URL: " + url);
            return null;
        }
        MediaFormat mediaFormat = toMediaFormat(format);
        if (mediaFormat == null && (format == null || format.isEmpty())) {
            mediaFormat = formatFromPath(Uri.parse(url).getPath());
        }
        if (mediaFormat == null) {
            AnvtLog.e(TAG, "Unsupported format " + format + " for " + url);
            return null;
        }
        return new Playable(playUrl, mediaFormat, isVod, options);
    }

    private static MediaFormat toMediaFormat(String format) {
        if (format == null) {
            return null;
        }
        // Locale.US lowercasing lets "HLS" or "Application/X-MPEGURL" match, whatever the device
        // locale is.
        switch (format.toLowerCase(Locale.US)) {
            case "m3u8-variant":
            case "m3u8":
            case "hls":
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
            case "audio/mpegurl":
                return MediaFormat.M3U8;
            case "dash":
            case "mpd":
            case "application/dash+xml":
                return MediaFormat.DASH;
            case "mp4":
            case "video/mp4":
                return MediaFormat.MP4;
            case "application/javascript":
            case "application/x-javascript":
                // VPAID ad unit: not played by a media player
                return MediaFormat.NULL;
            default:
                return null;
        }
    }

    private static MediaFormat formatFromPath(String path) {
        if (path == null) {
            return null;
        }
        // Lowercased first, so ".MP4" and ".M3U8" are matched too.
        path = path.toLowerCase(Locale.US);
        if (path.endsWith(".m3u8")) {
            return MediaFormat.M3U8;
        } else if (path.endsWith(".mpd")) {
            return MediaFormat.DASH;
        } else if (path.endsWith(".mp4")) {
            return MediaFormat.MP4;
        }
        return null;
    }

    /**
     * Unknown formats and NULL both rank 0, below every playable format.
     */
    private static int formatRank(String format) {
        MediaFormat f = toMediaFormat(format);
        if (f == MediaFormat.M3U8) return 3;
        if (f == MediaFormat.DASH) return 2;
        if (f == MediaFormat.MP4) return 1;
        return 0;
    }

    /**
     * @return a negative value when the candidate format is preferred over the current one
     * (HLS, then DASH, then MP4), 0 when they rank the same, positive otherwise.
     */
    public static int comparePlayableFormats(String current, String candidate) {
        // For example, current "mp4" (rank 1) and candidate "hls" (rank 3) give 1 - 3 = -2, so the
        // candidate wins.
        return formatRank(current) - formatRank(candidate);
    }

    public MediaFormat getFormat() {
        return format;
    }

    public UUID getID() {
        return id;
    }

    public boolean isVod() {
        return vod;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public VastAd getVast() {
        return vast;
    }

    /** Makes this playable a VAST ad. */
    public void setVast(VastAd vast) {
        this.vast = vast;
        // setVast(null) clears the ad flag even if setAd(true) was called before.
        this.ad = vast != null;
    }

    public boolean isVastAd() {
        return vast != null;
    }

    public boolean isVpaidAd() {
        return vast != null && vast.isVpaidAd();
    }

    public int getAdDurationInSeconds() {
        // Integer division truncates, so a getDuration() of 15500 gives 15.
        return vast != null ? vast.getDuration() / 1000 : 0;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public String getMasterUrlContent() {
        return masterUrlContent;
    }

    // ---- play URLs / failover ----

    /** @return the URL to play now, or null once every URL has failed. */
    public URL getCurrentPlayURL() {
        // Null here is the signal that failover has no URL left to try.
        return playUrlIndex < playUrls.size() ? playUrls.get(playUrlIndex) : null;
    }

    public void setCurrentPlayUrl(URL url) {
        // Replaces the URL in the current slot and leaves its failure flag as it was; does nothing
        // once every URL is used up.
        if (url != null && playUrlIndex < playUrls.size()) {
            playUrls.set(playUrlIndex, url);
        }
    }

    public URL getPlayURL(int index) {
        return index >= 0 && index < playUrls.size() ? playUrls.get(index) : null;
    }

    public int getNumPlayURLs() {
        return playUrls.size();
    }

    public void addBackupPlayURL(String url) {
        try {
            // A malformed string is logged and dropped, and the list stays as it was.
            addBackupPlayURL(new URL(url));
        } catch (MalformedURLException e) {
            AnvtLog.e(TAG, "Malformed backup URL: " + url);
        }
    }

    public void addBackupPlayURL(URL url) {
        if (url != null) {
            playUrls.add(url);
            playUrlFailed.add(false);
        }
    }

    /** Marks the current play URL as failed (or as working again). */
    public void setPlayURLFailed(boolean failed) {
        // After every URL is used up, the index is out of range and the call does nothing.
        if (playUrlIndex < playUrlFailed.size()) {
            playUrlFailed.set(playUrlIndex, failed);
        }
    }

    /** Moves the index past the failed play URLs. */
    public void updatePlayURLIndex() {
        // For example, with three URLs and only the primary failed, the index moves from 0 to 1.
        // If all three failed, it stops at 3, and getCurrentPlayURL then returns null.
        while (playUrlIndex < playUrls.size() && playUrlFailed.get(playUrlIndex)) {
            playUrlIndex++;
        }
    }

    /** Forgets all failures and starts again from the primary URL. */
    public void resetErrorRecord() {
        // Backup URLs are kept; only the flags are cleared.
        for (int i = 0; i < playUrlFailed.size(); i++) {
            playUrlFailed.set(i, false);
        }
        playUrlIndex = 0;
    }

    // ---- captions / update / licence / session ----

    public String getCaptionUrl() {
        return captionUrl;
    }

    public void setCaptionUrl(String captionUrl) {
        this.captionUrl = captionUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl != null ? updateUrl : "";
    }

    public JalvilixPlaybackOptions getJalvilixPlaybackOptions() {
        return playbackOptions;
    }

    public void setJalvilixPlaybackOptions(JalvilixPlaybackOptions options) {
        this.playbackOptions = options;
    }

    public JSONObject getJalvilixVideoSessionJson() {
        return videoSessionJson;
    }

    public void setJalvilixVideoSessionJson(JSONObject json) {
        this.videoSessionJson = json;
    }

    /** f1 = licence type, f2 = licence URL. */
    public Duple<String, String> getLicenseInformation() {
        return licenseInformation;
    }

    public void setLicenseInformation(Duple<String, String> licenseInformation) {
        this.licenseInformation = licenseInformation;
    }
}
