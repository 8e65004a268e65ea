/*
 * Turns the player's data, internal and video events into calls on a Media tracker from the Adobe
 * mobile SDK. A shared PlaybackState decides which session, chapter, ad break, ad, play, pause,
 * seek and buffer events may be sent, and in what order. Construction reads the configuration,
 * registers the extensions, starts MobileCore and creates the tracker. Load data events start a
 * session from bundle fields, and live program metadata ends the current session and starts a new
 * chapter. Every outgoing event goes through fireAnalyticsEvent, which drops events while nothing
 * is loaded or the tracker is null. finishCurrentEvent closes any open chapter, ad and pending
 * break before the next one begins, and release or a video error drops the tracker one second
 * later on the main looper.
 */
package com.jalvilix.androidsdk.adobe;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.player.ExoPlaybackController;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *     Plugin for Adobe Experience analytics platform
 */
public class AdobeExperiencePlugin extends JalvilixEventListener {
    /**
     * Outgoing events; each value is sent only through fireAnalyticsEvent, and values without a
     * case in its switch (APPLICATION_ERROR, TIMED_METADATA) are only logged there.
     */
    private enum PlayerEvent {
        VIDEO_LOAD,VIDEO_UNLOAD,PLAY,PAUSE,
        SEEK_START,SEEK_COMPLETE,BUFFER_START,BUFFER_COMPLETE,VIDEO_COMPLETE,
        AD_START,AD_COMPLETE, AD_BREAK_START, AD_BREAK_COMPLETE,
        CHAPTER_START, CHAPTER_COMPLETE,
        BITRATE_CHANGE,APPLICATION_ERROR, VIDEO_ERROR,TIMED_METADATA
    }

    /**
     * Flags that every handler reads and writes; videoLoaded gates almost every send, and
     * adBreakPending marks an open ad break that the next finishCurrentEvent should complete.
     */
    class PlaybackState {
        boolean videoLoaded, playing, adPlaying;
        boolean chapterActive, playStarted, adBreakPending, adBreakActive;
        String errorCode = "";
        boolean seekPending;


        /**
         * Starting values are set only in reset, so construction and resetState agree on them.
         */
        PlaybackState() {reset();}

        void reset() {
            videoLoaded=playing=chapterActive=playStarted=false;
            adPlaying=adBreakPending=adBreakActive=false;
            errorCode="";
            seekPending=false;
        }
    }

    /**
     * One instance for the plugin's lifetime; resetState clears it in place rather than replacing
     * it.
     */
    private PlaybackState playbackState = new PlaybackState();
    /**
     * Wall-clock millis at which a live video started waiting for program metadata; 0 means no
     * timer runs, and the playhead handler compares it against the configured lookup timeout.
     */
    private long metadataRequestTime;

    private String metadata;

    private static final String LOG_TAG="AdobeExperienceManager";
    /**
     * Sees every data event before this class does and supplies the field overrides and metadata
     * maps used when building tracker objects.
     */
    private final AdobeDataHelper dataHelper;
    //Holds configuration parameters
    private ConfigParams config;
    //Information used to track VastVOD content
    private VideoInfo videoInfo ;
    //Information used to track VastVOD ads
    private AdInfo adInfo ;
    //Information used to track quality of experience
    private QoeInfo qoeInfo ;
    //Chapter info used to track VastLive chapters(live-correlated metadata)
    private ChapterInfo chapterInfo;
    /**
     * Assigned only in initMobileCore and set to null in releaseTracker, so once released this
     * instance sends nothing more; every send checks it for null.
     */
    private MediaTracker tracker;

    /**
     * Quality of experience info
     */
    private class QoeInfo {
        /**
         * startupTime and frameRate are passed unchanged into the QoE object; bitrate is
         * overwritten by each bitrate change event.
         */
        private long startupTime, bitrate;
        private double frameRate;
        private QoeInfo() {reset();}
        private void reset() {
            startupTime = 0;
            frameRate = 30;
            bitrate = 1024 * 1024;  //Default to 1 Mbps
        }
    }

    private class ChapterInfo {
        /**
         * A duration of -1 means unknown; buildChapterObject sends 0 in that case.
         */
        private Double duration;
        private Long number;
        private double startTime;
        public String name,id;


        private ChapterInfo() {reset();}

        private void reset() {
            duration = -1.0d;
            number = 0L;
            startTime = 0;
            // Placeholder name and id that stay in use until program metadata supplies real
            // values.
            name = "videoName";
            id = "uploadId";
        }
    }

    /**
     * Unlike the other info classes it has no constructor calling reset, so its fields hold Java
     * defaults (0, 0.0, null) until resetState first runs.
     */
    private class AdInfo {
        /**
         * adBreakPosition is the 1-based pod number within the content, and adPosition is the
         * 1-based ad number within the current break.
         */
        long adBreakPosition;
        long adPosition;
        double adDuration;
        String adId;
        String adName;

        private void reset() {
            adBreakPosition = 0;
            adPosition = 0;
            adDuration = 1;
            adId = "adId";
            adName = "adName";
        }
    }

