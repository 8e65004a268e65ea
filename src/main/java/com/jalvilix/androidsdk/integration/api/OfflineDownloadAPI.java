package com.jalvilix.androidsdk.integration.api;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilix.androidsdk.integration.impl.JalvilixMediaCache;
import com.jalvilix.androidsdk.integration.models.OfflineVideo;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;

import java.util.List;

/**
 * Contract for offline downloads of HLS and DASH media, built on the ExoPlayer download stack.
 */
public abstract class OfflineDownloadAPI {

    /**
     * Set maximum number of simultaneous downloads.
     * @param maxParallelDownloads: at least 1
     * */
    public abstract void setMaxParallelsDownload(@IntRange(from = 1) int maxParallelDownloads);

    /**
     * Get current configured number of maximum simultaneous downloads.
     */
    public abstract int getMaxParallelsDownload();

    /**
     * Set the download requirements.
     * @param requirements Denoting the requirements that must be met for downloads to progress
     * */
    public abstract void setRequirements(Requirements requirements);

    /**
     * Get the current set requirement value for downloads
     */
    public abstract @Nullable
    Requirements getRequirements();

    /**
     * Start a DownloadService that controls and manages the state of downloads
     *
     * @param downloadService to manage downloading of HLS / DASH media files
     * */
    public abstract void startService(@NonNull Class<? extends DownloadService> downloadService);

    /**
     * Pause ALL active downloads.
     * */
    public abstract void pauseAllDownloading();

    /**
     * Get a media content duration based on content ID
     */
    public abstract @Nullable
    Long decodePlaybackDuration(@NonNull String contentId);

    /**
     * Resume all downloading.
     */
    public abstract void resumeAllDownloading();

    /** Remove a specific download for a given content ID.*/
    public abstract void deleteAsset(@NonNull String contentId);

    /** Remove all downloaded assets */
    public abstract void deleteAllAssets();

    /** Start download for the stream with given content ID*/
    public abstract void downloadAsset(@NonNull String contentId);

    /** Return a current downloaded offline assets list */
    public abstract List<OfflineVideo> offlineAssetList();

    /**
     * Checks if a value for this content ID is in the downloads
     *
     * @return true if we have the content ID in the downloads
     */
    public abstract boolean isDownloading(@NonNull String contentId);

    /**
     * Release resources held by the offline download API.
     * */
    public abstract void release();

    /**
     * Get DownloadManager associated and available over entire application
     */
    public static DownloadManager getDownloadManager(@NonNull Context context) {
        // Delegates to the media cache, so every caller in the app shares the same DownloadManager
        // for a given context.
        return JalvilixMediaCache.obtainDownloadManager(context);
    }

}
