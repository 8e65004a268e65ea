/*
 * Stand-in for the ExoPlayer IMA extension's ImaAdsLoader (com.google.android.exoplayer2:extension-ima),
 * which no registry serves. It keeps the settings the SDK passes in and requests no ads: when a
 * source starts it reports an ad playback state with no ad groups, so the content plays on.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private static final String TAG = "ImaAdsLoader";

    public static final class Builder {
        private final Context context;
        private int vastLoadTimeoutMs = -1;
        private int mediaLoadTimeoutMs = -1;
        /**
         * These listeners are kept but never called, while the real loader passes IMA's ad events
         * and ad errors to them.
         */
        @Nullable private AdEvent.AdEventListener adEventListener;
        @Nullable private AdErrorEvent.AdErrorListener adErrorListener;
        @Nullable private ImaSdkSettings imaSdkSettings;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }

    private final Builder settings;
    @Nullable private Player player;
    private int[] supportedContentTypes = new int[0];

    private ImaAdsLoader(Builder settings) {
        this.settings = settings;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        supportedContentTypes = contentTypes.clone();
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        Log.d(TAG, "No ads requested for " + adTagDataSpec.uri + " (vastLoadTimeoutMs="
                + settings.vastLoadTimeoutMs + ", mediaLoadTimeoutMs=" + settings.mediaLoadTimeoutMs + ")");
        // No ad groups: the ads media source publishes the content timeline as it is.
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
        Log.w(TAG, "Ad " + adGroupIndex + "/" + adIndexInAdGroup + " failed to prepare", exception);
    }
}
