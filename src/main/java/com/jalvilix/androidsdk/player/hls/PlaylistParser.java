/*
 * Builds a Playlist timeline of blocks and discs from an HLS media playlist, a single client-side
 * VAST item, a session JSON of ad breaks, or a list of Cast ad breaks. The HLS path walks the
 * lines once, carrying stream time, content time and any pending cue. The break paths turn each
 * break into an ad block and fill the gaps before, between and after breaks with one-disc content
 * blocks through fromBreaks and addContent. Blocks are appended in stream order, each numbered
 * among earlier blocks of its own type.
 */
package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.player.chromecast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.ANVUtilityFunctions;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the stitched-stream timeline used by StreamTracker: blocks of content or ad pods, each
 * made of discs (one per discontinuity / ad). All times are in seconds.
 *
 * HLS media playlists: EXTINF durations and EXT-X-DISCONTINUITY give the discs. The source of the
 * following segments is set by {@value #STREAM_INFO_TAG}type=ad|master|slate (ad gives an ad
 * block, the rest content). {@value #STREAM_CUE_TAG}ctx=vast,json=... announces an ad: the
 * following segments are ad segments and the next disc carries the cue JSON (read with
 * ANVUtilityFunctions.parseANVStreamCue).
 */
public class PlaylistParser {
    private static final String TAG = "PlaylistParser";

    /**
     * Prefixes of the custom tags; the text after them is the payload read by attribute or
     * parseANVStreamCue.
     */
    static final String STREAM_INFO_TAG = "#EXT-X-JALVILIX-STREAM-INFO:";
    static final String STREAM_CUE_TAG = "#EXT-X-JALVILIX-STREAM-CUE:";

    /**
     * Only two kinds of timeline segment; the slate and master sources both map to CONTENT.
     */
    public enum SegmentType {
        AD,
        CONTENT
    }

    public static class Playlist {
        /**
         * Replaced by the whole session JSON in parseAdInfo; stays empty for the other builders.
         */
        public JSONObject info = new JSONObject();
        private final ArrayList<Block> blocks = new ArrayList<>();
        /**
         * First vast_meta_url seen in an HLS cue; later cues do not overwrite it.
         */
        private String vastMetaUrl;

        /** Content duration, ads left out. */
        public double getDuration() {
            double d = 0;
            for (Block b : blocks) {
                if (b.type == SegmentType.CONTENT) {
                    d += b.getDuration();
                }
            }
            return d;
        }

        /** Whole stream duration, ads included. */
        public double sumDuration() {
            double d = 0;
            for (Block b : blocks) {
                d += b.getDuration();
            }
            return d;
        }

        public int getBlockCount() {
            return blocks.size();
        }

        public Block getBlock(int index) {
            // An out-of-range index gives null instead of throwing.
            return index >= 0 && index < blocks.size() ? blocks.get(index) : null;
        }

        public String getVastMetaUrl() {
            return vastMetaUrl;
        }

        /**
         * The index is the count of earlier blocks of the same type, so ads and content are
         * numbered separately: blocks C, A, C, A get indexes 0, 0, 1, 1.
         */
        private Block addBlock(SegmentType type, double startTime, double contentStart) {
            int index = 0;
            for (Block b : blocks) {
                if (b.type == type) {
                    index++;
                }
            }
            Block b = new Block(type, startTime, contentStart, index);
            blocks.add(b);
            return b;
        }
    }

    public static class Block {
        private final SegmentType type;
        private final double startTime;
        private final double contentStart;
        private final int adIndex;
        private boolean skippable = false;
        private final ArrayList<Disc> discs = new ArrayList<>();
        /**
         * Defaults to an empty array; only a break with a tracking list replaces it.
         */
        private JSONArray tracking = new JSONArray();

        Block(SegmentType type, double startTime, double contentStart, int adIndex) {
            this.type = type;
            this.startTime = startTime;
            this.contentStart = contentStart;
            this.adIndex = adIndex;
        }

        public SegmentType getType() {
            return type;
        }

        public boolean isSkippable() {
            return skippable;
        }

        public void setSkippable(boolean skippable) {
            this.skippable = skippable;
        }

        public int getDiscCount() {
            return discs.size();
        }

        public Disc getDisc(int index) {
            return index >= 0 && index < discs.size() ? discs.get(index) : null;
        }

        /**
         * A fresh list in disc order, e.g. [10.0, 20.0] for a 30-second pod with two ads.
         */
        public ArrayList<Double> getDiscDurations() {
            ArrayList<Double> durations = new ArrayList<>();
            for (Disc d : discs) {
                durations.add(d.duration);
            }
            return durations;
        }

        /** Stream time of the block start. */
        public double getStartTime() {
            return startTime;
        }

        /**
         * Sum of the disc durations, recomputed on each call.
         */
        public double getDuration() {
            double d = 0;
            for (Disc disc : discs) {
                d += disc.duration;
            }
            return d;
        }

        /** Content time of the block start. */
        public double getContentStart() {
            return contentStart;
        }

        /** Pod index for ad blocks, chapter index for content blocks. */
        public int getAdIndex() {
            return adIndex;
        }

        public JSONArray getTracking() {
            return tracking;
        }

        private Disc addDisc(double startTime, double elapsedTime) {
            Disc d = new Disc(type, startTime, elapsedTime);
            discs.add(d);
            return d;
        }
    }

    public static class Disc {
        public boolean tracked = false;
        public boolean skippable = false;
        /**
         * Seconds into the ad before skipping is allowed; the builders clamp it at 0.
         */
        public double skipOffsetSec = 0;

        private final SegmentType type;
        private final double startTime;
        private final double elapsedTime;
        /**
         * Grows segment by segment while an HLS playlist is parsed; set once by the other
         * builders.
         */
        private double duration;
        private JSONObject adJson;      // stream cue JSON (HLS)
        private JSONObject adInfo;      // the ad's VAST JSON, when known

        Disc(SegmentType type, double startTime, double elapsedTime) {
            this.type = type;
            this.startTime = startTime;
            this.elapsedTime = elapsedTime;
        }

        public SegmentType getType() {
            return type;
        }

        public JSONObject getAdJson() {
            return adJson;
        }

        /** Ad description for ad discs (adJson, tracking, isSkippable, skipOffset); null for content. */
        public JSONObject toAdInfoJson() {
            if (type != SegmentType.AD) {
                return null;
            }
            // Prefers the VAST JSON, then the cue JSON, then an empty object, so "adJson" is
            // always present in the result.
            JSONObject ad = adInfo != null ? adInfo : (adJson != null ? adJson : new JSONObject());
            JSONObject json = new JSONObject();
            try {
                json.put("adJson", ad.toString());
                JSONArray tracking = ad.optJSONArray("tracking");
                json.put("tracking", tracking != null ? tracking : new JSONArray());
                json.put("isSkippable", skippable);
                // Truncated to whole seconds, e.g. 5.7 becomes 5.
                json.put("skipOffset", (int) skipOffsetSec);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public double getDuration() {
            return duration;
        }

        /** Stream time of the disc start. */
        public double getStartTime() {
            return startTime;
        }

        /** Content time played before this disc. */
        public double getElapsedTime() {
            return elapsedTime;
        }

        /**
         * Keeps the JSON as adInfo even when it is not a full VAST description; skip fields change
         * only when VastAd parses it.
         */
        private void setAd(JSONObject ad) {
            adInfo = ad;
            try {
                VastAd vast = new VastAd(ad);
                skippable = vast.isSkippable;
                skipOffsetSec = Math.max(0, vast.skipOffsetSec);
            } catch (JSONException e) {
                // Not a full VAST ad description: not skippable.
            }
        }
    }

    /** Parses an HLS media playlist. */
    public Playlist parseM3u8(String mediaPlaylist) {
        Playlist playlist = new Playlist();
        // Null input gives an empty playlist with no blocks.
        if (mediaPlaylist == null) {
            return playlist;
        }

        double streamTime = 0;
        double contentTime = 0;
        // Duration from the last EXTINF, applied to the next segment URI and then reset to 0, so a
        // URI without its own EXTINF adds nothing.
        double segmentDuration = 0;
        SegmentType type = SegmentType.CONTENT;
        JSONObject pendingCue = null;
        // Starts true so the first segment opens a disc.
        boolean newDisc = true;
        Block block = null;
        Disc disc = null;

        for (String rawLine : mediaPlaylist.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                // EXTINF may carry a title after a comma; only the number before it is parsed.
                if (comma != -1) {
                    value = value.substring(0, comma);
                }
                try {
                    segmentDuration = Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    AnvtLog.e(TAG, "Bad EXTINF: " + line);
                    segmentDuration = 0;
                }
            } else if (line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
                newDisc = true;
            } else if (line.startsWith(STREAM_INFO_TAG)) {
                String source = attribute(line.substring(STREAM_INFO_TAG.length()), "type");
                // Any type other than ad, including a missing one, counts as content.
                SegmentType newType = "ad".equalsIgnoreCase(source) ? SegmentType.AD : SegmentType.CONTENT;
                if (newType != type) {
                    newDisc = true;
                }
                type = newType;
            } else if (line.startsWith(STREAM_CUE_TAG)) {
                String cue = ANVUtilityFunctions.parseANVStreamCue(line.substring(STREAM_CUE_TAG.length()));
                if (cue != null) {
                    try {
                        pendingCue = new JSONObject(cue);
                        if (playlist.vastMetaUrl == null && pendingCue.has("vast_meta_url")) {
                            playlist.vastMetaUrl = pendingCue.optString("vast_meta_url");
                        }
                        // A cue switches to ad segments even without a stream-info tag, and forces
                        // a new disc so the cue lands on the next segment's disc.
                        type = SegmentType.AD;
                        newDisc = true;
                    } catch (JSONException e) {
                        // A cue that is not valid JSON is logged and changes nothing else.
                        AnvtLog.e(TAG, "Bad stream cue JSON: " + cue);
                    }
                }
            } else if (!line.startsWith("#")) {
                // A media segment URI
                if (block == null || block.type != type) {
                    // A type change starts a new block at the current stream and content times,
                    // and always a new disc in it.
                    block = playlist.addBlock(type, streamTime, contentTime);
                    newDisc = true;
                }
                if (newDisc || disc == null) {
                    disc = block.addDisc(streamTime, contentTime);
                    // The pending cue attaches only to the first disc opened after it.
                    if (pendingCue != null) {
                        disc.adJson = pendingCue;
                        pendingCue = null;
                    }
                    newDisc = false;
                }
                disc.duration += segmentDuration;
                streamTime += segmentDuration;
                // Content time advances only on content segments: content 30 s, ad 15 s, content
                // 20 s gives stream time 65 and content time 50, with the second content block
                // starting at content time 30.
                if (type == SegmentType.CONTENT) {
                    contentTime += segmentDuration;
                }
                segmentDuration = 0;
            }
        }
        return playlist;
    }

    /** The timeline of a client-side VAST ad item: one ad block holding the ad. */
    public Playlist fromVast(Playable playable) {
        Playlist playlist = new Playlist();
        // Both times are 0 because the item is the ad alone, with no content around it.
        Block block = playlist.addBlock(SegmentType.AD, 0, 0);
        Disc disc = block.addDisc(0, 0);
        // Duration comes from the playable, not from the VAST data.
        disc.duration = playable.getAdDurationInSeconds();
        VastAd vast = playable.getVast();
        if (vast != null) {
            disc.skippable = vast.isSkippable;
            disc.skipOffsetSec = Math.max(0, vast.skipOffsetSec);
            try {
                // Only the id and title are kept, so toAdInfoJson reports an empty tracking list
                // for this disc.
                disc.adInfo = new JSONObject()
                        .put("ad_id", vast.getAdID())
                        .put("ad_title", vast.getAdTitle());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * The timeline described by a session JSON with "breaks": [{start, end, break_duration,
     * break_idx, ads: [VAST ad JSON with duration], tracking: [{type, url}]}] (stream times) and
     * "duration" (stream total; else the end of the last break).
     */
    public Playlist parseAdInfo(JSONObject json) throws JSONException {
        JSONArray breaks = json.getJSONArray("breaks");
        List<BreakSpec> specs = new ArrayList<>();
        for (int i = 0; i < breaks.length(); i++) {
            JSONObject b = breaks.getJSONObject(i);
            double start = b.getDouble("start");
            // break_duration wins over end minus start; e.g. start 60 and end 90 give 30.
            double duration = b.has("break_duration") ? b.getDouble("break_duration") : b.getDouble("end") - start;
            specs.add(new BreakSpec(start, duration, b.optJSONArray("ads"), b.optJSONArray("tracking")));
        }
        // Fallback stream length is the end of the last break in array order, e.g. breaks 0+15 and
        // 300+30 give 330.
        double end = specs.isEmpty() ? 0 : specs.get(specs.size() - 1).start + specs.get(specs.size() - 1).duration;
        Playlist playlist = fromBreaks(specs, json.optDouble("duration", end));
        playlist.info = json;
        return playlist;
    }

    /** The timeline of a stream played on a Cast receiver, from its AD_BREAKS message. */
    public Playlist fromCastBreaks(List<ChromecastPlayer.AdBreak> adBreaks, double duration) throws JSONException {
        List<BreakSpec> specs = new ArrayList<>();
        for (ChromecastPlayer.AdBreak b : adBreaks) {
            // Cast breaks carry no tracking, so their blocks keep the empty default.
            specs.add(new BreakSpec(b.startTime, b.duration, b.ads, null));
        }
        return fromBreaks(specs, duration);
    }

    private static class BreakSpec {
        final double start;
        final double duration;
        final JSONArray ads;
        final JSONArray tracking;

        BreakSpec(double start, double duration, JSONArray ads, JSONArray tracking) {
            this.start = start;
            this.duration = duration;
            this.ads = ads;
            this.tracking = tracking;
        }
    }

    private Playlist fromBreaks(List<BreakSpec> breaks, double streamDuration) throws JSONException {
        Playlist playlist = new Playlist();
        double streamTime = 0;
        double contentTime = 0;

        for (BreakSpec b : breaks) {
            // A break that starts at or before the current stream time gets no content before it
            // and is placed at the current stream time.
            if (b.start > streamTime) {
                contentTime = addContent(playlist, streamTime, contentTime, b.start - streamTime);
                streamTime = b.start;
            }
            Block block = playlist.addBlock(SegmentType.AD, streamTime, contentTime);
            if (b.tracking != null) {
                block.tracking = b.tracking;
            }
            // Break time not yet given to an ad.
            double left = b.duration;
            int adCount = b.ads != null ? b.ads.length() : 0;
            for (int i = 0; i < adCount; i++) {
                JSONObject ad = b.ads.getJSONObject(i);
                // Each ad starts where the previous one ended: break start plus the time already
                // used.
                Disc disc = block.addDisc(streamTime + b.duration - left, contentTime);
                // Every ad but the last takes its own duration capped by what is left, and the
                // last takes the remainder: a 30 s break with ads of 10 and 25 gives discs of 10
                // and 20.
                disc.duration = i == adCount - 1 ? left : Math.min(left, ad.optDouble("duration", 0));
                left -= disc.duration;
                disc.setAd(ad);
            }
            if (adCount == 0) {
                // A break with no ads still gets one disc covering its full length, with no ad
                // JSON.
                block.addDisc(streamTime, contentTime).duration = b.duration;
            }
            // Content time does not move across ad breaks.
            streamTime += b.duration;
        }
        // Content after the last break runs to the stream end; nothing is added when the breaks
        // already reach it.
        if (streamDuration > streamTime) {
            addContent(playlist, streamTime, contentTime, streamDuration - streamTime);
        }
        return playlist;
    }

    private double addContent(Playlist playlist, double streamTime, double contentTime, double duration) {
        Block block = playlist.addBlock(SegmentType.CONTENT, streamTime, contentTime);
        block.addDisc(streamTime, contentTime).duration = duration;
        // Returns the content time at the end of the new block so the caller can carry it forward.
        return contentTime + duration;
    }

    /** Value of one key in an HLS attribute list (key=value,key="value"). */
    private static String attribute(String attributes, String key) {
        // The first matching key wins, quotes are stripped from its value, and a missing key gives
        // null.
        for (String pair : attributes.split(",")) {
            int eq = pair.indexOf('=');
            if (eq != -1 && pair.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return pair.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }
}
