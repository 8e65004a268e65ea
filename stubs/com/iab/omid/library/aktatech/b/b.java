/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Keeps the device media volume as a fraction of its maximum.
 */
package com.iab.omid.library.aktatech.b;

import android.content.Context;
import android.media.AudioManager;

public final class b {
    private static final b instance = new b();
    private float deviceVolume = 1.0f;

    private b() {
    }

    public static b a() {
        return instance;
    }

    public void a(Context context) {
        AudioManager audio = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
        if (audio != null) {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            deviceVolume = max > 0 ? (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0.0f;
        }
    }
}
