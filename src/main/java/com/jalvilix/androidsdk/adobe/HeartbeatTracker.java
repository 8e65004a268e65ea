/*
 * Turns SDK data and video events into Adobe Media tracker calls. VIDEO_LOAD_SUCCESS closes any
 * open session and starts a new one. While a session is active, video events map to play, pause,
 * playhead, buffer, ad and error calls, and each live program becomes a chapter. The flags
 * sessionActive, inAd, adBreakActive and chapterActive keep Adobe's start and complete calls
 * paired, and endSession closes whatever is open and resets the counters. Context data comes from
 * the overridable get*Metadata hooks.
 */
package com.jalvilix.androidsdk.adobe;

import android.app.Application;
import android.os.Bundle;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;
import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adobe Heartbeat: one media session per loaded video on an Adobe media tracker (app id from
 * plugins/heartbeat/appId), with the video, chapter and ad context data of HeartbeatMetadataManager.
 */
public class HeartbeatTracker extends JalvilixEventListener {

    private static final String TAG = "HeartbeatTracker";

    /**
     * Every data event reaches it before the tracker check, so metadata stays current even when
     * the tracker is null.
     */
    protected final HeartbeatMetadataManager metadataManager = new HeartbeatMetadataManager();
    private MediaTracker tracker;

    private boolean sessionActive, inAd, adBreakActive, chapterActive;
    /**
     * These positions are 1-based, since each is incremented before use.
     */
    private long adBreakPosition, adPosition, chapterNumber;
    /**
     * The last content playhead in seconds. It is the start position of the next ad break and
     * chapter.
     */
    private double playheadSec;

    public HeartbeatTracker() {
        // Requires an initialized config whose stored context is an Application.
        MobileCore.setApplication((Application) JalvilixConfig.getInstance().context.get());
        try {
            Media.registerExtension();
            Analytics.registerExtension();
            // The app id is applied in the start callback, once the core has started.
            MobileCore.start(callback -> MobileCore.configureWithAppID(JalvilixConfig.getInstance().heartbeat.getParam("appId")));
        } catch (InvalidInitException e) {
            AnvtLog.e(TAG, e.toString());
        }
        // The tracker is created even when extension registration threw.
        tracker = Media.createTracker();
    }

    // Metadata hooks; HeartbeatV2Tracker adds the Nielsen values.
    protected HashMap<String, String> getVideoMetadata() {
        return metadataManager.getVideoMetadata();
    }

    protected HashMap<String, String> getChapterMetadata() {
        return metadataManager.getChapterMetadata();
    }

