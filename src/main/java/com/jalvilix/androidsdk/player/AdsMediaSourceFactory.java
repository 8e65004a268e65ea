/*
 * Wraps ExoPlayer's DefaultMediaSourceFactory so that media items with an AdsConfiguration play
 * their ads through the given AdsLoader and AdViewProvider.
 */
package com.jalvilix.androidsdk.player;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Builds media sources that play a media item's ad tag (MediaItem.AdsConfiguration) through the
 * given ads loader, around the content source.
 */
public class AdsMediaSourceFactory {

    private final DefaultMediaSourceFactory factory;

    public AdsMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        factory = new DefaultMediaSourceFactory(dataSourceFactory);
    }

    public AdsMediaSourceFactory withAds(AdsLoader.Provider adsLoaderProvider, AdViewProvider adViewProvider) {
        // Must be called before createMediaSource for ads to be inserted; it returns this so calls
        // can chain.
        factory.setLocalAdInsertionComponents(adsLoaderProvider, adViewProvider);
        return this;
    }

    public MediaSource createMediaSource(MediaItem mediaItem) {
        // An item without an AdsConfiguration gets a plain content source.
        return factory.createMediaSource(mediaItem);
    }
}
