/*
 * Turns player, data and video events into Open Measurement events and passes them to one tracker
 * built in the constructor. The tracker gets an initialization event at once and a view update
 * when a UI is attached. Most events map one to one, but ad completion needs state: adActive marks
 * an ad in progress and adQuartileReached records that its 75% mark was seen. An ad is reported
 * complete only when both hold. If it ends, or content or slate starts, without that, it is
 * reported as skipped. Each event handler passes the event on to the base class unless
 * lifecycleState is set.
 */
package com.jalvilix.androidsdk.measurement;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.JalvilixSurfaceView;

public class OpenMeasurementManager extends JalvilixEventListener {
    private static String TAG = "OpenMeasurementManager";
    protected static final int DEFAULT_TIMEOUT_MS = 10 * 1000; //10 second timeout
    private OpenMeasurementTracker omSession;
    private OpenMeasurementConfig config;
    private JalvilixSurfaceView surfaceView;
    /**
     * Set when an ad starts and cleared when the ad is completed, or when a video end, content
     * start or slate start follows it; completion and skip reporting both depend on it.
     */
    private boolean adActive = false;
    /**
     * Set only by the 75% event and cleared on a new ad start or a completion; completeAdIfReady
     * needs it, so an ad that stops before 75% can be reported as skipped but never as complete.
     */
    private boolean adQuartileReached = false;
    /**
     * Sent once a player UI is attached.
     */
    private static final OmEvent viewReadyEvent = OmEvent.OM_PLAYER_VIEW_UPDATED;

    /**
     * Reads the Open Measurement settings from the global config and gives the tracker this
     * manager, the context and those settings, so OM_INITIALIZE is the first event it receives
     * from here.
     */
    public OpenMeasurementManager(Context context) {
        this.config = JalvilixConfig.getInstance().openMeasurement;
        this.omSession = new OpenMeasurementTracker(this, context, config);
        this.omSession.trackEvent(OmEvent.OM_INITIALIZE);
    }

