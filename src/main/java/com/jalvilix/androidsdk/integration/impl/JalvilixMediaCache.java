/*
 * Manages offline media downloads on top of ExoPlayer's DownloadManager, DownloadService and
 * SimpleCache, and reports their progress as SDK data events. The database provider, cache,
 * cookie-aware HTTP factory and download manager are static and built lazily, so every instance
 * shares them. The constructor registers this object as a DownloadManager listener and fills
 * downloadsById from the download index in the background; onDownloadChanged keeps that map
 * current, and buildMediaItem and decodePlaybackDuration read from it. downloadAsset resolves a
 * playable off the main thread and hands it to LicenseCallback, which prepares it, fetches an
 * offline DRM license when a track carries DRM init data, selects tracks and sends the request to
 * the service. Commands that go to the service pass serviceClass, so startService must run before
 * them.
 */
package com.jalvilix.androidsdk.integration.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Pair;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilix.androidsdk.events.JalvilixApiV2;
import com.jalvilix.androidsdk.media.MediaItemFactory;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.api.OfflineDownloadAPI;
import com.jalvilix.androidsdk.integration.drm.LicenseDownloadTask;
import com.jalvilix.androidsdk.integration.models.OfflineVideo;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixHttpDataSource;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Implements the SDK's offline download API and, as a DownloadManager.Listener, turns manager
 * state changes into OFFLINE_VIDEO_DOWNLOAD_* data events.
 */
public class JalvilixMediaCache extends OfflineDownloadAPI implements DownloadManager.Listener {
    private static final String TAG = "DownloadAPIImpl";
    private static final String DOWNLOADS_DIR_NAME = "downloads";
    /**
     * These static fields are shared by every instance of this class. They are created on first
     * use by the getters at the end of the class and are never reset.
     */
    protected static DatabaseProvider databaseProvider;
    public static Cache cache;
    protected static HttpDataSource.Factory httpDataSourceFactory;
    protected static DownloadManager downloadManager;
    /**
     * Stays null until startService runs, and every pause, resume, remove and add command passes
     * it to DownloadService.
     */
    private Class<? extends DownloadService> serviceClass;
    /**
     * Holds only the application context, so an Activity that creates this object is not retained
     * by it.
     */
    private final WeakReference<Context> contextRef;
    protected static File downloadDirectory;
    /**
     * Maps each download request id to its latest Download. loadDownloadIndex fills it
     * asynchronously, and each onDownloadChanged call updates it.
     */
    private final HashMap<String, Download> downloadsById;
    /**
     * Runs the index load and the per-asset preparation in downloadAsset, so neither blocks the
     * caller's thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Holds the most recent preparation started by downloadAsset; each new call replaces it, and
     * release() only stops the one stored at that moment.
     */
    private LicenseCallback offlineDownloadTask;


    /**
     * The first call builds the manager from the shared database, cache and HTTP factory with a
     * six-thread download executor. Later calls return that same manager whatever context they
     * pass.
     */
    public static DownloadManager obtainDownloadManager(Context context) {
        if(downloadManager == null) {
            downloadManager = new DownloadManager(
                    context,
                    getDatabaseProvider(context),
                    getCache(context),
                    getHttpDataSourceFactory(),
                    Executors.newFixedThreadPool(6));
        }
        return downloadManager;
    }

    public JalvilixMediaCache(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.downloadsById = new HashMap<>();
        // Reassigns the static field to the same shared manager, which also guarantees that
        // httpDataSourceFactory is set before any license or download work reads it.
        downloadManager = obtainDownloadManager(context);
        downloadManager.addListener(this);
        // The index loads on the executor, so downloadsById may still be empty right after the
        // constructor returns.
        loadDownloadIndex();
    }

    @Override
    public void startService(@NonNull Class<? extends DownloadService> serviceClass) {
        this.serviceClass = serviceClass;
        // Android can refuse to start a plain service while the app is in the background and
        // throws IllegalStateException. The catch then retries as a foreground service.
        try {
            DownloadService.start(contextRef.get(), serviceClass);
        } catch (IllegalStateException e) {
            DownloadService.startForeground(contextRef.get(), serviceClass);
        }
    }

