/*
 * Supplies the Cast framework's options for the host app. The receiver application id comes from
 * the chromecast section of the SDK config, and the expanded controller is the SDK's own activity.
 */
package com.jalvilix.example;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.player.chromecast.JalvilixExpandedControllerActivity;

import java.util.List;

/** The host app's Cast options: the receiver named in the SDK config and the SDK's expanded controller. */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // JalvilixConfig.init must already have run: before it, getInstance() returns null and
        // reading chromecast fails.
        return new CastOptions.Builder()
                .setReceiverApplicationId(JalvilixConfig.getInstance().chromecast.appId)
                .setCastMediaOptions(new CastMediaOptions.Builder()
                        .setExpandedControllerActivityClassName(JalvilixExpandedControllerActivity.class.getName())
                        .build())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the Cast one.
        return null;
    }
}
