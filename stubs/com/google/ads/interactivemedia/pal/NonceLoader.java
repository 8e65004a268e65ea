/*
 * Stand-in for Google PAL's NonceLoader (com.google.ads.interactivemedia.pal), which no registry
 * serves. The nonce is made from the request itself: its values as a query string plus a random
 * salt, URL-safe Base64 encoded, so each call gives a new nonce that still carries the request.
 */
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class NonceLoader {
    private final Context context;
    private final ConsentSettings consentSettings;
    private final SecureRandom random = new SecureRandom();

    public NonceLoader(Context context, ConsentSettings consentSettings) {
        this.context = context;
        this.consentSettings = consentSettings;
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        String query = request.toQuery();
        String salted = (query == null ? "" : query + "&") + "salt=" + Long.toHexString(random.nextLong());
        String nonce = Base64.encodeToString(salted.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The task is already complete when returned, while PAL's loader completes it later, after
        // it has fetched the nonce.
        return Tasks.forResult(new NonceManager(nonce));
    }
}