    @Override
    public void release() {
        if (offlineDownloadTask != null) {
            offlineDownloadTask.release();
            offlineDownloadTask = null;
        }
        downloadManager.removeListener(this);
    }


    private void loadDownloadIndex() {
        // Copies every indexed download into downloadsById by request id. An IOException is only
        // logged, and in that case the map keeps whatever was read before the failure.
        FutureTask<Boolean> future = new FutureTask<>(() -> {
            try (DownloadCursor loadedDownloads = downloadManager.getDownloadIndex().getDownloads()) {
                while (loadedDownloads.moveToNext()) {
                    Download download = loadedDownloads.getDownload();
                    downloadsById.put(download.request.id, download);
                }
            } catch (IOException e) {
                AnvtLog.w(TAG, "Failed to query downloads" + e.getMessage());
            }
            return true;
        });
        executor.execute(future);
    }

    @Override
    public void setMaxParallelsDownload(@IntRange(from = 1) int maxParallelDownloads) {
        // Accepts values of 1 or more and does nothing when there is no manager.
        if (downloadManager != null) {
            downloadManager.setMaxParallelDownloads(maxParallelDownloads);
        }
    }

    @Override
    public int getMaxParallelsDownload() {
        if (downloadManager != null) {
            return downloadManager.getMaxParallelDownloads();
        }
        // Returns -1 as a sentinel when there is no manager to ask.
        return -1;
    }

    @Override
    public void setRequirements(Requirements requirements) {
        if (downloadManager != null) {
            downloadManager.setRequirements(requirements);
        }
    }

    @Nullable
    @Override
    public Requirements getRequirements() {
        if (downloadManager != null) {
            return downloadManager.getRequirements();
        }
        return null;
    }

    /**
     * Checks to see if the passed in asset is currently being downloaded
     *
     * @param assetId the value that uniquely identifies the media to be checked
     * @return the result of the check to see if the asset is being downloaded
     */
    @Override
    public boolean isDownloading(@NonNull String assetId) {
        boolean isDownloading = false;
        // Only downloads the manager still tracks as current are checked. A completed or failed
        // asset therefore reports false here even though it is in the index.
        List<Download> list = downloadManager.getCurrentDownloads();
        if (list != null && !list.isEmpty()) {
            for (Download download : list) {
                if (download.request.id.equals(assetId)) {
                    isDownloading = true;
                    break;
                }
            }
        }
        return isDownloading;
    }