    protected HashMap<String, String> getAdMetadata() {
        return metadataManager.getAdMetadata();
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle bundle) {
        // Metadata is updated first, so the session started below carries the new video's derived
        // values.
        metadataManager.onDataEvent(dataEvent, message, bundle);
        if (tracker == null) {
            return false;
        }
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // A session still open from the previous video is completed before the new one starts.
            endSession();
            String name = "videoName", id = "videoId";
            boolean isVod = true;
            double duration = 0;
            try {
                if (bundle.getString("videoJson") != null) {
                    JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
                    name = videoJson.optString("def_title", name);
                    id = videoJson.optString("upload_id", id);
                    // For example, video_type "2" gives a live session with a duration of 86400
                    // seconds. A VOD session takes the JSON duration, or 0 when it is missing.
                    isVod = !videoJson.optString("video_type").equals("2"); // 2 means live
                    duration = isVod ? videoJson.optDouble("duration", 0) : 24 * 60 * 60;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The placeholder name and id are used when videoJson is missing or malformed.
            tracker.trackSessionStart(Media.createMediaObject(name, id, duration, isVod ? "vod" : "live", Media.MediaType.Video), getVideoMetadata());
            sessionActive = true;
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA && sessionActive
                && JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled) {
            // Each live program is a chapter.
            if (chapterActive) {
                // A running chapter is completed before the next one starts.
                tracker.trackEvent(Media.Event.ChapterComplete, null, null);
            }
            // Chapters are numbered 1, 2, … within a session, and each starts at the last content
            // playhead.
            tracker.trackEvent(Media.Event.ChapterStart, Media.createChapterObject("chapter", ++chapterNumber, 0d, playheadSec), getChapterMetadata());
            chapterActive = true;
        }
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle bundle) {
        if (event == SdkInfo.PlayerEvent.EVENT_USER_DATA && bundle.getString("userData") != null) {
            try {
                // The heartbeat object of the user data replaces the custom metadata. When the key
                // is absent, optJSONObject gives null and clears it.
                metadataManager.customMetadata = new JSONObject(bundle.getString("userData")).optJSONObject("heartbeat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle bundle) {
        // Events before the first load or after a session ends are ignored.
        if (tracker == null || !sessionActive) {
            return false;
        }
        switch (videoEvent) {
            case VIDEO_STARTED:
            case VIDEO_RESUMED:
                tracker.trackPlay();
                break;
            case VIDEO_PAUSED:
                tracker.trackPause();
                break;
            case VIDEO_PLAYHEAD:
                // Ad playheads are skipped so the content playhead does not move into ad time. A
                // ts of 12500 ms becomes 12.5 seconds.
                if (!bundle.getBoolean("curIsAd", false)) {
                    playheadSec = bundle.getLong("ts") / 1000.0;
                    tracker.updateCurrentPlayhead(playheadSec);
                }
                break;
            case VIDEO_BUFFERING_STARTED:
                tracker.trackEvent(Media.Event.BufferStart, null, null);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                tracker.trackEvent(Media.Event.BufferComplete, null, null);
                break;
            case STREAMINFO_AD_STARTED:
                // With ad tracking off, ads are not reported but content tracking goes on.
                if (!JalvilixConfig.getInstance().heartbeat.mIsAdTrackingEnabled) {
                    break;
                }
                // Back-to-back ads within a break: the previous ad is completed before the next
                // one starts.
                if (inAd) {
                    tracker.trackEvent(Media.Event.AdComplete, null, null);
                }
                // The break opens only for the first ad. Ad positions restart at 1 in each break,
                // while break positions count up across the session.
                if (!adBreakActive) {
                    tracker.trackEvent(Media.Event.AdBreakStart, Media.createAdBreakObject("adBreak", ++adBreakPosition, playheadSec), null);
                    adBreakActive = true;
                    adPosition = 0;
                }
                // The id comes from "adid", else "adId", else "NA"; the title falls back to the
                // id.
                String adId = bundle.getString("adid", bundle.getString("adId", "NA"));
                tracker.trackEvent(Media.Event.AdStart, Media.createAdObject(bundle.getString("adTitle", adId), adId,
                        ++adPosition, bundle.getDouble("duration", 0)), getAdMetadata());
                inAd = true;
                break;
            case STREAMINFO_CONTENT_STARTED:
                // Returning to content closes the open ad and its break.
                endAdBreak();
                break;
            case VIDEO_ENDED:
                endAdBreak();
                // An end caused by a stop skips trackComplete, but the session still ends.
                if (!bundle.getBoolean("isStopped", false)) {
                    tracker.trackComplete();
                }
                endSession();
                break;
            case VIDEO_PLAYBACK_ERROR:
                tracker.trackError(bundle.getString("errorType", "video_error"));
                break;
            default:
                break;
        }
        return false;
    }

    private void endAdBreak() {
        // The ad must complete before its break does.
        if (inAd) {
            tracker.trackEvent(Media.Event.AdComplete, null, null);
            inAd = false;
        }
        if (adBreakActive) {
            tracker.trackEvent(Media.Event.AdBreakComplete, null, null);
            adBreakActive = false;
        }
    }

    private void endSession() {
        if (sessionActive) {
            if (chapterActive) {
                tracker.trackEvent(Media.Event.ChapterComplete, null, null);
            }
            tracker.trackSessionEnd();
        }
        // The reset runs even when no session was open; adPosition is reset the next time a break
        // opens.
        sessionActive = inAd = adBreakActive = chapterActive = false;
        adBreakPosition = chapterNumber = 0;
        playheadSec = 0;
    }

    @Override
    public void onPause() {
        // Lifecycle calls are forwarded to the Adobe core.
        MobileCore.lifecyclePause();
    }

    @Override
    public void onStart() {
        MobileCore.lifecycleStart(null);
    }

    @Override
    public void release() {
        // After release the tracker is null, so later events return early.
        if (tracker != null) {
            endSession();
            tracker = null;
        }
        super.release();
    }
}