    private class VideoInfo {
        String name;
        String id;
        double playhead;
        double duration;
        boolean isVod;
        /**
         * Holds -1 after reset, epoch millis when the load succeeds, and the elapsed millis from
         * load to start once VIDEO_STARTED arrives.
         */
        long loadTime;

        private VideoInfo() {reset();}

        private void reset() {
            playhead = 0;
            duration = 0;
            isVod = false;
            loadTime = -1;
            name = "videoName";
            id = "uploadId";
        }
    }

    /**
     * Reads the configuration singleton once, when the plugin is built; a null griffonUrl turns
     * the Assurance extension and session off.
     */
    private class ConfigParams {
        private final String appId,griffonUrl ;
        private Integer debugLevel;

        {
            appId=JalvilixConfig.getInstance().adobeExperienceConfig.getParam(JalvilixConfig.AdobeExperienceParams.adobeAppId.toString());
            griffonUrl =JalvilixConfig.getInstance().adobeExperienceConfig.getParam(JalvilixConfig.AdobeExperienceParams.griffonUrl.toString());
            // Used as an index into LoggingMode.values(), so it must be non-null and within that
            // enum's range, or initMobileCore throws.
            debugLevel = JalvilixConfig.getInstance().adobeExperienceConfig.debugLevel;
        }
    }

    /**
     * config has to exist before initMobileCore reads it, and the info objects exist before any
     * event can arrive.
     */
    public AdobeExperiencePlugin() {
        dataHelper = new AdobeDataHelper();
        config = new ConfigParams();
        videoInfo = new VideoInfo();
        adInfo = new AdInfo();
        qoeInfo = new QoeInfo();
        chapterInfo = new ChapterInfo();
        initMobileCore();
    }
    private void initMobileCore() {
        // The stored context must be an Application instance, or this cast throws
        // ClassCastException.
        MobileCore.setApplication(((Application) JalvilixConfig.getInstance().context.get()));
        MobileCore.setLogLevel(LoggingMode.values()[config.debugLevel]);
        try {
            // Extensions are registered before MobileCore.start, and the app id and Assurance
            // session are only applied inside the start callback.
            if(config.griffonUrl !=null) {
                Assurance.registerExtension();
            }
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();
            MobileCore.start(appCallback -> {
                MobileCore.configureWithAppID(config.appId);
                //Start an Assurance session when a griffon url is configured
                if(config.griffonUrl !=null) Assurance.startSession(config.griffonUrl);
            });
        } catch (InvalidInitException e) {
            // A failed start is only logged; the tracker below is still created.
            AnvtLog.d(LOG_TAG, e.toString());
        }
        tracker = Media.createTracker();
    }
    //*********************************
    // Player Event helpers
    //**********************************
    private void markVideoLoaded() {
        // Guards against a second session start; a repeated load call is logged and changes
        // nothing.
        if(playbackState.videoLoaded) {
            AnvtLog.e(LOG_TAG,"fireVideoLoad() called event though video is already loaded!");
            return;}
        // playing is set before the load is sent, so a later VIDEO_PAUSED sends PAUSE and
        // VIDEO_RESUMED sends PLAY only after a pause.
        playbackState.videoLoaded=true; playbackState.playing=true;
        fireAnalyticsEvent(PlayerEvent.VIDEO_LOAD);
    }
    private void completeVideoIfLoaded() {
        // Closes any open chapter or ad and then marks the content complete; the session itself
        // stays open until unloadVideo.
        if(playbackState.videoLoaded) {
            finishCurrentEvent();
            fireAnalyticsEvent(PlayerEvent.VIDEO_COMPLETE);
        }
    }
    private void unloadVideo() {
        // The session end must be sent while videoLoaded is still true, because fireAnalyticsEvent
        // drops every other event once it is false.
        if(!playbackState.videoLoaded) {
            AnvtLog.e(LOG_TAG,"fireVideoUnload() called but video not loaded yet!");
            return;
        }
        fireAnalyticsEvent(PlayerEvent.VIDEO_UNLOAD);
        // Clearing videoLoaded first keeps resetState from calling back into finishCurrentEvent
        // and unloadVideo.
        playbackState.videoLoaded=false;
        resetState();
    }
    /**
     * Closes whatever is open before a new chapter, ad, break or completion starts: PLAY once per
     * session, then chapter, ad, and ad break.
     */
    private void finishCurrentEvent() {
        if (!playbackState.videoLoaded){
            AnvtLog.e(LOG_TAG, "finishCurrentEvent before video load");
            return;
        }
        AnvtLog.d(LOG_TAG,"AdobeExperience: IsChapter: " + playbackState.chapterActive + "\tisAd: "+ playbackState.adPlaying);

        // Sends PLAY the first time content is closed in a session, so the tracker never sees
        // chapter or ad events before a play.
        if (!playbackState.playStarted) {
            fireAnalyticsEvent(PlayerEvent.PLAY);
            playbackState.playStarted =true;
        }
        if (playbackState.chapterActive)
            fireAnalyticsEvent(PlayerEvent.CHAPTER_COMPLETE);
        // AD_COMPLETE is dropped inside fireAnalyticsEvent unless an ad break is active.
        if (playbackState.adPlaying)
            fireAnalyticsEvent(PlayerEvent.AD_COMPLETE);
        // A break completes only when it is active and a PLAY during an ad or a content start has
        // marked it pending; the pending mark is cleared either way.
        if (playbackState.adBreakActive && playbackState.adBreakPending)
            fireAnalyticsEvent(PlayerEvent.AD_BREAK_COMPLETE);
        playbackState.adBreakPending =false;

    }
    
