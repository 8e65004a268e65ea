/*
 * Connects player and SDK events to the on-screen player views: the video surface, the control bar
 * and the caption view. Most protected setters first check that the manager is not closed. They
 * then pack their arguments into a Bundle and post a message to a Handler on the main looper,
 * using a MessageType ordinal as the what value. That Handler's if-else chain then changes the
 * views. onVideoEvent and onEvent turn SDK events into these setters, and onUIEvent turns taps and
 * key presses from the views into SDK events or queued messages. A delayed runnable hides the
 * control bar once its timeout passes. The shared state is the ccAvailable flag, which lets the
 * CC-available notice fire once per reset, and the context, which close sets to null.
 */
package com.jalvilix.androidsdk.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UICallback;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayerUI Component Manager.
 * <p>
 * This component manages the playerUI, JalvilixVideoUI, JalvilixControlBarUI, and
 * JalvilixCCUI.
 */
public class PlayerUIManager extends PlayerLifecycle implements SdkInfo.EventListener,
        JalvilixGlobals.JalvilixVideoEventListener, UICallback {

    private static final String LOG_TAG = "PlayerUI Manager";

    /**
     * The three views come from the JalvilixPlayerUI at construction, and the handler branches
     * check each one for null before touching it.
     */
    private JalvilixVideoUI videoUI;
    private JalvilixControlBarUI controlBarUI;
    private JalvilixCCUI ccUI;

    private Handler handler;
    private Context context;
    /**
     * Posted by scheduleAutoHide using the control bar's hide timeout. When it fires it checks
     * auto-hide and visibility again, so turning auto-hide off after the post keeps the bar on
     * screen.
     */
    private Runnable hideControlBarRunnable;
    /**
     * Set by the first caption or CC-available event and cleared by reset, so onCCAvailable runs
     * at most once between two resets.
     */
    private boolean ccAvailable = false;

    /**
     * Registers itself as the player UI's listener so that view callbacks reach onUIEvent. The
     * handler is built before the runnable so that scheduleAutoHide has a queue to post to.
     */
    public PlayerUIManager(Context context, JalvilixPlayerUI playerUI) {
        this.context = context;
        this.videoUI = playerUI.videoView;
        this.controlBarUI = playerUI.controlBarView;
        this.ccUI = playerUI.ccView;

        playerUI.setListener(this);
        initHandler();

        hideControlBarRunnable = new Runnable() {
            @Override
            public void run() {
                // Goes through hideControlBar, which posts a new HideControlBar message instead of
                // changing the view inside this runnable.
                if (controlBarUI.getAutoHide() && isControlBarVisible()) {
                    hideControlBar();
                }
            }
        };
    }

    /**
     * Builds the main-looper handler that carries out the queued view updates. A message is routed
     * by comparing msg.what with the MessageType ordinals in order, and the first match wins.
     */
    private void initHandler() {
        /**
         * Handler for PlayerUI Component.
         *
         * It manages the timing of the update of UI Components.
         */
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                Bundle bundle = null;

                // msg.obj is cast to Bundle, so senders attach either a Bundle or nothing.
                // Branches below that read bundle rely on the sender having attached one.
                if (msg.obj != null) {
                    bundle = (Bundle) msg.obj;
                }

                if (MessageType.ShowSpinningWheel.matchesWhat(what)) {
                    if (videoUI != null) {
                        videoUI.showLoadingSpinner();
                    }
                } else if (MessageType.HideSpinningWheel.matchesWhat(what)) {
                    if (videoUI != null) {
                        videoUI.hideLoadingSpinner();
                    }
                } else if (MessageType.ClearCCText.matchesWhat(what)) {
                    if (ccUI != null) {
                        ccUI.clearCaptions();
                    }
                } else if (MessageType.HideAdFullScreenButton.matchesWhat(what)) {
                    if (videoUI != null) {
                        videoUI.setAdFullScreenButtonVisibility(View.GONE);
                    }
                } else if (MessageType.HideBlackScreen.matchesWhat(what)) {
                    if (videoUI != null) {
                        videoUI.clearSurfaceBackgroundDelayed();
                    }
                } else if (MessageType.HideControlBar.matchesWhat(what)) {
                    // close sets context to null, so after close this branch changes nothing, even
                    // for messages that were already queued.
                    if (controlBarUI != null && context != null) {
                        final long animationDurationMs = 450;
                        // Loads the platform fade-out and stretches it to 450 ms, the same length
                        // as the fade-in used by ShowControlBar.
                        Animation controlBarHideAnimation =
                                AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                        controlBarHideAnimation.setDuration(animationDurationMs);
                        controlBarHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // A view animation changes only how the bar is drawn, not its
                                // visibility property, so the bar is set INVISIBLE when the fade
                                // ends. Until then isControlBarVisible still returns true.
                                controlBarUI.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // In test mode the visibility changes at once, so checks need not wait 450
                        // ms for onAnimationEnd.
                        if (bundle.getBoolean("isTest", false)) {
                            controlBarUI.setVisibility(View.INVISIBLE);
                        }

                        controlBarUI.startAnimation(controlBarHideAnimation);
                    }
                } else if (MessageType.NewCC.matchesWhat(what)) {
                    // The caption text goes to the caption view exactly as the caller sent it in
                    // showCCText.
                    String text = bundle.getString("text");
                    if (ccUI != null) {
                        ccUI.showText(text);
                    }
                } else if (MessageType.OnCCAvailable.matchesWhat(what)) {
                    // The CC button appears only if the control bar is configured to show it;
                    // otherwise a caption-available notice changes nothing here.
                    if (controlBarUI != null && controlBarUI.getShouldShowCCButton()) {
                        controlBarUI.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.CC, View.VISIBLE);
                    }
                } else if (MessageType.SetAdMarkers.matchesWhat(what)) {
                    double[] markers = bundle.getDoubleArray("markers");
                    if (controlBarUI != null) {
                        controlBarUI.setAdMarkers(markers);
                    }
                } else if (MessageType.SetDelayedLive.matchesWhat(what)) {
                    boolean doesShow = bundle.getBoolean("liveDelayed");
                    if (controlBarUI != null) {
                        controlBarUI.setDelayedLive(doesShow);
                    }
                } else if (MessageType.SetIsOnError.matchesWhat(what)) {
                    // The ERROR overlay is shown for true and made INVISIBLE for false. It returns
                    // early if there is no video view.
                    boolean doesShow = bundle.getBoolean("onError");
                    if (videoUI == null) {
                        return;
                    }

                    if (doesShow) {
                        videoUI.showOverlayButton(JalvilixPlayerUI.OverlayButtonTypes.ERROR, View.VISIBLE);
                    } else {
                        videoUI.showOverlayButton(JalvilixPlayerUI.OverlayButtonTypes.ERROR, View.INVISIBLE);
                    }
                } else if (MessageType.SetIsPaused.matchesWhat(what)) {
                    // The PLAY overlay is the reverse of playback: it is visible while paused and
                    // invisible while playing.
                    boolean isPaused = bundle.getBoolean("isPaused");
                    if (videoUI == null) {
                        return;
                    }

                    if (!isPaused) {
                        videoUI.showOverlayButton(JalvilixPlayerUI.OverlayButtonTypes.PLAY, View.INVISIBLE);
                    } else {
                        videoUI.showOverlayButton(JalvilixPlayerUI.OverlayButtonTypes.PLAY, View.VISIBLE);
                    }
                } else if (MessageType.SetMode.matchesWhat(what)) {
                    int modeNumber = bundle.getInt("mode");
                    // Turns the ordinal that setPlaybackMode packed back into a Mode.
                    JalvilixControlBarUI.Mode mode = JalvilixControlBarUI.Mode.getMode(modeNumber);
                    if (controlBarUI != null) {
                        controlBarUI.setPlaybackMode(mode);
                    }
                } else if (MessageType.SetSeekProgress.matchesWhat(what)) {
                    // The progress is in percents, not seconds
                    int progress = bundle.getInt("progress");
                    if (controlBarUI != null) {
                        controlBarUI.setSeekProgress(progress);
                    }
                } else if (MessageType.SetStartPlaying.matchesWhat(what)) {
                    if (controlBarUI != null) {
                        controlBarUI.setPlaying(true);
                    }
                } else if (MessageType.SetTitle.matchesWhat(what)) {
                    String title = bundle.getString("title");
                    if (controlBarUI != null) {
                        controlBarUI.setVideoTitle(title, true);
                    }
                } else if (MessageType.SetVODTimes.matchesWhat(what)) {
                    // Both values are passed on unchanged, in whatever unit onVideoEvent's
                    // VIDEO_PLAYHEAD bundle used.
                    long current = bundle.getLong("current");
                    long duration = bundle.getLong("duration");
                    if (controlBarUI != null) {
                        controlBarUI.setVideoTime(current, duration);
                    }
                } else if (MessageType.ShowAdFullScreenButton.matchesWhat(what)) {
                    if (videoUI != null) {
                        videoUI.setAdFullScreenButtonVisibility(View.VISIBLE);
                    }
                } else if (MessageType.ShowWhyThisAdButton.matchesWhat(what)) {
                    // Only publishes the ad-icon-displayed event; no view changes in this branch.
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_AD_ICON_DISAPLAYED, null);
                } else if (MessageType.ShowBlackScreen.matchesWhat(what)) {
                    if (videoUI != null) {
                        videoUI.setSurfaceBlack();
                    }
                } else if (MessageType.ShowDialog.matchesWhat(what)) {
                    String message = bundle.getString("message");
                    String buttonText = bundle.getString("buttonText");
                    // The caller's own bundle sits nested under "bundle" and is handed to the
                    // dialog unchanged.
                    Bundle tracks = bundle.getBundle("bundle");

                    if (videoUI != null) {
                        videoUI.showMessageDialog(message, buttonText, tracks);
                    }
                } else if (MessageType.ShowYesNoDialog.matchesWhat(what)) {
                    String message = bundle.getString("message");
                    Bundle tracks = bundle.getBundle("bundle");

                    if (videoUI != null) {
                        videoUI.showYesNoDialog(message, tracks);
                    }
                } else if (MessageType.UpdatePlayIcon.matchesWhat(what)) {
                    boolean isPlaying = bundle.getBoolean("isPlaying");
                    if (controlBarUI != null) {
                        controlBarUI.setPlaying(isPlaying);
                    }
                } else if (MessageType.UpdateUI.matchesWhat(what)) {
                    // The three flags come from updateUI. Every caller in this class passes true
                    // for isStarting.
                    boolean isFromStart = bundle.getBoolean("isStarting");
                    boolean isAd = bundle.getBoolean("isAd");
                    boolean isVOD = bundle.getBoolean("isVOD");

                    // All three views are needed, so a missing one cancels the whole update.
                    if (videoUI == null || controlBarUI == null ||
                            ccUI == null) {
                        return;
                    }
                    // Nothing happens unless isStarting is set. When it is, the surface background
                    // is cleared and the spinner hidden before the ad or content layout is chosen.
                    if (isFromStart) {
                        videoUI.clearSurfaceBackgroundDelayed();

                        videoUI.hideLoadingSpinner();
                        // Ad layout shows the ad full-screen button, hides the seek bar for VOD
                        // ads, clears captions and hides the control bar. For example, isAd true
                        // and isVOD false leaves the seek bar as it was.
                        if (isAd) {
                            videoUI.setAdFullScreenButtonVisibility(View.VISIBLE);
                            if (isVOD) {
                                controlBarUI.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, View.INVISIBLE);
                            }
                            ccUI.clearCaptions();
                            // This posts another HideControlBar message, and only if the bar is
                            // visible at this moment.
                            hideControlBar();
                        } else {
                            // Content brings the seek bar back only for VOD. For live content the
                            // seek bar keeps whatever state it had.
                            if (isVOD) {
                                controlBarUI.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, View.VISIBLE);
                            }
                        }
                    }
                } else if (MessageType.ResetComponent.matchesWhat(what)) {
                    // Posted by reset, so clearing the views happens on the main thread after any
                    // updates queued before it.
                    if (videoUI != null) {
                        videoUI.hideErrorAndTrackFragment();
                    }
                    if (controlBarUI != null) {
                        controlBarUI.reset();
                    }
                } else if (MessageType.AddDebugMessage.matchesWhat(what)) {
                    String debugMessage = bundle.getString("msg");
                    if (videoUI != null) {
                        videoUI.addDebugMessage(debugMessage);
                    }
                } else if (MessageType.ShowControlBar.matchesWhat(what)) {
                    if (controlBarUI != null && context != null) {
                        final long animationDurationMs = 450;
                        Animation controlBarShowAnimation =
                                AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                        controlBarShowAnimation.setDuration(animationDurationMs);

                        // The bar is brought in front of sibling views and made VISIBLE before the
                        // fade-in starts, so the animation is drawn. The auto-hide countdown then
                        // starts again.
                        controlBarUI.bringToFront();
                        controlBarUI.setVisibility(View.VISIBLE);
                        controlBarUI.startAnimation(controlBarShowAnimation);
                        scheduleAutoHide();
                    }
                } else if (MessageType.CC_BUTTON_CLICK.matchesWhat(what)) {
                    // The dismiss result from the selection dialog is nested under "bundle" by
                    // onUIEvent.
                    Bundle selectionDialogDismissResult = bundle.getBundle("bundle");
                    boolean isFromUser = selectionDialogDismissResult.getBoolean("fromUser");
                    // When the change did not come from the user, the button only mirrors the
                    // caption view's current visibility. Otherwise the caption view is toggled and
                    // the button follows the new state.
                    boolean doesShow = (!isFromUser) ? ccUI.isCaptionVisible() : ccUI.toggleVisibility();
                    controlBarUI.setButtonActive(JalvilixPlayerUI.ControlBarButtons.CC, doesShow);
                } else if (MessageType.SetCCActive.matchesWhat(what)) {
                    // A selected track turns captions on and lights the CC button. Unlike most
                    // branches, this one has no null check on the views.
                    ccUI.setCaptionsShown(true);
                    controlBarUI.setButtonActive(JalvilixPlayerUI.ControlBarButtons.CC, true);
                } else if (MessageType.SetCCInactive.matchesWhat(what)) {
                    ccUI.setCaptionsShown(false);
                    controlBarUI.setButtonActive(JalvilixPlayerUI.ControlBarButtons.CC, false);
                } else if (MessageType.SetCCByUser.matchesWhat(what)) {
                    // Only the selected track index is copied into the published event; other keys
                    // in the incoming bundle are dropped.
                    Bundle ccChange = new Bundle();
                    ccChange.putInt("selectedTextTrackIndex", bundle.getInt("selectedTextTrackIndex"));
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_CC_CHANGE_BY_USER, ccChange);
                    ccUI.setCaptionsShown(true);
                    controlBarUI.setButtonActive(JalvilixPlayerUI.ControlBarButtons.CC, true);
                } else if(MessageType.FULLSCREEN_BUTTON_CLICK.matchesWhat(what)){
                    Bundle fullscreen = new Bundle();

                    // The FULLSCREEN button's active state is the only record of full-screen mode.
                    // Each click flips the icon and the button, then publishes the matching on or
                    // off request with isFullScreenOn set to the new state.
                    if(controlBarUI.isButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN)){

                        videoUI.setFullScreenIcon(false);

                        controlBarUI.setButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, false);

                        fullscreen.putBoolean("isFullScreenOn", false);
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED, fullscreen);
                    } else {

                        videoUI.setFullScreenIcon(true);

                        controlBarUI.setButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, true);

                        fullscreen.putBoolean("isFullScreenOn", true);
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, fullscreen);
                    }
                } else if (MessageType.CcSelectionDialogOpen.matchesWhat(what)) {
                    // Publishes an empty CC-loaded event; no view changes here.
                    Bundle ccLoaded = new Bundle();
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_CC_LOADED, ccLoaded);
                } else if (MessageType.SetVideoSize.matchesWhat(what)) {
                    // Width and height are copied from the size-change event by onVideoEvent.
                    videoUI.setVideoViewSize(bundle.getInt("width"), bundle.getInt("height"));
                } else {
                    // A what value that matches none of the branches goes to the base
                    // Handler.handleMessage, which does nothing.
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Reads the view's visibility straight away on the calling thread, not through the handler.
     */
    private boolean isControlBarVisible() {
        return controlBarUI.getVisibility() == View.VISIBLE;
    }

    private void requestShowControlBar() {
        // Sends no Bundle, because the ShowControlBar branch reads nothing from one.
        handler.obtainMessage(MessageType.ShowControlBar.ordinal()).sendToTarget();
    }

    private void scheduleAutoHide() {
        // The pending hide is removed before posting again, so each call restarts the countdown.
        // For example, with a 3000 ms timeout and calls at 0 ms and 2000 ms, the bar is hidden
        // around 5000 ms.
        handler.removeCallbacks(hideControlBarRunnable);
        handler.postDelayed(hideControlBarRunnable, controlBarUI.getHideTimeoutDur());
    }

    protected void onTitleChanged(String title) {
        // Most entry points start with this guard. After close it logs and returns, so nothing new
        // is queued onto a handler whose queue close is clearing.
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // The SDK's info log lines go to the on-screen debug log.
        Bundle bundle = new Bundle();
        bundle.putString("msg", title);
        handler.obtainMessage(MessageType.AddDebugMessage.ordinal(), bundle).sendToTarget();
    }

    protected void clearCCText() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ClearCCText.ordinal()).sendToTarget();
    }

    protected void hideAdFullScreenButton() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.HideAdFullScreenButton.ordinal()).sendToTarget();
    }

    protected void hideBlackScreen() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.HideBlackScreen.ordinal()).sendToTarget();
    }

    protected void hideControlBar() {
        // Normal hide path, with the INVISIBLE change left to the end of the fade.
        hideControlBarAnimated(false);
    }

    private void hideControlBarAnimated(boolean isTest) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // Visibility is checked when the call is made, so a hide asked for while the bar is
        // already hidden posts no message.
        if (!isControlBarVisible()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isTest", isTest);

        handler.obtainMessage(MessageType.HideControlBar.ordinal(), bundle).sendToTarget();
    }

    protected void hideSpinningWheel() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.HideSpinningWheel.ordinal()).sendToTarget();
    }

    protected boolean isCCEnabled() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return false;
        }
        // Answers from the caption view directly, without the handler, and returns false once the
        // manager is closed.
        return ccUI.isCaptionVisible();
    }

    protected void showCCText(String text) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        handler.obtainMessage(MessageType.NewCC.ordinal(), bundle).sendToTarget();
    }

    protected void showCC608Bytes(byte[] text) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // Raw 608 bytes go straight to the caption view and skip the handler. They are dropped
        // when captions are hidden.
        if (ccUI != null && ccUI.isCaptionVisible()) {
            ccUI.setRawData(text);
        }
    }

    protected void onCCAvailable() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // Queues the CC button update and publishes VIDEO_CC_AVAILABLE straight away, so SDK
        // listeners may hear the event before the button appears.
        handler.obtainMessage(MessageType.OnCCAvailable.ordinal()).sendToTarget();
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_CC_AVAILABLE, null);
    }

    protected void autoHideControlBar() {
        updateControlBarVisibility(false);
    }

    /**
     * Toggles the bar: hides it if visible, otherwise asks for it to be shown. isTest is passed
     * only to the hide path.
     */
    protected void updateControlBarVisibility(boolean isTest) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // With auto-hide off, for example after an Enter key press pinned the bar, this toggle is
        // ignored.
        if (!controlBarUI.getAutoHide()) {
            return;
        }

        if (isControlBarVisible()) {
            hideControlBarAnimated(isTest);
        } else {
            requestShowControlBar();
        }
    }

    public View getVideoSurfaceView() {
        // Delegates directly to the video view, without the closed guard or the handler.
        return videoUI.getSurfaceView();
    }

    protected void setAdMarkers(double[] markers) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putDoubleArray("markers", markers);
        handler.obtainMessage(MessageType.SetAdMarkers.ordinal(), bundle).sendToTarget();
    }

    protected void setDelayedLive(boolean shouldShow) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("liveDelayed", shouldShow);
        handler.obtainMessage(MessageType.SetDelayedLive.ordinal(), bundle).sendToTarget();
    }

    protected void setOnError(boolean doesShow) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("onError", doesShow);
        handler.obtainMessage(MessageType.SetIsOnError.ordinal(), bundle).sendToTarget();
    }

    protected void setPaused(boolean isPaused) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPaused", isPaused);
        handler.obtainMessage(MessageType.SetIsPaused.ordinal(), bundle).sendToTarget();
    }

    protected void setPlaybackMode(JalvilixControlBarUI.Mode mode) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        // The mode travels as its ordinal and is turned back into a Mode by
        // JalvilixControlBarUI.Mode.getMode on the UI thread.
        bundle.putInt("mode", mode.ordinal());
        handler.obtainMessage(MessageType.SetMode.ordinal(), bundle).sendToTarget();
    }

    protected void setSeekProgress(int progress) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // Only values from 0 to 100 inclusive are queued, so a playhead past the duration, such as
        // 101, is silently dropped.
        if (progress < 0 || progress > 100) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        handler.obtainMessage(MessageType.SetSeekProgress.ordinal(), bundle).sendToTarget();
    }

    protected void setStartPlaying() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // The error overlay is cleared before the playing state is set. Both are queued, and the
        // handler runs them in that order.
        setOnError(false);
        handler.obtainMessage(MessageType.SetStartPlaying.ordinal()).sendToTarget();
    }

    protected void setTitle(String title) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        handler.obtainMessage(MessageType.SetTitle.ordinal(), bundle).sendToTarget();
    }

    protected void setVodTimes(long current, long duration) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("current", current);
        bundle.putLong("duration", duration);
        handler.obtainMessage(MessageType.SetVODTimes.ordinal(), bundle).sendToTarget();
    }

    protected void showAdFullScreenButton() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ShowAdFullScreenButton.ordinal()).sendToTarget();
    }

    protected void showBlackScreen() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ShowBlackScreen.ordinal()).sendToTarget();
    }

    protected void showMessageDialog(String message, String buttonText, Bundle bundle) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // A message carries one object, so the text, the button label and the caller's bundle are
        // packed into a single Bundle.
        Bundle shim = new Bundle();
        shim.putString("message", message);
        shim.putString("buttonText", buttonText);
        shim.putBundle("bundle", bundle);
        handler.obtainMessage(MessageType.ShowDialog.ordinal(), shim).sendToTarget();
    }

    protected void showSpinningWheel() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ShowSpinningWheel.ordinal()).sendToTarget();
    }

    protected void showYesNoDialog(String message, Bundle bundle) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // Same packing as showMessageDialog, without a button label.
        Bundle shim = new Bundle();
        shim.putString("message", message);
        shim.putBundle("bundle", bundle);
        handler.obtainMessage(MessageType.ShowYesNoDialog.ordinal(), shim).sendToTarget();
    }

    protected void updatePlayIcon(boolean isPlaying) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlaying", isPlaying);
        handler.obtainMessage(MessageType.UpdatePlayIcon.ordinal(), bundle).sendToTarget();
    }

    /**
     * The three flags are read by the UpdateUI branch. Nothing changes there unless isFromStart is
     * true.
     */
    protected void updateUI(boolean isFromStart, boolean isAd, boolean isVOD) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isStarting", isFromStart);
        bundle.putBoolean("isAd", isAd);
        bundle.putBoolean("isVOD", isVOD);
        handler.obtainMessage(MessageType.UpdateUI.ordinal(), bundle).sendToTarget();
    }

    /**
     * @param bundle Extras published with the tap event.
     */
    protected void sendTabbedEvent(Bundle bundle) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED, bundle);
    }

    public void showTrackSelection(DefaultTrackSelector trackSelector) {
        // Track selection calls go straight to the video view on the calling thread, with no
        // closed check.
        videoUI.showTrackSelectionFragment(trackSelector);
    }

    public void setSelectedTrackByUser(int rendererIndex, DefaultTrackSelector trackSelector) {
        videoUI.setSelectedTrackByUser(rendererIndex, trackSelector);
    }

    public void setSelectedTextTrack(int trackIndex) {
        videoUI.setSelectedTextTrack(trackIndex);
    }

    @Override
    public void close() {
        // reset runs first because reset returns without doing anything once isClosed() reports
        // true.
        reset();
        super.close();
        // Remove all handled posted messages/events from the queue after short delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 100);
        // With context null, the control bar animation branches skip their work. The VAST branch
        // also uses context, but the isClosed guard stops it first.
        context = null;
    }

    /**
     * Reset all the components about the playback.
     */
    @Override
    public void reset() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        // Clearing the flag lets the next stream's first caption or CC-available event announce
        // captions again.
        ccAvailable = false;
        handler.obtainMessage(MessageType.ResetComponent.ordinal()).sendToTarget();
    }

    @Override
    public void onUIEvent(UIEvent uiEvent, Bundle bundle) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }

        if (uiEvent == UIEvent.PLAY_BUTTON_CLICK) {
            // A play button click does not change the player here; it asks the SDK to toggle play
            // and pause.
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_TOGGLE_PP, null);
        } else if (uiEvent == UIEvent.VIDEO_VIEW_CLICK) {
            sendTabbedEvent(bundle);
        } else if (uiEvent == UIEvent.VIDEO_VIEW_ENTER_KEY_PRESS) {
            sendTabbedEvent(bundle);
            // The Enter key turns auto-hide off while showing the bar, so the bar stays up.
            // Pressing it again hides the bar and turns auto-hide back on.
            if (controlBarUI.getVisibility() != View.VISIBLE) {
                controlBarUI.setAutoHide(false);
                requestShowControlBar();
            } else {
                hideControlBar();
                controlBarUI.setAutoHide(true);
            }
        } else if (uiEvent == UIEvent.WHY_THIS_AD_CLICK) {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED, null);
        } else if (uiEvent == UIEvent.OVERLAY_BUTTON_CLICK) {
            // A click on the overlay toggles playback only while the PLAY overlay is showing.
            // Clicks on other overlay types do nothing in this method.
            if (videoUI.isOverlayShowing(JalvilixPlayerUI.OverlayButtonTypes.PLAY)) {
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_TOGGLE_PP, null);
            }
        } else if (uiEvent == UIEvent.CC_BUTTON_CLICK) {
            Bundle shim = new Bundle();
            shim.putBundle("bundle", bundle);
            // A user's click opens the track selection; a change made from code only syncs the CC icon.
            MessageType type = bundle.getBoolean("fromUser") ? MessageType.CcSelectionDialogOpen : MessageType.CC_BUTTON_CLICK;
            handler.obtainMessage(type.ordinal(), shim).sendToTarget();
        } else if (uiEvent == UIEvent.CC_TRACK_SELECTED) {
            handler.obtainMessage(MessageType.SetCCActive.ordinal(), new Bundle()).sendToTarget();
        } else if (uiEvent == UIEvent.CC_TRACK_SELECTED_NONE) {
            handler.obtainMessage(MessageType.SetCCInactive.ordinal(), new Bundle()).sendToTarget();
        } else if (uiEvent == UIEvent.CC_TRACK_SELECTED_BY_USER) {
            handler.obtainMessage(MessageType.SetCCByUser.ordinal(), bundle).sendToTarget();
        } else if (uiEvent == UIEvent.CC_SETTINGS_OPEN) {
            ccUI.showSettings();
        } else if (uiEvent == UIEvent.SEEK_REQUEST) {
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_SEEK, bundle);
        } else if (uiEvent == UIEvent.FULLSCREEN_BUTTON_CLICK) {
            handler.obtainMessage(MessageType.FULLSCREEN_BUTTON_CLICK.ordinal(), null).sendToTarget();
        } else if (uiEvent == UIEvent.GO_LIVE_REQUEST) {
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_GO_LIVE, bundle);
        } else if (uiEvent == UIEvent.DIALOG_DISMISSED) {
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_DIALOG_DISMISSED, bundle);
        } else if (uiEvent == UIEvent.SET_BITRATE_REQUEST) {
            // The requested bitrate is logged and then passed on in the same bundle.
            AnvtLog.d(LOG_TAG, "Bitrate set to " + bundle.getInt("bitrate"));
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.SET_BITRATE, bundle);
        } else if (uiEvent == UIEvent.SWIPE) {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_SWIPED, bundle);
        }

        // Every UI event that reaches this point restarts the auto-hide countdown, including
        // events no branch above handles.
        scheduleAutoHide();
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle bundle) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            return false;
        }

        if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PREPARED) {
            // A newly prepared video clears the delayed-live marker and any leftover captions.
            setDelayedLive(false);
            clearCCText();
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            setDelayedLive(true);
            setPaused(true);
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // A start lays out the ad or content view, clears the error overlay, hides the PLAY
            // overlay and picks the mode. curIsVod true gives VOD; anything else gives LIVE.
            updateUI(true,
                    bundle.getBoolean("curIsAd"),
                    bundle.getBoolean("curIsVod"));
            setOnError(false);
            setPaused(false);

            setPlaybackMode(bundle.getBoolean("curIsVod") ? JalvilixControlBarUI.Mode.VOD : JalvilixControlBarUI.Mode.LIVE);
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            setPaused(false);
            updateUI(true,
                    bundle.getBoolean("curIsAd"),
                    bundle.getBoolean("curIsVod"));
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // At the end the title is cleared, the surface goes black, the bar and spinner are
            // hidden, the play icon is reset and captions are cleared. The ad full-screen button
            // is hidden only when an ad ended.
            setTitle("");
            showBlackScreen();
            hideControlBar();
            hideSpinningWheel();
            updatePlayIcon(false);
            clearCCText();
            if (bundle.getBoolean("curIsAd")) {
                hideAdFullScreenButton();
            }
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // The error overlay is shown only when the player reports it cannot retry.
            if (!bundle.getBoolean("canRetry")) {
                setOnError(true);
            }
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED) {
            showSpinningWheel();
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            updateUI(true,
                    bundle.getBoolean("curIsAd"),
                    bundle.getBoolean("curIsVod"));
        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST) {
            double[] adList = bundle.getDoubleArray("adlist");
            setAdMarkers(adList);
        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            updateUI(true,
                    true,
                    bundle.getBoolean("curIsVod"));
        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            updateUI(true,
                    false,
                    bundle.getBoolean("curIsVod"));
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            long position = bundle.getLong("position");
            long duration = bundle.getLong("duration");
            // Progress is a whole percentage computed in long arithmetic before the cast. For
            // example, position 30000 with duration 120000 gives 25. A zero duration skips this
            // step and avoids dividing by zero.
            if (position >= 0 && duration > 0) {
                setSeekProgress((int) (position * 100 / duration));
            }
            // The times are still sent when duration is zero or position is negative.
            setVodTimes(position, duration);
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEOVIEW_SIZE_CHANGED) {
            // Only width and height are copied into the message for the main thread.
            Bundle shim = new Bundle();
            shim.putInt("width", bundle.getInt("width"));
            shim.putInt("height", bundle.getInt("height"));
            handler.obtainMessage(MessageType.SetVideoSize.ordinal(), shim).sendToTarget();
        } else if (videoEvent == JalvilixGlobals.VideoEvent.CHROMECAST_CONNECTED) {
            hideSpinningWheel();
        }

        // Always returns false, whichever event arrived.
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent playerEvent, Bundle bundle) {
        if (playerEvent == SdkInfo.PlayerEvent.REQUEST_CC_PRINT_TO_TEXTBOX) {
            // The first caption counts as proof that captions exist, so onCCAvailable fires before
            // the caption itself is shown.
            if (!ccAvailable) {
                onCCAvailable();
            }
            ccAvailable = true;
            // 608 captions arrive as a byte array and other captions as text, both under the
            // "caption" key.
            if (bundle.getBoolean("is608")) {
                showCC608Bytes(bundle.getByteArray("caption"));
            } else {
                String ccText = bundle.getString("caption");
                showCCText(ccText);
            }
        } else if (playerEvent == SdkInfo.PlayerEvent.SHOW_BLACK_SCREEN) {
            if (this.isClosed()) {
                AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
                return false;
            }
            showBlackScreen();
        } else if (playerEvent == SdkInfo.PlayerEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
            clearCCText();
        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_STREAM_BEACON) {
            setTitle(bundle.getString("title"));
        } else if (playerEvent == SdkInfo.PlayerEvent.REQUEST_GO_LIVE ||
                playerEvent == SdkInfo.PlayerEvent.REQUEST_RESTART_VIDEO_SESSION) {
            setDelayedLive(false);
        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD) {
            // The guard comes before any use of context, which close sets to null.
            if (this.isClosed()) {
                AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
                return false;
            }
            // Asks the system UI mode service whether the device is in television mode.
            boolean isTv = (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);

            // Ad icons are only rendered when enabled in the config and not on a TV device.
            if (JalvilixConfig.getInstance().ui.isAdIconRenderingEnabled && !isTv) {
                String vast = bundle.getString("vast");
                try {
                    JSONObject vastObject = new JSONObject(vast);
                    if (vastObject.has("icons")) {
                        JSONArray icons = vastObject.getJSONArray("icons");
                        // Each icon that has data and a clicks.clickThrough entry posts its own
                        // ShowWhyThisAdButton message. For example, two such icons publish the
                        // ad-icon event twice.
                        for (int i = 0; i < icons.length(); i++) {
                            JSONObject icon = icons.getJSONObject(i);
                            if (icon.has("data")
                                    && icon.has("clicks")
                                    && icon.getJSONObject("clicks").has("clickThrough")) {
                                handler.obtainMessage(MessageType.ShowWhyThisAdButton.ordinal(), null).sendToTarget();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On a parse failure the raw VAST string is logged with the error, and no
                    // message is posted.
                    AnvtLog.e(LOG_TAG, "Unable to parse vast json: " + e.getLocalizedMessage() + "\t\t" + vast);
                }
            }
            else {
                AnvtLog.w(LOG_TAG, "VAST Ad Icons are not supported on Android TV.");
            }
        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_AD_COMPLETE) {
            handler.obtainMessage(MessageType.HideWhyThisAdButton.ordinal(), null).sendToTarget();
        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_CC_AVAILABLE) {
            // Same one-time announcement as for the first caption, but nothing is displayed.
            if (!ccAvailable) {
                onCCAvailable();
            }
            ccAvailable = true;
        }
        return false;
    }

    /**
     * The ordinal of each constant is the Message.what value. Senders and the handler both use
     * ordinal(), so reordering the constants keeps them in step within this class.
     */
    protected enum MessageType {
        HideSpinningWheel,
        ShowSpinningWheel,
        ClearCCText,
        HideAdFullScreenButton,
        HideWhyThisAdButton,
        HideBlackScreen,
        HideControlBar,
        NewCC,
        OnCCAvailable,
        SetAdMarkers,
        SetDelayedLive,
        SetIsPaused,
        SetMode,
        SetSeekProgress,
        SetStartPlaying,
        SetTitle,
        SetVODTimes,
        ShowAdFullScreenButton,
        ShowWhyThisAdButton,
        ShowBlackScreen,
        ShowDialog,
        ShowYesNoDialog,
        UpdatePlayIcon,
        ResetComponent,
        UpdateUI,
        AddDebugMessage,
        SetIsOnError,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        ShowControlBar,
        SetVideoSize,
        CcSelectionDialogOpen,
        SetCCActive,
        SetCCInactive,
        SetCCByUser;

        public boolean matchesWhat(int what) {
            // Matches only when the what value equals this constant's ordinal. A value outside the
            // enum's range matches no constant.
            return this.ordinal() == what;
        }
    }
}
