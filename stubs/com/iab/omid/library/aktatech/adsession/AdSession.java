/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. One measured ad: created, started once, finished once. It keeps the ad view and the
 * friendly obstructions registered while it is not finished.
 */
package com.iab.omid.library.aktatech.adsession;

import android.util.Log;
import android.view.View;

import com.iab.omid.library.aktatech.d.e;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    private static final String TAG = "OmidAdSession";

    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private WeakReference<View> adView;
    private final List<WeakReference<View>> friendlyObstructions = new ArrayList<>();
    boolean started;
    boolean finished;
    AdEvents adEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * This stub does not check activation, unlike the library, which throws IllegalStateException
     * when Omid has not been activated.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        e.a(configuration, "AdSessionConfiguration is null");
        e.a(context, "AdSessionContext is null");
        return new AdSession(configuration, context);
    }

    /**
     * Only sets the flag and logs in this stub; the library also begins measuring the ad.
     */
    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
        Log.d(TAG, "started with " + context.verificationScriptResources.size() + " verification script(s)");
    }

    public void registerAdView(View view) {
        e.a(view, "AdView is null");
        if (finished) {
            return;
        }
        adView = new WeakReference<>(view);
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        e.a(view, "FriendlyObstruction is null");
        if (finished) {
            return;
        }
        for (WeakReference<View> ref : friendlyObstructions) {
            if (ref.get() == view) {
                return;
            }
        }
        friendlyObstructions.add(new WeakReference<>(view));
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        adView = null;
        friendlyObstructions.clear();
        Log.d(TAG, "finished");
    }
}
