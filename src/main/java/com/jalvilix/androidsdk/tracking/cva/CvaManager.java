/*
 * Bridges player, data and ad events to the cloud video analytics client while tracking one
 * playback session. Data events initialise the client, build media and program metadata, and
 * report loads and failures. Video events report start, playheads, buffering, ads, bitrate, pause
 * and resume, and player events report seeks and ad quartiles. The startSent flag keeps one video
 * start per session, adInProgress pairs each ad start with a single ad end, and bufferingArmed
 * drops the first buffering event until something arms it. A video end closes the session after
 * 500 ms and clears startSent, so the next start opens a new session.
 */
package com.jalvilix.androidsdk.tracking.cva;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.tracking.cva.client.CloudAnalyticsClient;
import com.jalvilix.androidsdk.cva.session.AnalyticsConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CvaManager extends JalvilixEventListener {

    private final static String TAG = "CVAManager";

    private Handler handler;
    private CloudAnalyticsClient client;
    /**
     * These maps live across events and videos: entries are overwritten, never cleared. For
     * example, pod_name from one ad pod stays in adMetadata for later ads until a new pod replaces
     * it.
     */
    private HashMap<String, Object> mediaMetadata;
    private HashMap<String, Object> programMetadata;
    private HashMap<String, Object> adMetadata;
    private AnalyticsConfig config;
    private Boolean startSent;
    private Boolean sdkReady;
    private Boolean bufferingArmed;
    /**
     * Set on ad start and cleared by ad complete or content start, each of which sends the ad end
     * only while it is true.
     */
    private Boolean adInProgress;
    private Boolean playlistCompleted;
    /**
     * Decided on each successful video load. It keeps its previous value if that load has no
     * videoJson.
     */
    private boolean isVod = false;

    public CvaManager(Context context) {
        //Get the info from the jalvilix config and set up the client
        final String TRACKING_ID = JalvilixConfig.getInstance().cloudVideoAnalytics.getParam(JalvilixConfig.ClouldVideoAnalyticsParam.trackerId.toString());
        final String CONFIG = JalvilixConfig.getInstance().cloudVideoAnalytics.getParam(JalvilixConfig.ClouldVideoAnalyticsParam.configUrl.toString());
        // Boolean.valueOf yields true only for the text "true" in any case. A missing parameter
        // gives false, so location is neither collected nor set.
        final Boolean LOCATION = Boolean.valueOf(JalvilixConfig.getInstance().cloudVideoAnalytics.getParam(JalvilixConfig.ClouldVideoAnalyticsParam.enableGeoLocation.toString()));

        //Library/init params are set on the config object
        config = AnalyticsConfig.getInstance();
        // Applied to the shared AnalyticsConfig singleton, not to a per-manager copy.
        config.setLogLevel(0);
        config.locationCollectionEnabled = LOCATION;
        // The client is a process-wide singleton, so the tracker id and config URL take effect
        // only on its first creation. The session key is null.
        client = CloudAnalyticsClient.getInstance(context, TRACKING_ID, CONFIG, null);

        if(LOCATION){
            String lat = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.latitude);
            String longitude = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.longitude);
            // Location is sent only when both coordinates are present.
            if(lat != null && longitude != null) {
                client.setLocation(lat, longitude);
            }
        }
        mediaMetadata = new HashMap<String, Object>();
        programMetadata = new HashMap<String, Object>();
        adMetadata = new HashMap<String, Object>();

        startSent = false;
        sdkReady = false;
        bufferingArmed = false;
        adInProgress = false;
        playlistCompleted = false;
        // Handler() binds to the Looper of the constructing thread. The manager must therefore be
        // created on a thread with a Looper, and the delayed session end runs on that thread.
        handler = new Handler();
        String version = client.getVersion();
        Log.v(TAG, "GoogleCloudMediaAnalytics initialized. Version:" +version);

    }

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            finishSession();
        }
    };

    /**
     * Removing pending copies first means several VIDEO_ENDED events within 500 ms end the session
     * once. The stop interaction is skipped when a playlist completion was already reported.
     * Clearing startSent lets the next start event open a new session.
     */
    private void finishSession() {
        handler.removeCallbacks(endRunnable);
        synchronized(this) {
            if( !playlistCompleted ) {
                client.onVideoEnd();
            }
            client.onSessionEnd();
            startSent = false;
            playlistCompleted = false;
        }
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event,
                                Bundle bundle) {
        //The video start is sent only once, by whichever of the start events comes first


        if( event == JalvilixGlobals.VideoEvent.VIDEO_STARTED ) {
            synchronized (this) {
                if(!startSent){
                    client.onVideoStarted();
                    startSent=true;
                }
            }
        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED) {
            // Buffering before the first video start of a session is not reported.
            if(!startSent){
                return false;
            }

            // While unarmed, a buffering event is swallowed and only arms the flag. Each later one
            // is reported as a rebuffer until an ad complete disarms it again.
            if(!bufferingArmed){
                bufferingArmed = true;
                return false;
            }

            client.onBufferingStarted();


        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD ) {
            //skip playheads while an ad is playing
            Boolean isCurrentAd = bundle.getBoolean("curIsAd");
            if(adInProgress || isCurrentAd) {
                return false;
            }

            //for VOD
            if(!bundle.getBoolean("isAd") && isVod){
                // Milliseconds become whole seconds, so ts 65400 gives 65. Ticks whose bundle has
                // isAd set send nothing.
                long timeElapsed = bundle.getLong("ts") / 1000;
                long totalDuration = bundle.getLong("duration") / 1000;
                client.onPlayhead(timeElapsed, totalDuration);
            }
            //for all other streams
            else if (!bundle.getBoolean("isAd") && !isVod)
            {
                long timeElapsed = bundle.getLong("ts") / 1000;
                // Non-VOD streams report 0 as the duration.
                client.onPlayhead(timeElapsed, 0);
            }

        } else if( event == JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED ) {
            String type = bundle.getString("type");
            //put it in adMetaData, it is sent when the ad starts
            adMetadata.put("pod_name", type);

        } else if( event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED ) {
            synchronized (this) {

                //if no content was started yet, send the video start first
                if(!startSent){
                    client.onVideoStarted();
                    startSent=true;
                }

            }
            // Falls back to the adID key when adid is absent.
            String adID = bundle.getString("adid", bundle.getString("adID"));
            adMetadata.put("ad_id", adID);

            // Arming here means buffering during the ad is reported as a rebuffer straight away.
            bufferingArmed = true;
            // Sends the ad start with whatever pod_name and ad_id the shared map currently holds.
            client.setAdMetadata(adMetadata);
            adInProgress = true;

        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            client.onError();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED) {
            // A missing bitrate is reported as "0".
            String bitrate = String.valueOf(bundle.getInt("bitrate", 0));
            client.onBitrateChanged(bitrate);
        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED ) {
            client.onPause();
        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED ) {
            client.onResume();
        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_ENDED ) {
            // The session end is deferred 500 ms. A playlist completion arriving in that window
            // suppresses the stop interaction.
            handler.postDelayed(endRunnable, 500);
        } else if( event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED ) {
            synchronized (this) {
                client.onPlaylistCompleted();
                // Read by finishSession to skip the stop interaction for this session.
                playlistCompleted = true;
            }
        } else if( event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED ) {
            synchronized (this) {
                if(!startSent){
                    client.onVideoStarted();
                    startSent=true;
                }

                //If an ad is still marked as in progress when content starts,
                //end the ad before resuming content tracking
                if(adInProgress){
                    client.onAdEnd();
                    adInProgress = false;
                }
                // Sends a content start carrying mediaMetadata as built on the latest video load.
                client.setContentMetadata(mediaMetadata);
            }
            // Re-arms buffering so that rebuffers after content start are reported.
            bufferingArmed = true;
        }
        return false;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event,
                               String msg,
                               Bundle bundle) {
        //First we will call for player loaded
        if (event == JalvilixGlobals.DataEvent.SDK_READY) {
            // sdkReady is never cleared, so the player-loaded event is sent at most once per
            // manager.
            if(!sdkReady){
                client.init();
                sdkReady = true;
            }
        }

        //We will send the media metadata
        else if( event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS ) {
            String json = bundle.getString("videoJson");
            // Without videoJson nothing is sent, and isVod keeps its previous value.
            if (json == null) {
                return false;
            }

            //Add all pertinent data to metaData
            try {
                JSONObject jsonData = new JSONObject(bundle.getString("videoJson"));

                // A video_type equal to "2" in any case marks the stream linear. Any other value
                // counts as VOD, including a missing one, because optString then returns an empty
                // string.
                isVod = !jsonData.optString("video_type").equalsIgnoreCase("2");

                String mediaID = jsonData.optString("upload_id");

                mediaMetadata.put("media_id", mediaID);

                // A non-empty xurl replaces upload_id as media_id.
                String xmlID = jsonData.optString("xurl");
                if( xmlID != null && xmlID.length() > 0 ) {

                    mediaMetadata.put("media_id", xmlID );

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even when parsing failed, using the previous isVod and the existing map
            // entries.
            if(isVod) {
                mediaMetadata.put("stream_type", "vod");
            } else{
                mediaMetadata.put("stream_type", "linear");
            }

            client.setMediaMetadata(mediaMetadata);

        } else if( event == JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED) {
            client.onLoadStarted();

        } else if( event == JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE ) {
            client.onError();
        }
        else if( event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA)
        {
            try {
                String data = bundle.getString("metaDataString");
                JSONObject metaData = new JSONObject(data);

                // eventid is required: getString throws when it is absent, and the catch below
                // logs and sends no program metadata.
                String eventid = metaData.getString("eventid");
                String assetid = "";

                String channel_id = "";

                JSONObject eventObj = metaData.optJSONObject("event");

                // When an event object exists its def_callsign is required; without the object,
                // channel_id stays empty.
                if (eventObj != null) {
                    // Grab the callsign
                    channel_id = eventObj.getString("def_callsign");
                }

                // With a upid present, the program is reported with event_type upid and the upid
                // as event_id; otherwise it uses event_type beacon with eventid.
                assetid = metaData.optString("upid", null);

                String event_type = assetid != null ? "upid" : "beacon";

                programMetadata.put("event_type", event_type);
                eventid = assetid != null ? assetid : eventid;

                programMetadata.put("event_id", eventid);
                programMetadata.put("channel_id", channel_id);

                client.setProgramMetadata(programMetadata);


            } catch (JSONException e) {
                AnvtLog.e(TAG, "Can't get metadata for Live");
                e.printStackTrace();
            } catch ( NullPointerException e ){
                AnvtLog.e(TAG, "Can't get metadata for Live");
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle bundle) {
        if( event == SdkInfo.PlayerEvent.EVENT_SEEK_STARTED ) {
            client.onSeekStarted();

        } else if( event == SdkInfo.PlayerEvent.EVENT_AD_25_PERCENT ) {
            client.onAd25Percent();

        } else if( event == SdkInfo.PlayerEvent.EVENT_AD_50_PERCENT ) {
            client.onAd50Percent();

        } else if( event == SdkInfo.PlayerEvent.EVENT_AD_75_PERCENT ) {
            client.onAd75Percent();

        }
        else if( event == SdkInfo.PlayerEvent.EVENT_AD_COMPLETE )
        {
            synchronized (this) {
                // Ends the ad only if one is open, so an ad complete after content start has
                // already ended it sends nothing more.
                if(adInProgress){
                    client.onAdEnd();
                    adInProgress = false;
                }

            }
            //set this back to false after the ad completes
            bufferingArmed = false;

        }
        return false;
    }
}
