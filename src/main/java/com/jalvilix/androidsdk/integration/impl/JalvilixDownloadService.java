/*
 * The service obtains its DownloadManager from JalvilixMediaCache. On Android O and later it
 * creates a low-importance notification channel before the base class starts. While it runs in the
 * foreground it shows a single notification with the average progress of the active downloads.
 */
package com.jalvilix.androidsdk.integration.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;

import java.util.List;

/**
 * The DownloadService that JalvilixMediaCache sends its commands to: the app passes this class to
 * sdk.offline.startService and declares it in its manifest. It runs the shared DownloadManager of
 * JalvilixMediaCache in the foreground while downloads are in progress.
 */
public class JalvilixDownloadService extends DownloadService {
    /**
     * A non-zero id makes ExoPlayer's DownloadService run in the foreground with this
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x4a44;
    private static final String CHANNEL_ID = "jalvilix_downloads";

    public JalvilixDownloadService() {
        super(NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        // Notification channels exist only from API 26 on, and this one is created before
        // super.onCreate so it is in place before any foreground notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        super.onCreate();
    }

    @NonNull
    @Override
    protected DownloadManager getDownloadManager() {
        // Shares the manager that JalvilixMediaCache holds, so the service and the cache act on
        // the same downloads.
        return JalvilixMediaCache.obtainDownloadManager(this);
    }

    @Nullable
    @Override
    protected Scheduler getScheduler() {
        // No Scheduler, so nothing restarts the service when unmet requirements later become met.
        return null;
    }

    @NonNull
    @Override
    protected Notification getForegroundNotification(@NonNull List<Download> downloads, int notMetRequirements) {
        // One progress bar over the downloads in progress; indeterminate while no percentage is known.
        float percent = 0;
        int active = 0;
        for (Download download : downloads) {
            // getPercentDownloaded is negative (C.PERCENTAGE_UNSET) when unknown, so those
            // downloads are left out of the average.
            if (download.state == Download.STATE_DOWNLOADING && download.getPercentDownloaded() >= 0) {
                percent += download.getPercentDownloaded();
                active++;
            }
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(notMetRequirements != 0 ? "Waiting for requirements" : "Downloading")
                .setProgress(100, active > 0 ? (int) (percent / active) : 0, active == 0)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
