/*
 * Stand-in for Google PAL's NonceManager (com.google.ads.interactivemedia.pal), which no registry
 * serves. It holds the nonce made for one request and logs the playback signals it is sent.
 */
package com.google.ads.interactivemedia.pal;

import android.util.Log;
import android.view.MotionEvent;

public final class NonceManager {
    private static final String TAG = "NonceManager";

    private final String nonce;

    NonceManager(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * These signals are only logged; PAL's NonceManager reports them to Google.
     */
    public void sendAdClick() {
        Log.d(TAG, "ad click");
    }

    public void sendAdTouch(MotionEvent event) {
        Log.d(TAG, "ad touch at " + event.getX() + "," + event.getY());
    }

    public void sendPlaybackStart() {
        Log.d(TAG, "playback start");
    }

    public void sendPlaybackEnd() {
        Log.d(TAG, "playback end");
    }
}
