/*
 * Translates between player stream positions, which include ad blocks, and content time, which
 * leaves them out, using the parsed playlist's blocks and their discs. It also turns playhead
 * updates into ad and chapter events for an AdSessionListener. updatePlayhead drives it: each call
 * finds the block and disc half a second ahead of the playhead, fires leave and enter events when
 * either changes, and reports the playhead with a skip countdown. seekTo turns a content time into
 * a stream position and may send the player to an unplayed ad block first, holding the real target
 * in pendingSeekTime and pendingSeekBlock until updatePlayhead sees that ad block end. A grace
 * period, counted in content seconds played, decides whether ad blocks reached after a user seek
 * play or are jumped over, and finished ad blocks are marked skippable so they drop out of later
 * ad lists, seek redirects and replays.
 */
package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamTracker {
    private static final String TAG = "StreamTracker";

    /**
     * Set by seekTo and cleared once updatePlayhead gets past its border check; while set,
     * playback is not added to playedSinceSeek, and chapter ends are reported as not natural.
     */
    private boolean userSeeking;
    /**
     * Content seconds counted by updatePlayhead and compared against the configured skip period in
     * isGracePeriodOver; reset to zero when a preroll ends, or any ad block if the config asks for
     * it.
     */
    private double playedSinceSeek;

    private static final float BORDER_TOLERANCE = 0.4f;       // Distance within which a position counts as the start of an empty block.

    private PlaylistParser.Playlist timeline;
    private AdSessionListener listener;
    /**
     * Index of the block the last update settled in; -1 together with currentChapter marks that no
     * update has been handled yet.
     */
    private int currentBlock;

    /**
     * Disc index inside currentBlock; -1 after a block change, so the next chapter comparison
     * always fires disc-enter events.
     */
    private int currentChapter;
    /**
     * Raw position from the last updatePlayhead call, without the half-second lookahead; seekTo
     * and skipAd read it.
     */
    private double playheadPosition;

    private double pendingSeekTime;     // Pending seek position (seek was interrupted by an ad)
    private int pendingSeekBlock;       // Pending seek block (seek was interrupted by an ad)

    public StreamTracker(PlaylistParser.Playlist playlist, AdSessionListener listener) {
        this.timeline = playlist;
        this.listener = listener;
        resetState();
    }

    private void resetState() {
        currentBlock = -1;
        currentChapter = -1;
        pendingSeekTime = -1;
        pendingSeekBlock = -1;
        userSeeking = false;
        // A huge start value makes the grace period count as over until some ad block ends and
        // resets it.
        playedSinceSeek = 1000000;
    }

    public double getTotalDuration() {
        return timeline.getDuration();
    }

    /**
     * Maps a content time to a stream position through findPositionForTime; -1 when the target
     * block has no disc there.
     */
    public double getPositionAt(double time) {
        TrackPosition p = findPositionForTime(time);
        if (p == null) {
            return -1;
        }
        return p.position;
    }

    public boolean seekTo(double time) {
        // Marked before any early return, so even a refused seek stops grace-period counting until
        // the next handled update.
        userSeeking = true;
        if (listener == null) {
            AnvtLog.e(TAG, "Seek request received but the application is gone.");
            return false;
        }
        TrackPosition t = findPositionForTime(time);
        // Locates the current spot with allowAdBlocks false, so the search steps over ad blocks
        // rather than stopping in them.
        TrackPosition c = findPosition(playheadPosition, false);
        if (t == null || c == null){
            return false;
        }

        AnvtLog.d(TAG, "Seek from " + c);
        AnvtLog.d(TAG, "Seek to " + t);

        double currentTime = c.time;
        int currentBlock = c.block;
        double targetTime = t.position;
        double seekContentTime = t.time;
        int targetBlock = t.block;

        //Check if we're on an ad block or not
        PlaylistParser.Block cblk = timeline.getBlock(currentBlock);
        if (cblk == null) {
            AnvtLog.e(TAG, "Unable to determine current block: " + currentBlock);
            return false;
        }
        else {
            //Do not allow seeking during ad blocks.
            if (cblk.getType() == PlaylistParser.SegmentType.AD) {
                AnvtLog.e(TAG, "Unable to seek during ad block");
                return false;
            }
        }

        boolean gracePeriodOver = isGracePeriodOver(currentBlock);

        if(!gracePeriodOver){
            AnvtLog.i(TAG, "Seeking during grace period.");
        }

        // Inside the grace period the seek goes straight to the target, and any ad blocks crossed
        // are not forced; false tells the caller no ad was inserted.
        if(!gracePeriodOver){
            listener.onSeekRequested(targetTime, currentBlock, targetBlock);
            return false;

        }

        //Lookup ad pod at seek position.

        //Find if we need to show an Ad or not.
        PlaylistParser.Block ad = null;
        // Backward seek: scans from the target block up to the current one and takes the first
        // unplayed ad block with discs, so with ads at blocks 2 and 3, a seek from block 4 to
        // block 1 lands on block 2.
        if (seekContentTime < currentTime) {
            for(int block = targetBlock; block <= currentBlock; ++block) {
                PlaylistParser.Block blk = timeline.getBlock(block);
                if (blk != null && !blk.isSkippable() && blk.getType() == PlaylistParser.SegmentType.AD && blk.getDiscCount() > 0) {
                    ad = blk;
                    break;
                }
            }
        }
        else {
            // Forward seek: scans from the target block down to just after the current one, so
            // with ads at blocks 2 and 4, a seek from block 1 to block 5 plays the ad at block 4,
            // the one nearest the target.
            for(int block = targetBlock; block > currentBlock; --block) {
                PlaylistParser.Block blk = timeline.getBlock(block);
                if (blk != null && !blk.isSkippable() && blk.getType() == PlaylistParser.SegmentType.AD && blk.getDiscCount() > 0) {
                    ad = blk;
                    break;
                }
            }
        }

        if(ad != null){
            AnvtLog.i(TAG, "Ad found. Seeking to ad");
            //Have to handle seeking and update the seek target to target position.
            pendingSeekTime = targetTime;
            pendingSeekBlock = targetBlock;
            listener.onSeekRequested(ad.getStartTime(), currentBlock, targetBlock);
            // True tells the caller that an ad was placed ahead of the requested position.
            return true;
        }
        else{
            listener.onSeekRequested(targetTime, currentBlock, targetBlock);
            return false;
        }
    }

    public void updatePlayhead(double playheadPos) {

            // Only small steps (under one second) inside content blocks count toward the grace
            // period, so jumps from seeks add nothing.
            if(!userSeeking && currentBlock != -1){
                PlaylistParser.Block currentBlockIner = timeline.getBlock(currentBlock);
                if (currentBlockIner.getType() == PlaylistParser.SegmentType.CONTENT && Math.abs(playheadPos - playheadPosition) < 1) {
                    playedSinceSeek += Math.abs(playheadPos - playheadPosition);
                }
            }

            // Stored before the listener check so seekTo and skipAd still see the latest position.
            playheadPosition = playheadPos;

        if (listener == null) {
            logError(TAG, "Player is not set!");
            return;
        }

        //On the first update, report ad breaks and stream info.
        if (currentBlock == -1 && currentChapter == -1) {
            reportAdBlocks();
            JSONObject stats = new JSONObject();
            if (timeline != null && timeline.info != null){
                stats = timeline.info;
            }

            listener.onStreamStarted(timeline.getDuration(), stats);

        }

        // Looks half a second ahead so block and disc changes are reported slightly before the
        // playhead reaches them.
        TrackPosition p = findPosition(playheadPos + 0.5, true);
        if (p == null) {
            // Border, don't compute
            AnvtLog.d(TAG, "border, don't compute.");
            // Returning here leaves userSeeking set and the current block unchanged until a later
            // update clears the border zone.
            return;
        }

        int block = p.block;
        int chapter = p.chapter;

        if (block != currentBlock) {
            // Leave the previous block
            if (currentBlock != -1) {
                PlaylistParser.Block curBlk = timeline.getBlock(currentBlock);
                if (curBlk.getType() == PlaylistParser.SegmentType.AD) {
                    // Leaving the preroll (block 0) always restarts the grace period; leaving
                    // midrolls does so only when the config says so.
                    if (currentBlock == 0 || JalvilixConfig.getInstance().video.resetGracePeriodForMidrolls) {
                        playedSinceSeek = 0;
                    }
                    listener.onAdEnded(currentChapter);
                    org.json.JSONArray trackingJson = curBlk.getTracking();
                    listener.onAdPodEnded(trackingJson);

                    // Marking the finished pod skippable keeps it out of later ad lists, seek
                    // redirects and the ad-start path below.
                    curBlk.setSkippable(true);

                    //Report the remaining ad breaks.
                    reportAdBlocks();

                    // A seek cut short by this ad resumes now; currentBlock still names the ad
                    // block being left.
                    if (pendingSeekTime != -1) {
                        int pblock = pendingSeekBlock;
                        double ptime = pendingSeekTime;
                        pendingSeekTime = -1;
                        pendingSeekBlock = -1;
                        listener.onSeekRequested(ptime, currentBlock, pblock);
                    }
                }
                else {
                    // The second argument is true only when the block was left by playback rather
                    // than a user seek.
                    listener.onChapterEnded(curBlk.getAdIndex(), !userSeeking);
                }
            }

            // Enter the new block
            PlaylistParser.Block curBlk = timeline.getBlock(block);

            if (curBlk.getType() == PlaylistParser.SegmentType.AD) {
                boolean gracePeriodCompleted = isGracePeriodOver(block);

                AnvtLog.d(TAG, "Next block is ad:" + gracePeriodCompleted);

                // Only pods not yet played start, and after a user seek only once the grace period
                // is over; otherwise the else branch jumps past the block.
                if (!curBlk.isSkippable() &&
                    gracePeriodCompleted) {
                    int adIndex = curBlk.getAdIndex();
                    int adCount = curBlk.getDiscCount();
                    double adDur = curBlk.getDuration();
                    ArrayList<Double> discDurations = curBlk.getDiscDurations();
                    double[] discDurationArray = new double[discDurations.size()];
                    for(int i = 0; i < discDurationArray.length; ++i) {
                        discDurationArray[i] = discDurations.get(i);
                    }
                    String adType = "midroll";
                    if (block == 0) {
                        adType = "preroll";
                    } else if (block == timeline.getBlockCount() - 1) {
                        adType = "postroll";
                    }
                    double startTime = curBlk.getContentStart();

                    org.json.JSONArray trackingJson = curBlk.getTracking();

                    listener.onAdPodStarted(adIndex, adCount, adDur, discDurationArray, adType, startTime, trackingJson);
                }
                else {
                    // Skipped ad block that is the last block: the player is sent to its end and
                    // the playhead is reported as the full duration, and currentBlock is left
                    // unchanged.
                    if(block + 1 > timeline.getBlockCount()){
                        return;
                    }
                    else if(block + 1 == timeline.getBlockCount()){
                        double contentStartTime = timeline.getBlock(block).getStartTime() + timeline.getBlock(block).getDuration();
                        listener.onSeekRequested(contentStartTime, block, block);
                        listener.onAdPlayhead(timeline.getDuration(), timeline.getDuration(), playheadPos,
                                block, chapter, -1);

                        return;
                    }
                    else{
                        // Recording the next block as current means the later update that lands in
                        // it sees no block change.
                        block = block + 1;
                        double startTime = timeline.getBlock(block).getStartTime();

                        listener.onSeekRequested(startTime, block, block);
                    }
                }
            } else {
                int nextBlockIndex = curBlk.getAdIndex();
                double nextBlockDur = curBlk.getDuration();
                double startTime = curBlk.getContentStart();
                listener.onChapterStarted(nextBlockIndex, nextBlockDur, startTime);
            }
            currentBlock = block;
            currentChapter = -1;
        }

        // Cleared only after a position was resolved, so the block-entry logic above still saw the
        // seek.
        userSeeking = false;
        // Send "disc exit" to the previous chapter marker
        // Send "disc enter" to the current chapter marker
        PlaylistParser.Block blk = timeline.getBlock(block);

        if (currentChapter != chapter) {
            // Send "disc exit" to the previous chapter marker
            if (currentChapter != -1) {
                // Disc exit: onAdEnded fires at most once per disc, since the tracked flag is set
                // right after.
                PlaylistParser.Disc prevDisc = blk.getDisc(currentChapter);
                if(prevDisc != null) {
                    if (prevDisc.getType() == PlaylistParser.SegmentType.AD && !prevDisc.tracked) {
                        listener.onAdEnded(currentChapter);
                    }
                    prevDisc.tracked = true;
                }
            }

            // Send "disc enter" to the current chapter marker
            currentChapter = chapter;
            PlaylistParser.Disc disc = blk.getDisc(chapter);
            if(disc == null){
                return;
            }

            JSONObject adJSON = disc.getAdJson();
            // A disc whose ad JSON has an ad_count above zero starts a VAST ad, but only on its
            // first entry; later entries see tracked set.
            if (adJSON != null && adJSON.optInt("ad_count", 0) > 0) {
                int adIndex = blk.getAdIndex();
                int adCount = blk.getDiscCount();
                double adDur = blk.getDuration();
                double startTime = blk.getContentStart();
                String adType = "midroll";
                if (block == 0) {
                    adType = "preroll";
                } else if (block == timeline.getBlockCount() - 1) {
                    adType = "postroll";
                }

                ArrayList<Double> discDurations = blk.getDiscDurations();
                double[] durArray = new double[discDurations.size()];
                for(int i = 0; i < durArray.length; ++i) {
                    durArray[i] = discDurations.get(i);
                }

                if(!disc.tracked) {
                    AnvtLog.d("ANVHLS", "onVastAdStarted time:" + playheadPos);
                    listener.onVastAdStarted(disc.getAdJson(), adIndex, adCount, startTime, adDur, adType, durArray, chapter, disc.getDuration());
                }
            }

            //Send ad info only for discs inside ad blocks.
            JSONObject autoCloseJson = disc.toAdInfoJson();
            // Unlike the VAST event, this fires on every entry into an ad disc that yields ad
            // info, tagged preroll, midroll or postroll by block index.
            if (autoCloseJson != null && blk.getType() == PlaylistParser.SegmentType.AD) {
                double discDur = disc.getDuration();
                try {
                    String adType = "midroll";
                    if (block == 0) {
                        adType = "preroll";
                    } else if (block == timeline.getBlockCount() - 1) {
                        adType = "postroll";
                    }
                    autoCloseJson.put("type", adType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listener.onAdStarted(chapter, discDur, autoCloseJson);
            }
        }

        // Stays -1 outside skippable ad discs; otherwise it is the seconds left before a skip is
        // allowed, never below zero.
        double skipTime = -1;
        if(blk != null && blk.getType() == PlaylistParser.SegmentType.AD){
            PlaylistParser.Disc disc = blk.getDisc(currentChapter);
            if(disc != null && disc.skippable){
                // p.position includes the half-second lookahead: disc start 100, playhead 102,
                // offset 5 gives 5 - 2.5 = 2.5 seconds left.
                double adPlayTime = p.position - disc.getStartTime();
                skipTime = disc.skipOffsetSec - adPlayTime;

                if(skipTime < 0){
                    skipTime = 0;
                }
            }
        }

        // p.time is content time, so it stays frozen during ads and the player position is sent
        // along separately.
        listener.onAdPlayhead(p.time, timeline.getDuration(), playheadPos, block, chapter, skipTime);
    }

    /**
     * Reports every unplayed ad block that has discs, as content start times and as percentages of
     * the total duration.
     */
    private void reportAdBlocks() {
        //Post ad blocks events
        if(listener == null){
            AnvtLog.e(TAG, "Seek request received but the application is gone.");
            return;
        }
        int blockCount = timeline.getBlockCount();


        ArrayList<Integer> breaks = new ArrayList<Integer>();

        for(int i = 0; i < blockCount; ++i)
        {
            PlaylistParser.Block blk = timeline.getBlock(i);
            Boolean isAdv = blk.getDiscCount() > 0;
            if(blk.getType() == PlaylistParser.SegmentType.AD && isAdv && !blk.isSkippable())
            {
                breaks.add(i);
            }
        }

        double[] startTimes = new double[breaks.size()];
        double[] startPos = new double[breaks.size()];

        double duration = timeline.getDuration();
        int k = 0;
        double startTime = 0;
        for(int i : breaks) {
            PlaylistParser.Block blk = timeline.getBlock(i);
            startTime = blk.getContentStart();
            startTimes[k] = startTime;

            // Content start 300 in a 1200-second stream gives 0.25, sent as 25.0.
            double pos = startTime/duration;

            startPos[k] = pos * 100.0;
            ++k;

        }

        listener.onAdListReceived(startTimes, startPos);

    }

    private void logError(String tag, String msg) {
        System.err.println(tag + " " + msg);
    }

    /**
     * Pairs content time with stream position for one block and disc; findPosition fills it from a
     * position and findPositionForTime from a time.
     */
    private class TrackPosition {
        double time;
        double position;    // corrected position: the time where the chapter sould start playing when seeking. Same as time, except of discontinuities chapters
        int block;
        int chapter;
        double progress;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%.2f/%.2f blck:%d disc:%d (%.2f)", time, position, block, chapter, progress);
        }
    }

    /**
     * With allowAdBlocks set, ad blocks may be returned and positions within 0.2 seconds of the next
     * block's start return null. Without it, the search skips past ad blocks, so the result is
     * always content or the last block.
     */
    private TrackPosition findPosition(double playheadPos, boolean allowAdBlocks) {
        TrackPosition r = new TrackPosition();
        r.position = playheadPos;

        // Search for the block
        int block = 0;
        if (allowAdBlocks) {
            // Moves on while the next block starts strictly before the position, so a position
            // exactly at a block start still falls in the earlier block.
            while (block < timeline.getBlockCount() - 1 && timeline.getBlock(block + 1).getStartTime() < playheadPos) {
                block++;
            }
        } else {
            // The ad condition has no upper bound check, so this relies on the last block not
            // being an ad when allowAdBlocks is false.
            while ((block < timeline.getBlockCount() - 1 && timeline.getBlock(block + 1).getStartTime() < playheadPos) ||
                    timeline.getBlock(block).getType() == PlaylistParser.SegmentType.AD) {
                block++;
            }
        }

        if (allowAdBlocks) {
            // Check if we're at the border
            if (block > 0) {
                PlaylistParser.Block blk = timeline.getBlock(block - 1);
                // A zero-length block starting within the tolerance is chosen over the one after
                // it, so empty blocks are still entered and their events fire.
                if (Math.abs(blk.getStartTime() - playheadPos) < BORDER_TOLERANCE && blk.getDuration() == 0) {
                    block = block - 1;
                }
            }
        }

        if (allowAdBlocks) {
            // Within 0.2 seconds of the next block the result is null, leaving the caller to wait
            // for an update past the border.
            if (block < timeline.getBlockCount() - 1 && Math.abs(timeline.getBlock(block+1).getStartTime() - playheadPos) < 0.20) {
                // Too close to the next block's border
                return null;
            }
        }

        r.block = block;
        PlaylistParser.Block blk = timeline.getBlock(block);

        // Search for the chapter
        int chapter = 0;
        // Same strict comparison as the block search, applied to disc start positions inside the
        // block.
        while(chapter < blk.getDiscCount() - 1 && blk.getDisc(chapter + 1).getStartTime() < playheadPos) {
            chapter++;
        }
        r.chapter = chapter;

        // Compute the time
        PlaylistParser.Disc chp = blk.getDisc(chapter);
        if (chp != null) {

            // Disc at position 130 with elapsed content time 100 and position 145 gives time 115;
            // inside an ad block it stays 100.
            double t = chp.getElapsedTime();
            if (blk.getType() != PlaylistParser.SegmentType.AD) {
                // Outside ads, add the time already played into the chapter
                t += playheadPos - chp.getStartTime();
            }
            r.time = t;
        }

        return r;
    }

    /**
     * Inverse of findPosition: turns content time into a stream position, always landing in a
     * non-ad block.
     */
    private TrackPosition findPositionForTime(double time) {
        // Targets within three seconds of the end are pulled back, so in a 600-second stream a
        // request for 599 becomes 597.
        if (time > timeline.getDuration() - 3) {
            time = timeline.getDuration() - 3;
        }

        TrackPosition r = new TrackPosition();
        r.time = time;

        // Search for the block and correct time
        int block = 0;
        // Blocks are compared by content start, which leaves out ad time, and ad blocks are always
        // stepped past.
        while ((block < timeline.getBlockCount() - 1 && timeline.getBlock(block + 1).getContentStart() < time) ||
                (timeline.getBlock(block).getType() == PlaylistParser.SegmentType.AD)) {
            block++;
        }
        r.block = block;

        PlaylistParser.Block blk = timeline.getBlock(block);

        // Search for the chapter
        int chapter = 0;

        // Discs are chosen by elapsed content time, mirroring the position search in findPosition.
        while(chapter < blk.getDiscCount() - 1 && blk.getDisc(chapter + 1).getElapsedTime() < time) {
            chapter++;
        }
        r.chapter = chapter;

        // Compute the position
        PlaylistParser.Disc chp = blk.getDisc(chapter);
        if (chp == null) {
            AnvtLog.e(TAG, "Unable to find chapter. ");
            return null;
        }

        // Content time 115 in a disc with elapsed time 100 starting at 130 gives position 145, the
        // exact reverse of findPosition.
        double playheadPos = chp.getStartTime();
        if (blk.getType() != PlaylistParser.SegmentType.AD) {
            playheadPos += time - chp.getElapsedTime();
        }
        r.position = playheadPos;

        return r;
    }

    /**
     * True means an ad block reached now should play rather than be jumped over.
     */
    private boolean isGracePeriodOver(int block) {
        if(block == 0){
            return true;
        }

        // Natural playback bypasses the grace period unless the config extends it to natural
        // playback.
        boolean isNaturalPlayback = !userSeeking && !JalvilixConfig.getInstance().video.applyGracePeriodtoNaturalPlayback;

        //First ad or player managed playback.
        if(isNaturalPlayback){
            return true;
        }
        else{
            // Strictly greater: playback exactly equal to the configured period still counts as
            // inside the grace period.
            return playedSinceSeek > JalvilixConfig.getInstance().video.adPolicySkipAdPodsPeriod;
        }
    }

    /**
     * Performs a skip only if the current disc is skippable and its skip offset has passed;
     * returns whether a seek was issued.
     */
    public boolean skipAd(String type) {
        PlaylistParser.Block cblk = timeline.getBlock(currentBlock);
        PlaylistParser.Block next = timeline.getBlock(currentBlock + 1);

        if(cblk == null){
            return false;
        }

        PlaylistParser.Disc cdisc = cblk.getDisc(currentChapter);
        PlaylistParser.Disc ndisc = cblk.getDisc(currentChapter + 1);

        if(cdisc == null){
            return false;
        }

        // Uses the stored playhead without the lookahead, so this can trail the countdown from
        // updatePlayhead by about half a second.
        boolean skip = ((playheadPosition - cdisc.getStartTime()) > cdisc.skipOffsetSec);

        if (listener != null && cdisc.skippable && skip) {
            // For type "ad" the skip goes to the next disc of the same pod; otherwise, or on the
            // pod's last disc, it leaves the block.
            if(ndisc != null && type.equalsIgnoreCase("ad")){
                listener.onSeekRequested(ndisc.getStartTime(), currentBlock, currentBlock);
            }
            else if(next != null){
                listener.onSeekRequested(next.getStartTime(), currentBlock, currentBlock + 1);
            }
            else {
                // With no following block the seek goes to the playlist's summed duration.
                listener.onSeekRequested(timeline.sumDuration(), currentBlock, currentBlock + 1);
            }
            //Let's publish an event.
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_SKIPPED, null);
            return true;
        }

        return false;
    }
}
