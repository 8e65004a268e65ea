/*
 * Obtains PAL nonces through NonceLoader and reports playback and ad-interaction signals to the
 * resulting NonceManager. generateNonce builds a NonceRequest from PalConfig,
 * OpenMeasurementConfig and player state, and registers this object as the completion listener.
 * onComplete stores the manager and nonce, then clears nonceInProgress, which
 * fetchNonceSynchronous waits on. SDK events feed the request state: load data supplies updateUrl
 * and the live/VOD flag, stream metadata supplies sessionId, and volume events drive the muted
 * flag. For live content VIDEO_STARTED posts the nonce and starts a repeating refresh timer, which
 * VIDEO_ENDED cancels. When lifecycleState is true, each event handler returns false without
 * acting.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.integration.configs.PalConfig;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Callback;
import com.jalvilix.androidsdk.util.Timeout;
import com.google.ads.interactivemedia.pal.ConsentSettings;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.iab.omid.library.aktatech.Omid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalManager extends JalvilixEventListener implements OnCompleteListener<NonceManager>
{
    // Class Members
    private static String TAG = "PalManager";

    // Object Members
    private PalConfig          palConfig;
    /**
     * Supplies the OMID version and partner fields for each nonce request; both configs must be
     * present or the constructor releases the object.
     */
    private OpenMeasurementConfig openMeasurementConfig;

    private NonceLoader            nonceLoader;
    private ConsentSettings        consentSettings;

    private String                 nonce;
    private boolean                nonceInProgress;

    /**
     * Only compared with zero to set willAdPlayMuted; savedVolume lets VIDEO_UNMUTED restore the
     * level that was in effect before muting.
     */
    private float                  currentVolume = 0.9f;
    private float                  savedVolume   = 0.9f;
    private String                 sessionId     = null;
    /**
     * Endpoint for nonce beacons, found by parsePublishedUrls; its session placeholder is replaced
     * in place on the first send.
     */
    private String                 updateUrl     = null;
    private JalvilixPlayerUI         playerUI      = null;
    private boolean                isVodContent  = true;
    private JalvilixGlobals.VideoEvent lastStreamEvent  = null;
    private Timeout                refreshTimer  = null;
    private NonceManager           nonceManager  = null;



    public PalManager(Context context)
    {
        this.palConfig    = JalvilixConfig.getInstance().pal;
        this.openMeasurementConfig = JalvilixConfig.getInstance().openMeasurement;

        consentSettings = ConsentSettings.builder().build();
        nonceLoader     = new NonceLoader(context, consentSettings);
        nonce    = null;

        if (this.palConfig == null || this.openMeasurementConfig == null)
        {
            // Releases at once when either config is missing, so later handlers see lifecycleState
            // set and do nothing.
            release();
        }

        return;
    }

    public boolean isActive()
    {
        return !lifecycleState;
    }

    public void sendNonceBeacon() {
        if (sessionId != null && updateUrl != null) {
            // The replacement is written back into updateUrl, so later sends reuse the substituted
            // URL and a later sessionId is not applied.
            updateUrl = updateUrl.replace("{{DCS_SESSION_ID}}", sessionId);
            try {
                // Posts {"dfp":{"pal_nonce":nonce}}; org.json drops a null value, so a missing
                // nonce posts an empty dfp object.
                JSONObject json = new JSONObject().put("dfp", new JSONObject().put("pal_nonce", nonce));
                JalvilixNetwork.wpostString(updateUrl, json.toString(), "application/json; charset=utf-8");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean scheduleNonceRefresh()
    {
        // noncePeriod is in seconds; for example 300 becomes a delay of 300000 ms.
        long delay = (long)(JalvilixConfig.getInstance().pal.noncePeriod * 1000.0);

        AnvtLog.d(TAG, String.format("Next update in %s ms", delay));
        refreshTimer = Timeout.setTimeout(delay, new Callback() {
            public Object call(final Object arg) {
                // Each firing fetches a fresh nonce, blocking inside the callback, and posts it
                // only when both the old and new nonces exist and differ. It then schedules the
                // next firing, so one chain repeats until it is cancelled or lifecycleState is
                // set.
                if (!lifecycleState) {
                    String oldNonce = PalManager.this.nonce;
                    fetchNonceSynchronous();
                    if (nonce != null && oldNonce != null && !oldNonce.equalsIgnoreCase(nonce)) {
                        sendNonceBeacon();
                    }
                    //Reschedule.
                    scheduleNonceRefresh();
                }
                return null;
            }
        });
        return (refreshTimer != null);
    }

    public void parsePublishedUrls(JSONObject data, String embedUrl) {
        String baseEmbedUrl, baseBackupUrl;

        if (embedUrl != null && data != null) {
            JSONArray published_urls = data.optJSONArray("published_urls");
            if (published_urls != null) {

                // The loop does not stop at a match, so the last matching entry wins; with no
                // match updateUrl keeps its previous value.
                for (int i = 0; i < published_urls.length(); i++) {

                    JSONObject store = published_urls.optJSONObject(i);
                    if (store != null) {
                        baseEmbedUrl  = store.optString("embed_url", null);
                        baseBackupUrl = store.optString("backup_url", null);
                        // optString with a null fallback returns null for a missing key, and
                        // equalsIgnoreCase(null) is false, so such entries never match.
                        if (embedUrl.equalsIgnoreCase(baseEmbedUrl)) {
                            updateUrl = store.optString("update_url", null);
                        } else if (embedUrl.equalsIgnoreCase(baseBackupUrl)) {
                            updateUrl = store.optString("backup_update_url", null);
                        }
                    }
                }
            }
        }

    }

    @WorkerThread
    public boolean fetchNonceSynchronous()
    {
        boolean isOK = false;

        isOK = generateNonce();
        // Passes Timeout.waitUntilSuccess a limit of nonceTimeout seconds, scaled to milliseconds,
        // and a check that the request has finished.
        long waitTimeMs = (long) (JalvilixConfig.getInstance().pal.nonceTimeout * 1000.0);
        AnvtLog.d(TAG, "fetchNonceForAdRequestSynchronous() : "+ isOK);

        if (isOK)
        {
            Timeout.waitUntilSuccess(new Callback() {
                public Object call(final Object arg) {
                    return !nonceInProgress;
                }
            }, waitTimeMs);
        }

        // True only when the request started and a nonce is present afterwards, so a timeout or a
        // failed task gives false.
        return (isOK && (nonce != null));
    }

    public boolean generateNonce()
    {
        AnvtLog.d(TAG, "generateNonceForAdRequest()");

        boolean status = false;

        // Cleared before the try, so an early return or exception leaves nonceInProgress false and
        // fetchNonceSynchronous skips the wait.
        nonceInProgress = false;
        nonce    = null;

        try
        {
            if (nonceLoader == null) {
                return false;
            }

            // A configured OMID API version overrides the version reported by the Omid library.
            String omidVersion = this.openMeasurementConfig.omidApiVersion != null
                    ? this.openMeasurementConfig.omidApiVersion
                    : Omid.getVersion();

            NonceRequest.Builder nonceRequestBuilder = NonceRequest.builder();

            nonceRequestBuilder
                .descriptionURL(palConfig.description_url)
                .omidVersion(omidVersion)
                .omidPartnerName(this.openMeasurementConfig.partnerName)
                .omidPartnerVersion(this.openMeasurementConfig.partnerAppVersion)
                .playerType(JalvilixSDK.getPlayerName())
                .playerVersion(JalvilixSDK.getSDKVersion())

                .willAdAutoPlay(true)
                .willAdPlayMuted(currentVolume <= 0)
                .iconsSupported(true);

            if (this.palConfig.ppid != null)
            {
                nonceRequestBuilder.ppid(this.palConfig.ppid);
            }

            // Config sizes are truncated to int; a width or height above zero from the attached
            // player replaces each one independently.
            int width  = (int) this.palConfig.expectedVideoPlayerWidth;
            int height = (int) this.palConfig.expectedVideoPlayerHeight;

            // Prefer the actual video size when the player already knows it
            if (this.playerUI != null)
            {
                JalvilixPlayerUI.PlayerAPI api = this.playerUI.player;
                width  = (api.getWidthVideo()  > 0) ? api.getWidthVideo()  : width;
                height = (api.getHeightVideo() > 0) ? api.getHeightVideo() : height;
            }
            nonceRequestBuilder.videoPlayerWidth(width).videoPlayerHeight(height);

            // Set before the listener is attached, so a completion that comes at once is not
            // overwritten.
            nonceInProgress = true;
            nonce    = null;

            // Completion arrives in onComplete, which sets nonce and clears nonceInProgress.
            nonceLoader.loadNonceManager(nonceRequestBuilder.build())
                .addOnCompleteListener(this);

            status = true;
        }
        catch (Exception e)
        {
            AnvtLog.e(TAG, "NonceGenerator exception: " + e.getMessage());
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    public String getNonce()
    {
        return nonce;
    }

    @Override
    public void attachUi(JalvilixPlayerUI ui)
    {
        super.attachUi(ui);

        // super.attachUi runs in every case, but the UI is kept for nonce sizing only while the
        // object is not released.
        if (this.lifecycleState)
        {
            return;
        }

        this.playerUI = ui;

        return;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent eventId, String streamID, Bundle eventData)
    {
        if (this.lifecycleState)
        {
            return false;
        }

        switch (eventId)
        {
            case VIDEO_LOAD_SUCCESS:
                if (eventData.getString("videoJson") != null) {
                    try {
                        String embedUrl = eventData.getString("playURL");
                        JSONObject data = new JSONObject(eventData.getString("videoJson"));
                        parsePublishedUrls(data, embedUrl);
                        // Only a video_type of "2" marks live content; a missing type yields ""
                        // and counts as VOD. JSON errors are ignored and leave the earlier values.
                        isVodContent = !(data.optString("video_type").equalsIgnoreCase("2"));
                    } catch (JSONException e) {

                    }
                }
                break;
            default:
                break;
        }

        return super.onDataEvent(eventId, streamID, eventData);
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent eventId, Bundle eventData)
    {
        if (this.lifecycleState)
        {
            return false;
        }

        switch (eventId)
        {
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if (eventData != null) {
                    // Reads with a null fallback, so metadata without jalvilixSessionID clears
                    // sessionId and suppresses nonce beacons.
                    sessionId = eventData.getString("jalvilixSessionID", null);
                }
                break;
            default:
                break;
        }

        return super.onEvent(eventId, eventData);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent eventId, Bundle eventData)
    {
        if (this.lifecycleState)
        {
            return false;
        }

        switch (eventId)
        {
            case STREAMINFO_AD_STARTED:
                // Tracks whether an ad or content is playing, so taps are reported as ad clicks
                // only during ads.
                this.lastStreamEvent = JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED;
                break;
            case STREAMINFO_CONTENT_STARTED:
                this.lastStreamEvent = JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED;
                break;
            case VIDEOVIEW_TABBED:
                if (nonceManager != null && this.lastStreamEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
                    nonceManager.sendAdClick();
                    AnvtLog.d(TAG, "Sent Ad Click Impression.");

                    // A touch is sent only after the click, and only when the tap carried its
                    // MotionEvent; failures reading it are ignored.
                    if (eventData != null && eventData.containsKey("motionEvent")) {
                        try {
                            MotionEvent ev = eventData.getParcelable("motionEvent");
                            if (ev != null) {
                                nonceManager.sendAdTouch(ev);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                break;
            case VIDEO_STARTED:

                // Initiate Nonce Beacons only for Live Streams.
                // Title's with Video Type "2" are Live.
                sendPlaybackStart();
                if (isVodContent) {
                    break;
                }
                sendNonceBeacon(); //Live
                // Cancels any running chain before scheduling, so a second VIDEO_STARTED does not
                // leave two timers refreshing.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                AnvtLog.d(TAG, "Initiating Nonce Beacons.");
                scheduleNonceRefresh(); //Live
                break;
            case VIDEO_MUTED:
                // Example: volume 0.6 muted gives current 0 and saved 0.6, and unmuting restores
                // 0.6. A second mute before unmuting saves 0.
                this.savedVolume = this.currentVolume;
                this.currentVolume = 0f;
                break;
            case VIDEO_UNMUTED:
                this.currentVolume = this.savedVolume;
                break;
            case VIDEO_VOLUME_CHANGED:
                if (eventData != null) {
                    // Keeps the current level when the bundle lacks "volume"; both fields move
                    // together, so a later unmute restores this level.
                    this.currentVolume = eventData.getFloat("volume", this.currentVolume);
                    this.savedVolume = this.currentVolume;
                }
                break;
            case VIDEO_ENDED:
                sendPlaybackEnd();
                if (refreshTimer != null) {
                    AnvtLog.d(TAG, "Stopping periodic timer.");
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                break;
            default:
                break;
        }

        return super.onVideoEvent(eventId, eventData);
    }

    @Override
    public void release()
    {
        // Must run before nonceManager is cleared, because sendPlaybackEnd does nothing without a
        // manager.
        sendPlaybackEnd();
        this.nonceManager = null;
        super.release();
    }

    //
    // PAL Beacons.
    //

    // Tells the nonce manager that content playback has started.
    private void sendPlaybackStart() {
        if (this.nonceManager != null) {
            this.nonceManager.sendPlaybackStart();
        }
    }

    // Tells the nonce manager that content playback has ended.
    private void sendPlaybackEnd() {
        if (this.nonceManager != null) {
            this.nonceManager.sendPlaybackEnd();
        }
    }

    // Nonce Manager callback methods.
    @Override
    public void onComplete(@NonNull Task<NonceManager> task) {
        // On success the manager is kept for later playback, click and touch signals; any failure
        // clears the nonce through onNonceFailed.
        if (task != null && task.isSuccessful()) {
            this.nonceManager = task.getResult();
            onNonceGenerated(this.nonceManager.getNonce());
        } else {
            onNonceFailed("Failed to complete Nonce task");
        }
    }

    private void onNonceGenerated(String nonce)
    {
        AnvtLog.d(TAG, "onNonceGeneration() :" + nonce);
        // The nonce is written before nonceInProgress is cleared, so a waiter that sees the
        // request finished also finds the new value.
        synchronized (this) {
            this.nonce = nonce;
        }
        nonceInProgress = false;
    }

    private void onNonceFailed(String error)
    {
        AnvtLog.d(TAG,"onNonceGenerationFailure() : " + error);
        synchronized (this) {
            this.nonce = null;
        }
        nonceInProgress = false;
    }
}
