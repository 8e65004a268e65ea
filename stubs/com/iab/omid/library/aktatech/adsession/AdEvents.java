/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Impression and loaded events of one ad session.
 */
package com.iab.omid.library.aktatech.adsession;

import android.util.Log;

import com.iab.omid.library.aktatech.adsession.media.VastProperties;
import com.iab.omid.library.aktatech.d.e;

public final class AdEvents {
    private static final String TAG = "OmidAdEvents";

    private final AdSession adSession;
    private boolean impressionSent;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        e.a(adSession, "AdSession is null");
        if (adSession.adEvents != null) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
        if (adSession.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        adSession.adEvents = new AdEvents(adSession);
        return adSession.adEvents;
    }

    /**
     * Only checks and logs in this stub; the library also sends the loaded event, with the VAST
     * properties, to the session.
     */
    public void loaded(VastProperties vastProperties) {
        e.a(vastProperties, "VastProperties is null");
        checkLive();
        Log.d(TAG, "loaded");
    }

    /**
     * Only logs in this stub; the library also sends the impression to the session.
     */
    public void impressionOccurred() {
        checkLive();
        if (!impressionSent) {
            impressionSent = true;
            Log.d(TAG, "impression");
        }
    }

    private void checkLive() {
        if (!adSession.started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (adSession.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
