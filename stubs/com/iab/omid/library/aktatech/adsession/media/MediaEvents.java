/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Playback events of the media ad in one ad session; each is checked and logged.
 */
package com.iab.omid.library.aktatech.adsession.media;

import android.util.Log;

import com.iab.omid.library.aktatech.adsession.AdSession;
import com.iab.omid.library.aktatech.d.e;

public final class MediaEvents {
    private static final String TAG = "OmidMediaEvents";

    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /**
     * Checks only for null in this stub; the library also throws when the media events owner is
     * not NATIVE, when the session has started or finished, or when media events already exist for
     * it.
     */
    public static MediaEvents createMediaEvents(AdSession adSession) {
        e.a(adSession, "AdSession is null");
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        Log.d(TAG, "start duration=" + duration + " volume=" + mediaPlayerVolume);
    }

    public void firstQuartile() {
        Log.d(TAG, "firstQuartile");
    }

    public void midpoint() {
        Log.d(TAG, "midpoint");
    }

    public void thirdQuartile() {
        Log.d(TAG, "thirdQuartile");
    }

    public void complete() {
        Log.d(TAG, "complete");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void bufferStart() {
        Log.d(TAG, "bufferStart");
    }

    public void bufferFinish() {
        Log.d(TAG, "bufferFinish");
    }

    public void skipped() {
        Log.d(TAG, "skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        Log.d(TAG, "volumeChange " + mediaPlayerVolume);
    }

    public void adUserInteraction(InteractionType interactionType) {
        e.a(interactionType, "InteractionType is null");
        Log.d(TAG, "adUserInteraction " + interactionType);
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