    @Override
    public void attachUi(JalvilixPlayerUI playerUI) {
        super.attachUi(playerUI);
        // The base class gets the UI first; while lifecycleState is set, nothing reaches the
        // tracker.
        if (lifecycleState) return;
        // The UI is handed to the tracker before the view-updated event is sent.
        this.omSession.setPlayerUI(playerUI);
        this.omSession.trackEvent(viewReadyEvent);
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String extra0, Bundle extra1) {
        // Like the other handlers, returns false without calling the base class while
        // lifecycleState is set.
        if (lifecycleState) return false;

        switch (event) {
            // A load failure here and a playback error in onVideoEvent both map to OM_PLAYER_ERROR
            // with the event's bundle.
            case VIDEO_LOAD_FAILURE:
                omSession.trackEvent(OmEvent.OM_PLAYER_ERROR, extra1);
                break;
        }
        return super.onDataEvent(event, extra0, extra1);
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle extra) {
        if (lifecycleState) return false;

        switch (event) {
            // The 25% and 50% marks are forwarded whether or not an ad is marked active; only the
            // 75% mark changes state.
            case EVENT_AD_25_PERCENT:
                omSession.trackEvent(OmEvent.OM_AD_25_PERCENT, extra);
                break;
            case EVENT_AD_50_PERCENT:
                omSession.trackEvent(OmEvent.OM_AD_50_PERCENT, extra);
                break;
            case EVENT_AD_75_PERCENT:
                adQuartileReached = true;
                omSession.trackEvent(OmEvent.OM_AD_75_PERCENT, extra);
                break;
            // Completion is reported only if the 75% mark was seen; otherwise adActive stays true,
            // and a later video end or content start reports the ad as skipped.
            case EVENT_AD_COMPLETE:
                completeAdIfReady();
                break;
            // A VAST click is always reported with the reason acceptinvitation, unlike a tap,
            // which counts only while an ad is active.
            case EVENT_VAST_CLICKED:
                Bundle bundle = new Bundle();
                bundle.putString("reason", "acceptinvitation");
                omSession.trackEvent(OmEvent.OM_AD_USER_INTERACTION, bundle);
                break;
        }
        return super.onEvent(event, extra);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        if (lifecycleState) return false;

        switch (event) {

            case VIDEO_PLAYBACK_ERROR:
                omSession.trackEvent(OmEvent.OM_PLAYER_ERROR, extra);
                break;
            case STREAMINFO_AD_STARTED:
                // complete a previous ad that did not report its end
                completeAdIfReady();

                // The start is tracked after any pending completion so the two stay in order, and
                // both flags are then reset for the new ad.
                omSession.trackEvent(OmEvent.OM_AD_START, extra);
                adActive = true;
                adQuartileReached = false;
                break;
            case VIDEO_PAUSED:
                omSession.trackEvent(OmEvent.OM_PLAYER_PAUSED, extra);
                break;
            case VIDEO_RESUMED:
                omSession.trackEvent(OmEvent.OM_PLAYER_RESUMED, extra);
                break;
            case VIDEO_BUFFERING_STARTED:
                omSession.trackEvent(OmEvent.OM_PLAYER_BUFFER_START, extra);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                omSession.trackEvent(OmEvent.OM_PLAYER_BUFFER_END, extra);
                break;
            case VIDEO_MUTED:
                // Mute and unmute are sent without the event bundle, unlike volume changes.
                omSession.trackEvent(OmEvent.OM_PLAYER_MUTE);
                break;
            case VIDEO_UNMUTED:
                omSession.trackEvent(OmEvent.OM_PLAYER_UNMUTE);
                break;
            // Resizes, swipes and fullscreen requests all report as a view update.
            case VIDEOVIEW_SIZE_CHANGED:
            case VIDEOVIEW_SWIPED:
            case VIDEOVIEW_FULLSCREEN_ON_REQUESTED:
            case VIDEOVIEW_FULLSCREEN_OFF_REQUESTED:
                omSession.trackEvent(OmEvent.OM_PLAYER_VIEW_UPDATED, extra);
                break;
            case VIDEO_VOLUME_CHANGED:
                omSession.trackEvent(OmEvent.OM_PLAYER_VOLUME_CHANGED, extra);
                break;
            case VIDEO_ENDED:
                // Example: an ad that reached 75% yields OM_AD_COMPLETE here, one that reached
                // only 50% yields OM_AD_SKIP, and with no ad active nothing is sent; adActive is
                // cleared in every case.
                boolean isComplete = completeAdIfReady();
                // If the ad wasn't completed, and an ad was active, report it as skipped.
                if (adActive && !isComplete) {
                    omSession.trackEvent(OmEvent.OM_AD_SKIP, extra);
                }
                adActive = false;
                break;
            case STREAMINFO_CONTENT_STARTED:
            case STREAMINFO_SLATE_STARTED:
                // Content or slate starting ends the ad the same way a video end does.
                boolean adCompleted = completeAdIfReady();
                if (adActive && !adCompleted) {
                    omSession.trackEvent(OmEvent.OM_AD_SKIP, extra);
                }
                adActive = false;
                break;
            case VIDEOVIEW_TABBED:
                // Taps count as a clickthrough only while an ad is active, and the event bundle is
                // not passed on.
                if (adActive) {
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "clickthrough");
                    omSession.trackEvent(OmEvent.OM_AD_USER_INTERACTION, bundle);
                }
                break;
        }
        return super.onVideoEvent(event, extra);
    }


    @Override
    public void release() {
        // The base class is released before the tracker.
        super.release();
        this.omSession.release();
    }


    //Reports the active ad as complete if it has played past its last quartile.
    //Returns true when the completion was reported.
    private boolean completeAdIfReady() {
        if (lifecycleState) return false;

        //in order for the ad to be tracked as complete we have to reach the ad quartile.
        //this means video has to play past 75%.
        if (adActive && adQuartileReached) {
            // Both flags are cleared so a later end or content event for the same ad neither
            // repeats the completion nor reports a skip.
            omSession.trackEvent(OmEvent.OM_AD_COMPLETE);
            adActive = false;
            adQuartileReached = false;
            return true;
        }
        return false;
    }



}