    /**
     * Breaks count again from 0, so the next pod becomes 1, and chapters restart at 1.
     */
    private void resetAdAndChapterCounters() {
        adInfo.adBreakPosition=0L;
        chapterInfo.number=1L; //Chapter starts from 1
    }
    /**
     * Refuses to start while a chapter is open, so every CHAPTER_START is matched by a completion
     * or by a cross-block seek clearing the flag.
     */
    private void startChapter() {
        if(playbackState.chapterActive) {
            AnvtLog.e(LOG_TAG,"Chapter has already started. Cannot fire chapter start");
            return;
        }
        //Cannot send hb till AdobeExperience is initialized
        if (tracker == null)  {
            AnvtLog.d(LOG_TAG,"AdobeExperience event: CHAPTER_START is not fired because vplugin is not initialized yet");
            return;
        }
        // Any open ad or break is closed before the chapter starts, and CHAPTER_START then sets
        // chapterActive.
        finishCurrentEvent();
        fireAnalyticsEvent(PlayerEvent.CHAPTER_START);
    }
    /**
     * Method to handle metadata event
     * @param metadata the json metadata string
     */
    private void handleMetadata(String metadata){
        // Live program change: ends the current session, parses the new event, starts a new
        // session and chapter. For example, an event with ts_broadcast_start "1000" and
        // ts_broadcast_end "4600" gives a chapter and video duration of 3600. The unload resets
        // chapterInfo and videoInfo before parsing, so the parsed title and id survive only on the
        // chapter. The new session is started with the reset video name and id.
        JSONObject mdJson;
        try {
            mdJson = new JSONObject(metadata);
            // completeVideoIfLoaded sends the completion, then unloadVideo ends the session and
            // resets all info objects.
            if(playbackState.videoLoaded) {
                //Complete current VOD video
                completeVideoIfLoaded();
                unloadVideo();
            }
            // After an unload chapterActive is already false, so this only closes a chapter that
            // is still open.
            if(playbackState.chapterActive)
                //Complete current chapter
                finishCurrentEvent();
            //Reset info
            resetAdAndChapterCounters();
            JSONObject eventJson = mdJson.optJSONObject("event");

            // Without an "event" object the counters are reset but no session or chapter is
            // started.
            if(eventJson == null) {
                AnvtLog.e(LOG_TAG,"AdobeExperience is unable to parse event metadata ");
                return;
            }

            //Parse metadata for use in chapter tracking
            if(eventJson.has("def_title"))
                chapterInfo.name = eventJson.getString("def_title");
            if(eventJson.has("upload_id"))
                chapterInfo.id = eventJson.getString("upload_id");

            //Set chapter duration
            if(eventJson.has("ts_broadcast_start") && eventJson.has("ts_broadcast_end"))
                chapterInfo.duration = getBroadcastDuration(eventJson);


            // Always true after the unload above, so a session restarts with the broadcast length
            // as its duration.
            if(!playbackState.videoLoaded) {
                videoInfo.duration = getBroadcastDuration(eventJson);
                markVideoLoaded();
            }
            //Start chapter
            startChapter();
        } catch (JSONException e) {
            // Parse failures are only printed; any unload or counter reset done before the failure
            // stays in effect.
            e.printStackTrace();
        }
    }
    /**
     * Returns end minus start parsed from the two timestamp strings, in their own units. A missing
     * key gives an empty string, parseDouble throws, and the result is 0.
     */
    double getBroadcastDuration(JSONObject eventJson) {
        String start = eventJson.optString("ts_broadcast_start");
        String end = eventJson.optString("ts_broadcast_end");
        try {
            Double startTime = Double.parseDouble(start);
            Double endTime = Double.parseDouble(end);
            if(startTime!=null && endTime!=null)
                return endTime-startTime;
            else return videoInfo.duration;
        } catch (NumberFormatException e){
            AnvtLog.d(LOG_TAG,e.toString());
        }
        return 0;
    }
    /**
     * Start Ad
     */
    private void fireAdStart() {
        // Ads are reported only inside a loaded session; AD_START then sets adPlaying so the next
        // finishCurrentEvent closes the ad.
        if (!playbackState.videoLoaded){
            AnvtLog.e(LOG_TAG, "fireAdStart before video load");
            return;
        }

        if (tracker == null)  {
            AnvtLog.d(LOG_TAG,"AdobeExperience event: AD_START is not fired. AdobeExperience library not initialized.");
            return;
        }
        fireAnalyticsEvent(PlayerEvent.AD_START);
    }
    /**
     * Defers the release by 1000 ms on the main looper, so it can be called from any thread.
     * Repeated calls post repeated tasks, and later ones find the tracker null and do nothing.
     */
    private synchronized void scheduleTrackerReset() {
        new Handler(Looper.getMainLooper())
                .postDelayed(this::releaseTracker,1000);
    }
    private void releaseTracker() {
        // Ends any open session before the tracker is dropped, because once it is null these sends
        // would be ignored.
        if (tracker!=null) {
            if(playbackState.videoLoaded) {
                completeVideoIfLoaded();
                unloadVideo();
            }
            tracker=null;
        }
    }