    @Override
    public Long decodePlaybackDuration(@NonNull String assetId) {
        // Reads the in-memory map, so this returns null for an asset that is unknown, has no
        // offline key set id (clear content), or is not loaded yet.
        Download download = downloadsById.get(assetId);

        if (download != null && download.request.keySetId != null) {

            try {
                byte[] keySetId = download.request.keySetId;
                OfflineLicenseHelper licenseHelper = OfflineLicenseHelper.newWidevineInstance("", httpDataSourceFactory, new DrmSessionEventListener.EventDispatcher());
                // The pair holds the remaining license duration and the remaining playback
                // duration, both in seconds; only the second value is returned. Any failure is
                // logged and falls through to null.
                Pair<Long, Long> playbackTime = licenseHelper.getLicenseDurationRemainingSec(keySetId);
                AnvtLog.d(TAG, "AssetId: " + assetId + " " + playbackTime.toString());
                return playbackTime.second;

            } catch (Exception e) {
                AnvtLog.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void pauseAllDownloading() {
        // Pausing and resuming apply to every download. The request goes through the service so
        // that the service, not this object, changes the manager's state.
        DownloadService.sendPauseDownloads(contextRef.get(), serviceClass, true);
    }

    @Override
    public void resumeAllDownloading() {
        DownloadService.sendResumeDownloads(contextRef.get(), serviceClass, true);
    }

    /**
     * Delete a asset that has completed downloading or that is currently downloading
     *
     * @param assetId the value that uniquely identifies the media to be deleted
     */
    @Override
    public void deleteAsset(@NonNull String assetId) {
        // Removal runs asynchronously in the service, and onDownloadRemoved reports when it has
        // finished.
        DownloadService.sendRemoveDownload(contextRef.get(), serviceClass, assetId, true);
    }

    /**
     * Delete all the assets that have completed downloading or are currently downloading
     */
    @Override
    public void deleteAllAssets() {
        DownloadService.sendRemoveAllDownloads(contextRef.get(), serviceClass, true);
    }



    @Override
    public void downloadAsset(@NonNull String assetId) {
        Bundle b = new Bundle();
        // This bundle identifies the asset in any failure event that the background task
        // publishes.
        b.putString("offlineVideo", new OfflineVideo(assetId).toString());
        final JalvilixConfig config = JalvilixConfig.getInstance();
        // Without an SDK configuration the method returns silently and publishes no event.
        if (config == null)
            return;

        // A playable that cannot be loaded and any exception thrown during setup both publish
        // OFFLINE_VIDEO_DOWNLOAD_FAILED with the same reason. No download request is sent in
        // either case.
        FutureTask<Boolean> future = new FutureTask<>(() -> {
            try {
                Playable playable = JalvilixApiV2.loadPlayable(assetId);
                if (null == playable) {
                    b.putString("reason", "Can't prepare video for download");
                    JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline", b);
                    return false;
                }
                MediaItem mediaItem = MediaItemFactory.create(playable);
                RenderersFactory renderersFactory = createRenderersFactory(contextRef.get());
                DownloadHelper helper = DownloadHelper.forMediaItem(contextRef.get(), mediaItem, renderersFactory, httpDataSourceFactory);
                // Constructing the callback calls helper.prepare, so preparation starts here. The
                // field keeps the callback so that release() can stop it.
                offlineDownloadTask = new LicenseCallback(helper, mediaItem);
            } catch (Exception e) {
                b.putString("reason", "Can't prepare video for download");
                JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline", b);
                return false;
            }
            return true;
        });
        executor.execute(future);
    }

    @Override
    public List<OfflineVideo> offlineAssetList() {
        List<OfflineVideo> offlineVideos = new ArrayList<>();
        // Reads the persistent index directly instead of downloadsById, so the list is complete
        // even before the background load has finished. On any exception the stack trace is
        // printed and the videos collected so far are returned.
        try (DownloadCursor downloads = downloadManager.getDownloadIndex().getDownloads()) {
            if (downloads.moveToFirst()) {
                do {
                    Download download = downloads.getDownload();
                    OfflineVideo video = new OfflineVideo(download);
                    offlineVideos.add(video);
                } while (downloads.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offlineVideos;
    }

    /**
     * Drives one asset through the steps onPrepared, then either the license task or
     * handlePrepared, then selectTracks, buildDownloadRequest and sendAddDownload. For clear
     * content keySetId stays null and licenseDurations stays at (-1, -1).
     */
    public final class LicenseCallback implements DownloadHelper.Callback {
        private final DownloadHelper helper;
        private final MediaItem mediaItem;
        @Nullable
        private byte[] keySetId;
        /**
         * Holds the license duration and playback duration in seconds; -1 marks that no license
         * was fetched.
         */
        private Pair<Long, Long> licenseDurations = new Pair<>(-1L, -1L);
        private LicenseDownloadTask preparedTask;

        public LicenseCallback(DownloadHelper helper, MediaItem mediaItem) {
            this.helper = helper;
            this.mediaItem = mediaItem;
            // Both fields are assigned before prepare because the preparation callbacks read them.
            helper.prepare(this);
        }

        public void release() {
            if (helper != null) {
                helper.release();
            }
            if (preparedTask != null) {
                // Cancels any license fetch still pending so that it cannot go on to send a
                // download request.
                preparedTask.cancel(false);
            }
        }

        @Override
        public void onPrepared(@NonNull DownloadHelper helper) {
            // The DRM path runs only when some track carries DRM init data and the media item has
            // a local configuration to supply its DRM settings. Any other case downloads as clear
            // content.
            Format format = findDrmFormat(helper);
            if (format != null && mediaItem.localConfiguration != null) {
                Bundle b = new Bundle();
                b.putString("offlineVideo", new OfflineVideo(mediaItem.mediaId, 4).toString());
                // A license can only be requested from scheme data found in the manifest. Without
                // it, a failure event is published and nothing is downloaded.
                if (!hasDrmData(format.drmInitData)) {
                    String message = "Downloading content where DRM scheme data is not located in the manifest is not supported";
                    b.putString("reason", message);
                    JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline", b);
                    AnvtLog.e(TAG, message);
                    return;
                }
                // The task reports back through onDrmKeysLoaded or onLicenseError.
                preparedTask =
                        new LicenseDownloadTask(
                                format, mediaItem.localConfiguration.drmConfiguration, httpDataSourceFactory, this, helper);
                preparedTask.execute();
            } else {
                handlePrepared(helper);
            }
        }

        @Override
        public void onPrepareError(@NonNull DownloadHelper helper, IOException e) {
            // Live content gets its own reason text, and every other preparation error is reported
            // as a generic start failure.
            String reason = e instanceof DownloadHelper.LiveContentUnsupportedException ? "Downloading live content unsupported" : "Failed to start download";
            Bundle b = new Bundle();
            b.putString("offlineVideo", new OfflineVideo(mediaItem.mediaId, 4).toString());
            b.putString("reason", reason);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline", b);
            AnvtLog.e(TAG, reason + "\n" + e.getMessage());
        }

        @Nullable
        private Format findDrmFormat(@NonNull DownloadHelper helper) {
            for (int i = 0; i < helper.getPeriodCount(); i++) {
                MappingTrackSelector.MappedTrackInfo info = helper.getMappedTrackInfo(i);
                for (int k = 0; k < info.getRendererCount(); k++) {
                    TrackGroupArray trackGroups = info.getTrackGroups(k);
                    for (int j = 0; j < trackGroups.length; j++) {
                        TrackGroup trackGroup = trackGroups.get(j);
                        for (int k2 = 0; k2 < trackGroup.length; k2++) {
                            Format format = trackGroup.getFormat(k2);
                            if (format.drmInitData != null) {
                                return format;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Called when the offline license arrives. The key set id and durations are stored so that
         * buildDownloadRequest can embed them in the request.
         */
        public void onDrmKeysLoaded(@NonNull DownloadHelper helper, byte[] keySetId, Pair<Long, Long> licenseDurations) {
            this.keySetId = keySetId;
            this.licenseDurations = licenseDurations;
            handlePrepared(helper);
        }

        /**
         * After a license failure no download request is sent; the only outcome is the failure
         * event.
         */
        public void onLicenseError(DrmSession.DrmSessionException e) {
            AnvtLog.e(TAG, "Failed to fetch offline DRM license\n" + e.getMessage());
            String reason = "Failed to fetch offline DRM license";
            Bundle b = new Bundle();
            b.putString("offlineVideo", new OfflineVideo(mediaItem.mediaId, 4).toString());
            b.putString("reason", reason);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline", b);
        }

        private void handlePrepared(@NonNull DownloadHelper helper) {
            // With no periods to choose tracks from, the stream is downloaded with the helper's
            // default selection and the helper is released at once.
            if (helper.getPeriodCount() == 0) {
                AnvtLog.d(TAG, "No periods found. Downloading entire stream.");
                startDownload();
                this.helper.release();
                return;
            }
            Bundle b = new Bundle();
            b.putString("offlineVideo", new OfflineVideo(mediaItem.mediaId).toString());
            selectTracks();
        }

        public void selectTracks() {
            // Renderer types and text groups are read from period 0 and then applied to the
            // parameters of each period.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(0);
            for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
                // Makes video and audio selection pick the highest bitrate the device supports.
                TrackSelectionParameters.Builder builder =
                        new TrackSelectionParameters.Builder(contextRef.get())
                                .setForceHighestSupportedBitrate(true);

                // Text renderers get an override that selects every track of each group
                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                        for (int i = 0; i < trackGroups.length; i++) {
                            TrackGroup trackGroup = trackGroups.get(i);
                            List<Integer> tracks = new ArrayList<>();
                            for (int j = 0; j < trackGroup.length; j++) {
                                tracks.add(j);
                            }
                            builder.setOverrideForType(new TrackSelectionOverride(trackGroup, tracks));
                        }
                    }
                }
                // Replaces, rather than adds to, the helper's existing selections for this period.
                helper.replaceTrackSelections(periodIndex, builder.build());
            }

            // The request is built only after all periods have their selections, because the
            // helper derives the stream keys from them.
            DownloadRequest downloadRequest = buildDownloadRequest();
            Bundle b = new Bundle();
            b.putString("offlineVideo", new OfflineVideo(mediaItem.mediaId).toString());
            sendDownloadRequest(downloadRequest);
        }

        private boolean hasDrmData(@Nullable DrmInitData drmInitData) {
            // Returns true as soon as any scheme entry carries a payload; a null argument or
            // entries without data give false.
            if (drmInitData != null) {
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                    if (drmInitData.get(i).hasData()) return true;
                }
            }
            return false;
        }

        private void startDownload() {
            sendDownloadRequest(buildDownloadRequest());
        }

        private void sendDownloadRequest(DownloadRequest downloadRequest) {
            DownloadService.sendAddDownload(contextRef.get(), serviceClass, downloadRequest, true);
        }

        private DownloadRequest buildDownloadRequest() {
            Bundle extras = mediaItem.mediaMetadata.extras;
            // When metadata extras already exist, that same bundle is written to rather than a
            // copy.
            if (extras == null) extras = new Bundle();
            // Converts the remaining license time from seconds into an absolute expiry in
            // milliseconds. For example, 3600 s gives now + 3,600,000 ms, while a negative value
            // (no license) gives -1.
            extras.putLong("licenseExpirationDateMS",
                    licenseDurations.first >= 0 ? System.currentTimeMillis() + licenseDurations.first * 1000 : -1);
            // Stored exactly as received: seconds, or -1 when no license was fetched.
            extras.putLong("totalPlaybackDuration",
                    licenseDurations.second);

            // The rebuilt item and its extras are marshalled into the request's data so that
            // buildMediaItem can restore them later.
            MediaMetadata mediaMetadata = mediaItem.mediaMetadata.buildUpon().setExtras(extras).build();
            MediaItem mediaItem2 = mediaItem.buildUpon().setMediaMetadata(mediaMetadata).build();
            Bundle bundle = mediaItem2.toBundle();
            byte[] dataBundle = marshallBundle(bundle);

            // Attaches the offline key set id, which is null for clear content, so that it is
            // persisted in the download index with the request.
            return helper.getDownloadRequest(mediaItem2.mediaId, dataBundle).copyWithKeySetId(keySetId);
        }

        private byte[] marshallBundle(Bundle bundle) {
            // Flattens the bundle into raw bytes, and unmarshallBundle must be used to read them
            // back.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            byte[] data = parcel.marshall();
            parcel.recycle();
            return data;
        }
    }

    public static Bundle unmarshallBundle(byte[] data) {
        Parcel parcel = Parcel.obtain();
        // Unmarshalling leaves the read position at the end of the data, so it must be reset to 0
        // before readBundle can read anything.
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        // The SDK's class loader lets readBundle resolve any custom types stored inside the
        // bundle.
        Bundle bundle = parcel.readBundle(JalvilixMediaCache.class.getClassLoader());
        parcel.recycle();
        return bundle;
    }

    /**
     * Rebuilds a playable item for a downloaded asset from its stored request and metadata.
     * Returns null when the asset is not in downloadsById, which includes the time before the
     * index load has finished, or when any step throws.
     */
    public MediaItem buildMediaItem(String assetId) {
        try {
            Download download = downloadsById.get(assetId);
            if (download == null) {
                return null;
            }

            DownloadRequest downloadRequest = download.request;
            Bundle b = unmarshallBundle(download.request.data);

            // Only the metadata of the stored item is kept; the rest comes from the request's own
            // fields.
            MediaItem mediaItem = MediaItem.CREATOR.fromBundle(b);
            MediaMetadata mediaMetadata = mediaItem.mediaMetadata;

            // Points playback at the stored offline Widevine key set id with a single DRM session,
            // so no license has to be fetched at play time.
            MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setKeySetId(downloadRequest.keySetId)
                    .setMultiSession(false)
                    .build();

            return download.request.toMediaItem().buildUpon()
                    .setMediaId(downloadRequest.id)
                    .setUri(downloadRequest.uri)
                    .setCustomCacheKey(downloadRequest.customCacheKey)
                    .setMimeType(downloadRequest.mimeType)
                    .setStreamKeys(downloadRequest.streamKeys)
                    .setDrmConfiguration(drmConfiguration)
                    .setMediaMetadata(mediaMetadata)
                    .build();
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void onInitialized(@NonNull DownloadManager downloadManager) {
        // Only logs the initialization state; it changes nothing.
        AnvtLog.d(TAG, "Is initialize: " + downloadManager.isInitialized());
    }

    @Override
    public void onDownloadsPausedChanged(
            @NonNull DownloadManager downloadManager, boolean downloadsPaused) {
        // Pause changes publish a generic download event without a bundle, so listeners must query
        // the current state themselves.
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, "Offline", null);
    }

    @Override
    public void onDownloadChanged(@NonNull DownloadManager downloadManager, @NonNull Download download, @Nullable Exception finalException) {
        // Every state change is recorded first, so buildMediaItem and decodePlaybackDuration see
        // the latest Download.
        downloadsById.put(download.request.id, download);
        // A non-null final exception means the download ended in failure, and its message becomes
        // the event's reason. Every other change publishes the generic event.
        if (finalException != null) {
            String message = finalException.getMessage();
            Bundle b = new Bundle();
            b.putString("offlineVideo", new OfflineVideo(download).toString());
            b.putString("reason", message);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline", b);
        } else {
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, "Offline", null);
        }
    }

    @Override
    public void onDownloadRemoved(@NonNull DownloadManager downloadManager, @NonNull Download download) {
        Bundle b = new Bundle();
        // The event describes the removed download from its final state; downloadsById is left
        // unchanged here.
        OfflineVideo video = new OfflineVideo(download);
        b.putString("offlineVideo", video.toString());
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_REMOVED, "Offline", b);
        AnvtLog.d(TAG, "Is Removed: " + video.assetId);
    }

    @Override
    public void onIdle(@NonNull DownloadManager downloadManager) {
        AnvtLog.d(TAG, "onIdle:");
    }

    @Override
    public void onRequirementsStateChanged(@NonNull DownloadManager downloadManager,
                                           @NonNull Requirements requirements,
                                           int notMetRequirements) {
        AnvtLog.d(TAG, "onRequirementsStateChanged: " + requirements.getRequirements());
    }

    @Override
    public void onWaitingForRequirementsChanged(@NonNull DownloadManager downloadManager, boolean waitingForRequirements) {
        AnvtLog.d(TAG, "onWaitingForRequirementsChanged: " + waitingForRequirements);
    }

    /**
     * Builds renderers with extension renderers switched off. DownloadHelper uses this factory to
     * map the available tracks to renderers.
     */
    public static RenderersFactory createRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when external
     * storage is unavailable (null). The result is cached for later calls.
     */
    private static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(/* type= */ null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * Stores media under a "downloads" folder with an evictor that never deletes. Only one
     * SimpleCache may use a folder at a time, so a single static instance is shared.
     */
    public static Cache getCache(Context context) {
        if (cache == null) {
            File cacheDirectory = new File(getDownloadDirectory(context), DOWNLOADS_DIR_NAME);
            cache = new SimpleCache(cacheDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return cache;
    }

    /**
     * The same database holds both the cache index and the download index.
     */
    public static DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    /**
     * The first call installs a cookie manager as the process-wide default handler, accepting
     * cookies only from the server that served the response. It also builds the shared HTTP
     * factory with the SDK user agent and allows cross-protocol redirects.
     */
    public static HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            httpDataSourceFactory = new JalvilixHttpDataSource.Factory().setUserAgent(JalvilixNetwork.getDefaultUserAgent()).setAllowCrossProtocolRedirects(true);
        }
        return httpDataSourceFactory;
    }

}
