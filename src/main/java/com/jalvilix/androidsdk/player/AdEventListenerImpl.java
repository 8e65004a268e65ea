/*
 * Turns IMA ad events into this SDK's data, video and internal events. Each event first gets a
 * Bundle of ad details: buildAdBundle fills it from the event's ad, and defaultAdBundle supplies
 * placeholders when there is no ad. The switch then picks the SDK event and publishing channel
 * from the event type. The last non-null ad is kept in currentAd. buildAdBundle and the
 * CONTENT_RESUME_REQUESTED case read it before onAdEvent overwrites it, so there it describes the
 * ad from an earlier event.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public class AdEventListenerImpl implements AdEvent.AdEventListener {
    private static final String LOG_TAG = "AdEventListenerImpl";
    private final String FRAMEWORK_NAME = "exoplayer-ima";
    private final String FRAMEWORK_VERSION = "2.18.0";
    /**
     * Last non-null ad seen, replaced at the end of onAdEvent; null until the first event that
     * carries an ad.
     */
    private Ad currentAd;

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // AD_PROGRESS is left out of the debug log; every other type is logged with its ad.
        if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS) {
            AnvtLog.d(LOG_TAG, "onAdEvent: " + adEvent.getType() + " " + adEvent.getAd());
        }
        Ad ad = adEvent.getAd();
        Bundle info;

        // Stays 0 when the event has no ad or the ad has no pod info, so the STARTED check below
        // cannot match then.
        int adPosition = 0;
        if (ad != null) {
            // Built before currentAd is updated below, so any currentAd reads inside refer to a
            // previous ad.
            info = buildAdBundle(ad, adEvent.getType());
            AdPodInfo adpod = ad.getAdPodInfo();
            adPosition = adpod != null ? adpod.getAdPosition() : 0;
        } else {
            info = defaultAdBundle();
        }

        switch (adEvent.getType()) {
            case LOADED:
                JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.AD_LOADED, "", info);
                break;
            case STARTED:
                // IMA ad positions start at 1, so only the first ad of a pod adds the pod-started
                // event, published before its ad-started event; a pod of 3 ads yields 4 video
                // events.
                if (adPosition == 1) {
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, info);
                }
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, info);
                break;
            case TAPPED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_TAPPED, info);
                break;
            case AD_BREAK_READY:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BREAK_READY, info);
                break;
            case AD_PROGRESS:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_PROGRESS, info);
                break;
            case AD_BUFFERING:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BUFFERING, info);
                break;
            case AD_BREAK_STARTED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BREAK_STARTED, info);
                break;
            case AD_BREAK_ENDED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BREAK_ENDED, info);
                break;
            case AD_PERIOD_STARTED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_PERIOD_STARTED, info);
                break;
            case AD_PERIOD_ENDED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_PERIOD_ENDED, info);
                break;
            case SKIPPED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_SKIPPED, info);
                break;
            case COMPLETED:
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_COMPLETE, info);
                break;
            case ALL_ADS_COMPLETED:
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_POD_END, info);
                break;
            case CONTENT_RESUME_REQUESTED:
                // currentAd still holds the ad from an earlier event here, and a positive time
                // offset marks its break as a midroll (0 is preroll, -1 postroll, as in
                // buildAdBundle).
                if (currentAd != null) {
                    if (currentAd.getAdPodInfo().getTimeOffset() > 0) { //midroll
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, info);
                    }
                }
                break;
        }

        //Store returned ad for comparison when content playback resumes
        if (ad != null) {
            // Events without an ad leave the earlier ad in place.
            currentAd = ad;
        }
    }

    /**
     * Placeholder bundle with the base keys of buildAdBundle, "NA" strings and zero numbers, so
     * listeners still find each key when the event has no ad; it never has the block keys.
     */
    private Bundle defaultAdBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("adId", "NA");
        bundle.putString("adTitle", "NA");
        bundle.putInt("adBitrate", 0);
        bundle.putString("type", "NA");
        bundle.putInt("numOfAds", 0);
        bundle.putInt("adPodIndex", 0);
        bundle.putInt("numOfAds", 0);
        bundle.putString("adStitcherType", "ima");
        bundle.putBoolean("clientside", true);
        bundle.putBoolean("curIsAd", true);
        bundle.putDouble("duration", 0.0);
        bundle.putDouble("podDuration", 0.0);
        bundle.putString("firstAdSystem", "NA");
        bundle.putString("firstAdId", "NA");
        bundle.putString("firstCreativeId", "NA");
        bundle.putString("frameworkName", FRAMEWORK_NAME);
        bundle.putString("frameworkVer", FRAMEWORK_VERSION);
        bundle.putString("creativeId", "NA");
        bundle.putString("system", "NA");

        return bundle;
    }

    /**
     * Collects the ad's details into a Bundle; type only matters for CONTENT_RESUME_REQUESTED,
     * which adds midroll block keys based on currentAd.
     */
    private Bundle buildAdBundle(Ad ad, AdEvent.AdEventType type){
        Bundle bundle = new Bundle();

        String adid = ad.getAdId();
        String adtitle = ad.getTitle();
        String adStitcherType = "ima";
        double duration = ad.getDuration();
        String adtype = "";
        int adPodIndex = 0;
        AdPodInfo adpod = ad.getAdPodInfo();
        int adPodSize = 0; //# of ads in the Ad Pod
        double podDuration = 0;
        int bitrate = ad.getVastMediaBitrate();
        String firstAdSystem = null;
        String firstAdId = null;
        String firstCreativeId = null;
        String creativeId = ad.getCreativeId();
        String system = ad.getAdSystem();

        // Only the first entry of each wrapper array is kept; a null or empty array leaves the
        // value null, and it is stored as null.
        if(ad.getAdWrapperSystems() != null && ad.getAdWrapperSystems().length > 0){
            firstAdSystem = ad.getAdWrapperSystems()[0];
        }
        if(ad.getAdWrapperIds() != null && ad.getAdWrapperIds().length > 0){
            firstAdId = ad.getAdWrapperIds()[0];
        }
        if(ad.getAdWrapperCreativeIds() != null && ad.getAdWrapperCreativeIds().length > 0){
            firstCreativeId = ad.getAdWrapperCreativeIds()[0];
        }

        // Any exception in this block is logged and the bundle is returned with only the keys put
        // before the failure; if the pod getters throw, it is empty.
        try {
            if(adpod != null) {
                int podIndex = adpod.getPodIndex();
                adPodSize = adpod.getTotalAds();
                podDuration = adpod.getMaxDuration();
                // Offset -1 is postroll, indexed by pod size (3 ads gives 3); offset 0 is preroll,
                // index 0; any other offset is midroll, indexed by getPodIndex (pod index 2 gives
                // 2).
                if (adpod.getTimeOffset() == -1) {
                    adtype = "postroll";
                    adPodIndex = adPodSize;
                } else if (adpod.getTimeOffset() == 0) {
                    adtype = "preroll";
                } else {
                    adtype = "midroll";
                    adPodIndex = podIndex;
                }
            }

            bundle.putString("adId", adid);
            bundle.putString("adTitle", adtitle);
            bundle.putInt("adBitrate", bitrate);
            bundle.putString("type", adtype);
            bundle.putInt("numOfAds", adPodSize);
            bundle.putInt("adPodIndex", adPodIndex);
            bundle.putInt("numOfAds", adPodSize);
            bundle.putString("adStitcherType", adStitcherType);
            bundle.putBoolean("clientside", true);
            bundle.putBoolean("curIsAd", true);
            bundle.putDouble("duration", duration);
            bundle.putDouble("podDuration", podDuration);
            bundle.putString("firstAdSystem", firstAdSystem);
            bundle.putString("firstAdId", firstAdId);
            bundle.putString("firstCreativeId", firstCreativeId);
            bundle.putString("frameworkName", FRAMEWORK_NAME);
            bundle.putString("frameworkVer", FRAMEWORK_VERSION);
            bundle.putString("creativeId", creativeId);
            bundle.putString("system", system);

            // After a midroll, "block" is this ad's pod index. blockStartTime is added only while
            // that index is below the previous ad's pod size; index 1, size 3 and offset 30.5 give
            // blockStartTime 30, the cast dropping the fraction.
            if (type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
                if (currentAd != null) {
                    if (currentAd.getAdPodInfo().getTimeOffset() > 0) {
                        bundle.putInt("block", adPodIndex);
                        if(adPodIndex < currentAd.getAdPodInfo().getTotalAds()){
                            bundle.putInt("blockStartTime", (int)currentAd.getAdPodInfo().getTimeOffset());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            AnvtLog.d(LOG_TAG, "@onAdEvent ERROR while getting detail from adEvent/currentAd : " + e);
        }

        return bundle;
    }
}