    /**
     * Always returns false. The helper handles each data event first, so its metadata is current
     * before a session is started here.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String url, Bundle bundle) {
        AnvtLog.d(LOG_TAG,"onDataEvent " + dataEvent + " " + bundle);
        //Track AdobeExperience config hbData
        dataHelper.onDataEvent(dataEvent,url,bundle);
        if(dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // A new load ends any session still open and clears all info before the bundle is
            // read.
            resetState();
            // Epoch millis here; VIDEO_STARTED turns this into the elapsed load time.
            videoInfo.loadTime =new Date().getTime();
            readVideoBundle(bundle);
            markVideoLoaded();
        } else if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE) {
            // VIDEO_ERROR is one of two events sent without a loaded video, and sending it
            // schedules the tracker release.
            playbackState.errorCode=ErrorCode.LOAD_FAILURE.toString();
            fireAnalyticsEvent(PlayerEvent.VIDEO_ERROR);
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            // Stops the live metadata timer, so the playhead handler will not force a session
            // start.
            metadataRequestTime =0;
            String metadata=bundle.getString("metaDataString");
            handleMetadata(metadata);
            //Reset ad break pod position
            adInfo.adBreakPosition=0L;
        }
        return false;
    }
    
    /**
     * Precedence for the VOD flag is curIsVod, then isVod, then true. A bundle with only
     * isVod=false gives false, and curIsVod=true overrides any isVod.
     */
    private void readVideoBundle(Bundle bundle) {
        if (bundle.containsKey("isVod") || bundle.containsKey("curIsVod") )
            videoInfo.isVod=bundle.getBoolean("curIsVod",bundle.getBoolean("isVod",true));

        if (bundle.containsKey("videoJson")){
            try {
                // The key can be present with a null value; then duration is 0 and the name and id
                // keep their reset placeholders.
                if (bundle.getString("videoJson")==null) {
                    videoInfo.duration = 0;
                    videoInfo.isVod=bundle.getBoolean("isVod",true);
                } else {
                    JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
                    videoInfo.duration = 0;
                    videoInfo.name=videoJson.optString("def_title");
                    videoInfo.id=videoJson.optString("upload_id");
                    String videoType = videoJson.optString("video_type");
                    if (videoType != null && !videoType.isEmpty()) {
                        // A non-empty video_type overrides the bundle flag; only "2" makes the
                        // video live.
                        videoInfo.isVod = !videoType.equalsIgnoreCase("2"); // 2 means LIVE
                    }

                    if (videoInfo.isVod) {
                        videoInfo.duration = videoJson.optInt("duration", 0);
                    }else {
                        // 24*60*60 = 86400 seconds are reported as the length of live content.
                        videoInfo.duration = 24*60*60;//Default live to 24hours
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // Without videoJson the name and id come straight from the bundle, with its own
            // defaults.
            videoInfo.duration = 0;
            videoInfo.name=bundle.getString("def_title","videoname");
            videoInfo.id=bundle.getString("upload_id","videoid");
        }
    }
    /**
     * When the seek crosses blocks the chapter flag is cleared without sending CHAPTER_COMPLETE,
     * so the next startChapter is not refused.
     */
    private synchronized void clearEventStates(boolean seekFromAd) {
        AnvtLog.d(LOG_TAG,"AdobeExperience clear event states: "+seekFromAd);
        if (seekFromAd) {
            playbackState.chapterActive=false;
        }
    }

    @Override
    //Handle non data events
    public boolean onEvent(SdkInfo.PlayerEvent internalEvent, Bundle bundle) {
        // This frequent request is not logged; every other event is.
        if(internalEvent != SdkInfo.PlayerEvent.REQUEST_CC_PRINT_TO_TEXTBOX)
            AnvtLog.d(LOG_TAG, "onEvent " + internalEvent + " " + bundle);
        switch (internalEvent) {
            case EVENT_INCOMING_VAST_AD:
                //Ad duration for live content
                if (!videoInfo.isVod) {
                    // For live content the incoming ad's duration is kept; STREAMINFO_AD_STARTED
                    // later overwrites it from its own bundle.
                    adInfo.adDuration= bundle.getDouble("duration",0.0d);
                }
                break;
            case EVENT_STREAM_BEACON: {
                //Handle vast content that is not ready at data event
                if(!playbackState.videoLoaded && !videoInfo.isVod) {
                    videoInfo.isVod = bundle.getBoolean("curIsVod", true);
                    videoInfo.name = bundle.getString("title", "No Name");
                    videoInfo.id = bundle.getString("event_id", "No ID");
                    videoInfo.duration = bundle.getDouble("duration", 0);
                    markVideoLoaded();
                }
                break;
            }
            case EVENT_NEW_METADATA: {
                byte[] data = bundle.getByteArray("metadata");
                if (data != null) {
                    metadata = new String(data);
                }
                break;
            }
            case EVENT_SEEK_STARTED: {
                // Missing indexes read as 0, so a seek without block data counts as within the
                // same block.
                int fromBlockIndex = bundle.getInt("fromBlockIndex");
                int toBlockIndex = bundle.getInt("toBlockIndex");
                // seek to a different block (within video or ad) clear current state
                clearEventStates(fromBlockIndex != toBlockIndex);
                break;
            }
            case EVENT_USER_DATA:
                //Replace analytics collection config data
                String userData = bundle.getString("userData");
                if (userData != null) {
                    try {
                        JSONObject userJson = new JSONObject(userData);
                        // optJSONObject gives null when "heartbeat" is absent, so that replaces
                        // any earlier heartbeat config with null.
                        dataHelper.heartbeatConfig = userJson.optJSONObject("heartbeat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_SEEK:
                // The pending flag makes the next playhead or buffer-complete event send
                // SEEK_COMPLETE once.
                playbackState.seekPending = true;
                fireAnalyticsEvent(PlayerEvent.SEEK_START);
                break;
        }
        return false;
    }

    //Variables to minimize timeupdate hb calls
    boolean playheadChanged=false;
    /**
     * playheadChanged is true when the reported playhead differs from the last computed one by
     * more than 0.8 s; only then is the tracker updated.
     */
    double lastPlayhead=0;

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle bundle) {
        // Playhead ticks are frequent and are not logged.
        if(videoEvent != JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD)
            AnvtLog.d(LOG_TAG, "onVideoEvent " + videoEvent + " " + bundle);

        switch (videoEvent) {
            //Track load time for bitrate updates
            case VIDEO_STARTED:
                // Example: loaded at 1,000,000 ms and started at 1,002,500 ms gives a load time of
                // 2500.
                videoInfo.loadTime = new Date().getTime() - videoInfo.loadTime;
                if(!videoInfo.isVod) {
                    //Start metadata timer
                    metadataRequestTime=System.currentTimeMillis();
                }
                break;
            case VIDEO_PAUSED:
                // PAUSE and PLAY are sent only on a real change of the playing flag.
                if(playbackState.playing)
                    fireAnalyticsEvent(PlayerEvent.PAUSE);
                break;
            case VIDEO_RESUMED:
                if (!playbackState.playing) fireAnalyticsEvent(PlayerEvent.PLAY);
                break;
            case VIDEO_PLAYHEAD: {
                    //Only send hb if playhead updated is > .8s
                    if (!videoInfo.isVod) {
                        // Live trace: playhead 100 and lastPlayhead 100 give no change, and
                        // lastPlayhead becomes the current 101. On the next tick, |100-101| = 1 >
                        // 0.8, so the playhead becomes the current UTC second.
                        playheadChanged= Math.abs(videoInfo.playhead - lastPlayhead) > .8f;
                        //Live playhead is the number of seconds into the current UTC day
                        int pos = currentUtcSeconds();
                        //If playhead has changed in last second fire hb update
                        if (playheadChanged) {
                            videoInfo.playhead=pos;
                            AnvtLog.d("PLAYHEADUPDATED","Playhead " + videoInfo.playhead);
                        }
                        lastPlayhead=pos;
                    } else {
                        // VOD uses the player position in ms rounded to seconds; 12,400 ms becomes
                        // 12.
                        playheadChanged=(Math.abs(videoInfo.playhead - lastPlayhead) > .8f);
                        if (playheadChanged) {
                            videoInfo.playhead = Math.round(bundle.getLong("position") / 1000.0);
                        }
                        // The VOD duration follows the player on every tick, in seconds.
                        videoInfo.duration = bundle.getLong("duration") / 1000.0;
                        lastPlayhead= Math.round(bundle.getLong("position")/1000.0);
                    }
                    //If seek pending trigger completion event
                    if(playbackState.seekPending){
                        fireAnalyticsEvent(PlayerEvent.SEEK_COMPLETE);
                        playbackState.seekPending=false;
                    }
                    //Check metadata timeout
                    if(metadataRequestTime !=0 && System.currentTimeMillis()-metadataRequestTime > JalvilixConfig.getInstance().video.metadataLookupTimeout) {
                        //Force HB video start in case no metadata ever received
                        metadataRequestTime=0;
                        AnvtLog.d(LOG_TAG,"Metadata Lookup timeout occurred! Force starting HB Analytics");
                        markVideoLoaded();
                        startChapter();
                    }

                    if(playheadChanged && tracker !=null)
                        //Report the new playhead to the tracker
                        tracker.updateCurrentPlayhead(videoInfo.playhead);
                }
                break;
            case VIDEO_BITRATE_CHANGED: {
                // A missing key reads as 0; the new bitrate goes into the QoE object sent with
                // BITRATE_CHANGE.
                qoeInfo.bitrate=bundle.getInt("bitrate");
                fireAnalyticsEvent(PlayerEvent.BITRATE_CHANGE);
                break;
            }
            case STREAMINFO_AD_STARTED: {
                // Closes the current chapter or ad before the new ad's fields are set.
                finishCurrentEvent();
                adInfo.adId=getAdId(bundle);
                adInfo.adName =getAdTitle(bundle);
                if (videoInfo.isVod) {
                    // For VOD, the seq value is the position; values below 1 are raised by one, so
                    // seq 0 gives 1 and seq 3 stays 3.
                    adInfo.adPosition = bundle.getInt("seq");
                    //Ad positions start at 1
                    if (adInfo.adPosition < 1) adInfo.adPosition += 1;
                } else {
                    // For live, ads are counted up from 0, which content and ad pod starts
                    // restore.
                    adInfo.adPosition +=1;
                }
                adInfo.adDuration = bundle.getDouble("duration",0.0d);
                fireAdStart();
            }
            break;
            case STREAMINFO_CONTENT_STARTED: {
                // Marking the break pending makes the finishCurrentEvent below complete the active
                // ad break.
                adInfo.adPosition=0;
                playbackState.adBreakPending=true;
                finishCurrentEvent();
                if (videoInfo.isVod) {
                    // For VOD, a positive block duration is used, otherwise the whole video's;
                    // block 0 becomes chapter 1.
                    chapterInfo.duration= bundle.getInt("blockdur") > 0 ? bundle.getInt("blockdur") : videoInfo.duration;
                    chapterInfo.number = (long) (bundle.getInt("block") + 1);
                    chapterInfo.startTime = bundle.getInt("blockStartTime");
                } else {
                    // For live content the chapter length is unknown and the chapter starts at the
                    // current playhead.
                    chapterInfo.duration=-1.0d;
                    chapterInfo.number++;
                    chapterInfo.startTime = videoInfo.playhead;
                }

                startChapter();
            }
            break;
            case STREAMINFO_ADPOD_STARTED: {
                //for IMA pre roll send play at first preroll
                String stitcherType=bundle.getString("adStitcherType","");
                // For IMA ads the first pre-roll sends PLAY if content has not played yet.
                if(stitcherType.toLowerCase().equalsIgnoreCase("ima") && !playbackState.playing) {
                    fireAnalyticsEvent(PlayerEvent.PLAY);
                    playbackState.playing =true;
                }
                finishCurrentEvent();

                // contentTS becomes the playhead, which buildAdBreakObject uses as the break's
                // start time.
                if (bundle.containsKey("contentTS"))
                    videoInfo.playhead = bundle.getDouble("contentTS");
                adInfo.adPosition = 0L;
                // adPodIndex is taken as 0-based, so 0 becomes break 1; without it the counter
                // simply increases.
                if (bundle.containsKey("adPodIndex"))
                    adInfo.adBreakPosition=bundle.getInt("adPodIndex")+1;
                else
                    adInfo.adBreakPosition++;

                //Determine type
                String type=bundle.getString("type");
                // Pre-roll is the default break name when type is missing or not recognized; the
                // name can be overridden by the helper's configured field.
                adInfo.adName = "Pre-roll";
                if(type!=null) {
                    if(type.equalsIgnoreCase("midroll"))
                        adInfo.adName = "Mid-roll";
                    else if(type.equalsIgnoreCase("postroll"))
                        adInfo.adName = "Post-roll";
                }
                // Ignored while a break is already active, so only the first pod start of a break
                // is sent.
                fireAnalyticsEvent(PlayerEvent.AD_BREAK_START);
            }
            break;
            case STREAMINFO_SLATE_STARTED: {
                // A slate is reported as an ad of unknown length (-1) in the next break and ad
                // position, sent through fireAdStart without an AD_BREAK_START.
                finishCurrentEvent();
                adInfo.adBreakPosition++;
                adInfo.adPosition++;
                adInfo.adDuration = -1;
                //Complete current ad or chapter
                if(playbackState.adPlaying) {
                    fireAnalyticsEvent(PlayerEvent.AD_COMPLETE);
                } else if(playbackState.chapterActive){
                    fireAnalyticsEvent(PlayerEvent.CHAPTER_COMPLETE);
                }
                //Start Slate
                fireAdStart();
            }
            break;
            case VIDEO_ENDED:
                // A natural end only marks completion and keeps the session; a stopped video ends
                // the session.
                if(!bundle.getBoolean("isStopped", false)) completeVideoIfLoaded();
                else {
                    AnvtLog.d(LOG_TAG,"AdobeExperience unloading video.");
                    unloadVideo();
                }
                break;
            case VIDEO_BUFFERING_STARTED:
                fireAnalyticsEvent(PlayerEvent.BUFFER_START);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                fireAnalyticsEvent(PlayerEvent.BUFFER_COMPLETE);
                // A buffer after a seek also closes the seek, so SEEK_COMPLETE is sent at most
                // once per seek.
                if(playbackState.seekPending) {
                    fireAnalyticsEvent(PlayerEvent.SEEK_COMPLETE);
                    playbackState.seekPending=false;
                }
                break;
            case VIDEO_PLAYBACK_ERROR: {
                // The RendererInitError ordinal maps to MANIFEST_ERROR and -4 to
                // EXCESSIVE_BUFFERING; every other code is VIDEO_CRASH.
                int errCode = bundle.getInt("err_what");
                if(errCode == ExoPlaybackController.PlayerErrorType.RendererInitError.ordinal())
                    playbackState.errorCode=ErrorCode.MANIFEST_ERROR.toString();
                else if(errCode == -4)
                    playbackState.errorCode=ErrorCode.EXCESSIVE_BUFFERING.toString();
                else
                    playbackState.errorCode=ErrorCode.VIDEO_CRASH.toString();
                // Sending the error also schedules the tracker release, after which this instance
                // reports nothing further.
                fireAnalyticsEvent(PlayerEvent.VIDEO_ERROR);
                break;
            }
        }
        return false;
    }

    /**
     * Seconds since UTC midnight, 0 to 86399; 01:02:03 gives 3600+120+3 = 3723.
     */
    private int currentUtcSeconds() {
        Calendar utcCalendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        return  utcCalendar.get(Calendar.HOUR_OF_DAY)*60*60+utcCalendar.get(Calendar.MINUTE)*60 + utcCalendar.get(Calendar.SECOND);
    }

    @Override
    public void release() {
        // The session is ended one second later on the main looper, not during this call.
        scheduleTrackerReset();
    }
    //Clear media and ad information
    private void resetState(){
        // unloadVideo calls resetState itself, so this path resets twice; the nested call finds
        // videoLoaded false and does not recurse.
        if (playbackState.videoLoaded) {
            finishCurrentEvent();
            unloadVideo();
        }
        playbackState.reset();
        videoInfo.reset();
        adInfo.reset();
        qoeInfo.reset();
        chapterInfo.reset();
    }

    /**
     * Appropriate error Codes supported
     */
    private enum ErrorCode {
        MANIFEST_ERROR, EXCESSIVE_BUFFERING,LOAD_FAILURE,VIDEO_CRASH
    }
    //Send analytic event to AdobeExperience streaming
    private synchronized void fireAnalyticsEvent(PlayerEvent playerEvent) {
        //Only load and error events may be sent before the video is loaded
        if(!(playerEvent == PlayerEvent.VIDEO_LOAD || playerEvent == PlayerEvent.VIDEO_ERROR) &&
                !playbackState.videoLoaded) {
            AnvtLog.d(LOG_TAG, "AdobeExperience event: ignored " + playerEvent + " video is not loaded yet.");
            return;
        }
        if (tracker == null) {
            AnvtLog.d(LOG_TAG, "AdobeExperience event: " + playerEvent.toString() + " is not fired because vplugin is not initialized yet");
            return;
        }
        AnvtLog.d(LOG_TAG,"AdobeExperience FIRING " + playerEvent + "!");
        AnvtLog.d(LOG_TAG,"AdobeExperience event: " + playerEvent + " ");
        switch (playerEvent) {
            case VIDEO_LOAD:
                // The media object takes the current videoInfo, so readVideoBundle or metadata
                // parsing must run before this.
                tracker.trackSessionStart(buildMediaObject(), dataHelper.getSessionMetadata());
                break;
            case VIDEO_UNLOAD:
                tracker.trackSessionEnd();
                // Ending a session clears the ad and play flags, so the next session sends PLAY
                // again.
                playbackState.adPlaying = playbackState.playStarted=false;
                break;
            case PLAY:
                tracker.trackPlay();
                // A PLAY during an ad marks the break pending, so the next finishCurrentEvent
                // completes it.
                if(playbackState.adPlaying)
                    playbackState.adBreakPending = true;
                else
                    playbackState.playStarted = true;
                playbackState.playing = true;
                break;
            case PAUSE:
                tracker.trackPause();
                playbackState.playing = false;
                break;
            case SEEK_START:
                tracker.trackEvent(Media.Event.SeekStart,null,null);
                break;
            case SEEK_COMPLETE:
                tracker.trackEvent(Media.Event.SeekComplete,null,null);
                break;
            case BUFFER_START:
                tracker.trackEvent(Media.Event.BufferStart,null,null);
                break;
            case BUFFER_COMPLETE:
                tracker.trackEvent(Media.Event.BufferComplete,null,null);
                break;
            case AD_START:
                playbackState.adPlaying = true;
                tracker.trackEvent(Media.Event.AdStart,buildAdObject(),dataHelper.getAdMetadata());
                break;
            case AD_COMPLETE:
                // Ad complete is only sent inside an active ad break
                if (!playbackState.adBreakActive) {
                        return;
                }
                playbackState.adPlaying = false;
                tracker.trackEvent(Media.Event.AdComplete,null,null);
                break;
            case AD_BREAK_COMPLETE:
                tracker.trackEvent(Media.Event.AdBreakComplete,null,null);
                playbackState.adBreakActive =false;
                break;
            case AD_BREAK_START:
                if (playbackState.adBreakActive) {
                    return;
                }
                tracker.trackEvent(Media.Event.AdBreakStart,buildAdBreakObject(),null);
                playbackState.adBreakActive = true;
                break;
            case CHAPTER_START:
                playbackState.chapterActive = true;
                tracker.trackEvent(Media.Event.ChapterStart,buildChapterObject(),dataHelper.getChapterMetadata());
                break;
            case CHAPTER_COMPLETE:
                playbackState.chapterActive = false;
                tracker.trackEvent(Media.Event.ChapterComplete,null,null);
                break;
            case VIDEO_COMPLETE:
                tracker.trackComplete();
                break;
            case VIDEO_ERROR:
                // English lower case keeps the code stable across device locales: VIDEO_CRASH
                // becomes "video_crash". The code is empty if none was set.
                tracker.trackError(playbackState.errorCode.toLowerCase(Locale.ENGLISH));
                //Release the tracker after reporting the error
                scheduleTrackerReset();
                break;
            case BITRATE_CHANGE:
                // Integer division happens before the conversion, so 2500 ms gives 2.0.
                double vLoadTime= videoInfo.loadTime /1000;
                //Retrieve qos object
                HashMap qosObject=Media.createQoEObject(qoeInfo.bitrate,vLoadTime,qoeInfo.frameRate,qoeInfo.startupTime);
                //Update qos info and call bitrate update
                tracker.updateQoEObject(qosObject);
                // trigger bitrate change
                tracker.trackEvent(Media.Event.BitrateChange,null,null);
                break;
            default:
                AnvtLog.d(LOG_TAG, "Unhandled player event: " + playerEvent.toString());
        }
        AnvtLog.d(LOG_TAG, "AdobeExperience event: " + playerEvent.toString() + " fired.");
    }

    /**
     * Each field can be overridden by the helper's configured value. A configured stream type of
     * VOD, Live or Linear picks the media type; any other value keeps the type given by isVod.
     */
    private HashMap<String,Object> buildMediaObject() {
        String videoName = dataHelper.getFieldValue(JalvilixConfig.AdobeExperienceFields.videoName,videoInfo.name);
        String stringId = dataHelper.getFieldValue(JalvilixConfig.AdobeExperienceFields.videoID,videoInfo.id);
        String streamType = dataHelper.getFieldValue(JalvilixConfig.AdobeExperienceFields.videoStreamType,videoInfo.isVod?"VOD":"Live");

        String mediaType = videoInfo.isVod?"vod":"live";
        // Map the configured stream type to the Adobe media type
        if(streamType.equalsIgnoreCase("VOD"))
            mediaType = "vod";
        else if (streamType.equalsIgnoreCase("Live"))
            mediaType = "live";
        else if (streamType.equalsIgnoreCase("Linear"))
            mediaType = "linear";

        // Negative durations are sent as 0.
        return Media.createMediaObject(videoName, stringId, Math.max(videoInfo.duration, 0.0),mediaType, Media.MediaType.Video);
    }
    private HashMap<String, Object> buildAdBreakObject() {
        String adBreakName= dataHelper.getFieldValue(JalvilixConfig.AdobeExperienceFields.adBreakName,adInfo.adName);
        // The break's position and start time come from the counters and playhead set by the pod
        // start handler.
        Long position=adInfo.adBreakPosition;

        //Ad break starts at the current video playhead
        Double startTime = videoInfo.playhead;

        return Media.createAdBreakObject(adBreakName,position,startTime);
    }


    private HashMap<String, Object> buildAdObject() {
        // Ad values are sent as stored, with no configured overrides.
        String adTitle = adInfo.adName;
        String adID = adInfo.adId;
        Long adPosition = adInfo.adPosition;
        Double adDuration = adInfo.adDuration;
        return Media.createAdObject(adTitle,adID,adPosition,adDuration);
    }

    private HashMap<String,  Object> buildChapterObject() {
        String chapterName= dataHelper.getFieldValue(JalvilixConfig.AdobeExperienceFields.chapterName,chapterInfo.name);
        Long chapterPosition = chapterInfo.number;
        Double chapterDuration = chapterInfo.duration;
        Double chapterStartTime = chapterInfo.startTime;
        // The unknown duration -1 for live chapters is sent as 0.
        if (chapterInfo.duration < 0) chapterDuration=0d; //In case chapter duration is -1
        return Media.createChapterObject(chapterName,chapterPosition,chapterDuration,chapterStartTime);
    }
    private String getAdTitle(Bundle bundle) {
        // The title falls back to "NA" when adTitle is null, and to the ad id when the key is
        // absent.
        if(bundle.containsKey("adTitle"))
            return bundle.getString("adTitle","NA");
        else return getAdId(bundle);
    }
    private String getAdId(Bundle bundle) {
        // Map 'adId' field if present
        String ret = "NA";
        // Three spellings of the id key are tried in this order; "NA" when none is present.
        if(bundle.containsKey("adid"))
            ret = bundle.getString("adid");
        else if(bundle.containsKey("adId"))
            ret = bundle.getString("adId");
        else if(bundle.containsKey("adID"))
            ret = bundle.getString("adID");
        return ret;
    }

    @Override
    public void onPause() {
        // Forwards the host's pause to MobileCore's lifecycle tracking.
        MobileCore.lifecyclePause();
    }

    @Override
    public void onStart() {
        // The application is set again before the lifecycle start, which is sent with no extra
        // data.
        MobileCore.setApplication(((Application) JalvilixConfig.getInstance().context.get()));
        MobileCore.lifecycleStart(null);
    }
}
