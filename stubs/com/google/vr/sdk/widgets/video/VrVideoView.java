// Stand-in for the Google VR SDK (not served): a flat (non-360) video view that plays the Uri with ExoPlayer
// and reports its events through VrVideoEventListener. Only the members VrVideoPlayer and JalvilixVideoUI call.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

public class VrVideoView extends FrameLayout {
    private static final int FRAME_INTERVAL_MS = 20;

    /** Calls may come from any thread: the player is driven on the main looper, in call order. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private ExoPlayer player;
    private VrVideoEventListener listener = new VrVideoEventListener();
    private boolean loaded;
    private float volume = 1f;
    // Read by callers on other threads, refreshed on the main looper every frame interval.
    private volatile long position;
    private volatile long duration = -1;

    /**
     * Lacks the real Options' inputType for mono or stereo video; only the format is read.
     */
    public static class Options {
        /** Lets the player infer the type from the Uri. */
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;

        public int inputFormat = FORMAT_DEFAULT;
    }

    public VrVideoView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                attachSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) player.clearVideoSurface();
            }
        });
        setOnClickListener(v -> listener.onClick());
    }

    public void setEventListener(VrVideoEventListener listener) {
        this.listener = listener;
    }

    /** The stand-in draws no info button. */
    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        if (uri == null) throw new IOException("No video Uri");
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (options != null && options.inputFormat == Options.FORMAT_HLS) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        handler.post(() -> {
            if (player == null) {
                player = new ExoPlayer.Builder(getContext()).build();
                attachSurface();
                player.setVolume(volume);
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY && !loaded) {
                            loaded = true;
                            refresh();
                            listener.onLoadSuccess();
                        } else if (state == Player.STATE_ENDED) {
                            refresh();
                            listener.onCompletion();
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // Any playback error is reported as a load error here, even after the
                        // video has loaded and is playing.
                        listener.onLoadError(error.getMessage());
                    }
                });
                // onNewFrame comes from this 20 ms timer while playing, about 50 calls a second
                // whatever the video's frame rate, not once per rendered frame as in the real
                // view.
                handler.postDelayed(frameTick, FRAME_INTERVAL_MS);
            }
            loaded = false;
            position = 0;
            duration = -1;
            player.setPlayWhenReady(false);
            player.setMediaItem(item.build());
            player.prepare();
        });
    }

    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            refresh();
            if (player.isPlaying()) listener.onNewFrame();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    /** Frames go to the view's surface once it is valid. */
    private void attachSurface() {
        Surface surface = surfaceView.getHolder().getSurface();
        if (player != null && surface != null && surface.isValid()) player.setVideoSurface(surface);
    }

    private void refresh() {
        position = player.getCurrentPosition();
        long d = player.getDuration();
        duration = d == C.TIME_UNSET ? -1 : d;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The position is refreshed by the 20 ms timer, so between ticks it can lag real playback by
     * up to 20 ms.
     */
    public long getCurrentPosition() {
        return position;
    }

    public void seekTo(long positionMs) {
        handler.post(() -> {
            if (player != null) {
                player.seekTo(positionMs);
                refresh();
            }
        });
    }

    public void playVideo() {
        handler.post(() -> {
            if (player != null) player.setPlayWhenReady(true);
        });
    }

    public void pauseVideo() {
        handler.post(() -> {
            if (player != null) player.setPlayWhenReady(false);
        });
    }

    public void setVolume(float volume) {
        this.volume = volume;
        handler.post(() -> {
            if (player != null) player.setVolume(volume);
        });
    }

    /** Stops drawing frames (the activity is paused); playback state is left to the caller. */
    public void pauseRendering() {
        // Only detaches the surface; the player keeps going, and playback state is left to the
        // caller.
        handler.post(() -> {
            if (player != null) player.clearVideoSurface();
        });
    }

    public void resumeRendering() {
        handler.post(() -> {
            attachSurface();
        });
    }
}
