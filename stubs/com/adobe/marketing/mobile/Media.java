// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// the Media extension; builds the media/ad break/ad/chapter/QoE info maps and hands out trackers,
// remembered so what they tracked can be read back.
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Media {

    /**
     * Only Video here; the real MediaType also has Audio.
     */
    public enum MediaType {
        Video
    }

    public enum Event {
        AdBreakStart,
        AdBreakComplete,
        AdStart,
        AdComplete,
        ChapterStart,
        ChapterComplete,
        SeekStart,
        SeekComplete,
        BufferStart,
        BufferComplete,
        BitrateChange
    }

    static final String EXTENSION = "Media";

    private static final List<MediaTracker> trackers = new ArrayList<>();

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(EXTENSION);
    }

    public static MediaTracker createTracker() {
        MediaTracker tracker = new MediaTracker();
        // Every tracker is kept in this list so its calls can be read back through getTrackers;
        // the real SDK keeps no such list.
        synchronized (trackers) {
            trackers.add(tracker);
        }
        return tracker;
    }

    public static HashMap<String, Object> createMediaObject(String name, String id, Double length, String streamType, MediaType mediaType) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("media.name", name);
        info.put("media.id", id);
        info.put("media.length", length);
        info.put("media.streamType", streamType);
        info.put("media.type", mediaType.toString().toLowerCase());
        return info;
    }

    public static HashMap<String, Object> createAdBreakObject(String name, Long position, Double startTime) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("adbreak.name", name);
        info.put("adbreak.position", position);
        info.put("adbreak.starttime", startTime);
        return info;
    }

    public static HashMap<String, Object> createAdObject(String name, String adId, Long position, Double length) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("ad.name", name);
        info.put("ad.id", adId);
        info.put("ad.position", position);
        info.put("ad.length", length);
        return info;
    }

    public static HashMap<String, Object> createChapterObject(String name, Long position, Double length, Double startTime) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("chapter.name", name);
        info.put("chapter.position", position);
        info.put("chapter.length", length);
        info.put("chapter.starttime", startTime);
        return info;
    }

    public static HashMap<String, Object> createQoEObject(long bitrate, double startupTime, double fps, long droppedFrames) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("qoe.bitrate", bitrate);
        info.put("qoe.startuptime", startupTime);
        info.put("qoe.fps", fps);
        info.put("qoe.droppedframes", droppedFrames);
        return info;
    }

    /** Trackers created so far, oldest first (recorder of this stand-in). */
    public static List<MediaTracker> getTrackers() {
        synchronized (trackers) {
            return new ArrayList<>(trackers);
        }
    }
}
