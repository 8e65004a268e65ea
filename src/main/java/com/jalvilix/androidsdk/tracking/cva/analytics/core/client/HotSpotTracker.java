/*
 * Feed update with the playhead on each tick and call refresh when a report is due. Seconds go
 * into two sorted sets: pending, which refresh empties, and watched, which is kept for the
 * object's whole life. Small forward steps fill in the seconds between ticks, while jumps record
 * only the new position. ranges compresses a set into "start-end" runs for both the hot spots and
 * the summary.
 */
package com.jalvilix.androidsdk.tracking.cva.analytics.core.client;

import java.util.TreeSet;

/**
 * Records which seconds of the video were played. refresh() turns the seconds played since the
 * previous refresh into the hot spot list, ranges "start-end" of seconds joined by ",", e.g.
 * "0-9,30-34".
 */
public class HotSpotTracker {
    // A step larger than this between two updates is a seek, not play.
    private static final long MAX_PLAY_STEP = 2;

    private final TreeSet<Long> pending = new TreeSet<Long>();
    private final TreeSet<Long> watched = new TreeSet<Long>();
    private long lastPlay = -1;
    private long maxTime = 0;
    private String hotSpots = "";

    /**
     * @param play playhead position in seconds
     * @param max  length of the video in seconds, 0 when unknown
     */
    public void update(long play, long max) {
        if (max > 0) {
            maxTime = max;
        }
        // With lastPlay 10, play 12 adds 11 and 12, while play 20 (a step of 10) or play 8
        // (backwards) adds only that second. The first update (lastPlay -1) adds only play.
        long from = (lastPlay >= 0 && play > lastPlay && play - lastPlay <= MAX_PLAY_STEP) ? lastPlay + 1 : play;
        for (long sec = from; sec <= play; sec++) {
            pending.add(sec);
            watched.add(sec);
        }
        lastPlay = play;
    }

    public void refresh() {
        hotSpots = ranges(pending);
        // getHotSpots returns this same string until the next refresh.
        pending.clear();
    }

    public String getHotSpots() {
        return hotSpots;
    }

    public String getSummary() {
        String summary = "watched " + watched.size() + " s";
        if (maxTime > 0) {
            // Integer division: 45 seconds watched of 120 gives 37%.
            summary += " of " + maxTime + " s (" + (watched.size() * 100 / maxTime) + "%)";
        }
        return summary + " in " + ranges(watched);
    }

    private static String ranges(TreeSet<Long> seconds) {
        StringBuilder out = new StringBuilder();
        long start = -1;
        long end = -1;
        for (long sec : seconds) {
            // Sorted input lets a run grow by one step at a time: {0,1,2,5} gives "0-2,5-5", so a
            // single second appears as "5-5".
            if (start >= 0 && sec == end + 1) {
                end = sec;
                continue;
            }
            if (start >= 0) {
                out.append(out.length() > 0 ? "," : "").append(start).append('-').append(end);
            }
            start = sec;
            end = sec;
        }
        if (start >= 0) {
            out.append(out.length() > 0 ? "," : "").append(start).append('-').append(end);
        }
        return out.toString();
    }
}
