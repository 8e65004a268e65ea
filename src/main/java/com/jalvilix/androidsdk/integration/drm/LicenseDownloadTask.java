/*
 * Downloads an offline Widevine license for one Format on a background thread and reports the
 * outcome to a LicenseCallback on the main thread. doInBackground calls fetchLicense, which stores
 * the key, the remaining durations or the DRM exception in fields. onPostExecute then calls
 * deliverResult, which reads those fields and invokes one callback method.
 */
package com.jalvilix.androidsdk.integration.drm;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.jalvilix.androidsdk.integration.impl.JalvilixMediaCache;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;

@SuppressWarnings("deprecation")
public final class LicenseDownloadTask extends AsyncTask<Void, Void, Void> {

    private final DownloadHelper downloadHelper;
    private final MediaItem.DrmConfiguration drmConfiguration;
    private final HttpDataSource.Factory dataSourceFactory;
    private final JalvilixMediaCache.LicenseCallback callback;
    private final Format format;
    @Nullable
    private DrmSession.DrmSessionException exception;
    @Nullable
    private byte[] licenseKey;
    /**
     * Stays at (-1, -1) if the helper returns no remaining durations for the key.
     */
    private Pair<Long, Long> licenseDuration;

    public LicenseDownloadTask(
            Format format,
            MediaItem.DrmConfiguration drmConfiguration,
            HttpDataSource.Factory dataSourceFactory,
            JalvilixMediaCache.LicenseCallback callback,
            DownloadHelper downloadHelper) {
        licenseDuration = new Pair<>(-1L, -1L);
        this.format = format;
        this.drmConfiguration = drmConfiguration;
        this.dataSourceFactory = dataSourceFactory;
        this.callback = callback;
        this.downloadHelper = downloadHelper;
    }

    protected Void fetchLicense(Void... params) {
        Uri uri = drmConfiguration.licenseUri;
        // A null license URI is passed to the helper as an empty string.
        String link = uri != null ? uri.toString() : "";
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper
                .newWidevineInstance(link, drmConfiguration.forceDefaultLicenseUri, dataSourceFactory,
                    drmConfiguration.licenseRequestHeaders, new DrmSessionEventListener.EventDispatcher());
        try {
            licenseKey = offlineLicenseHelper.downloadLicense(format);
            // The pair holds the remaining license and playback durations in seconds, as reported
            // by OfflineLicenseHelper.
            @Nullable Pair<Long, Long> pair = offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKey);
            if (pair != null) {
                licenseDuration = pair;
            }
        } catch (DrmSession.DrmSessionException drmSessionException) {
            // Only DrmSessionException is caught and kept for deliverResult; any other exception
            // escapes the background task.
            exception = drmSessionException;
        } finally {
            // Releases the helper on success and on failure alike.
            offlineLicenseHelper.release();
        }
        return null;
    }

    protected void deliverResult(Void result) {
        // An error takes priority: onLicenseError is called and onDrmKeysLoaded is skipped. On
        // success, checkStateNotNull throws IllegalStateException if no key was stored.
        if (exception != null) {
            callback.onLicenseError(exception);
        } else {
            callback.onDrmKeysLoaded(downloadHelper, Assertions.checkStateNotNull(licenseKey), licenseDuration);
        }
    }

    @Override
    protected void onPostExecute(Void param) {
        deliverResult(param);
    }

    @Override
    protected Void doInBackground(Void... objects) {
        return fetchLicense(objects);
    }

}
