/*
 * Builds the player's on-screen layer. It inflates one layout and keeps the video, control-bar,
 * caption and ad views found in it. It exposes them through three facade objects, cc, controlBar
 * and player, which forward each call to the matching child view. The facades are inner classes
 * created during field initialization, before the constructor body runs, but they read the view
 * fields only when called, so they work once any constructor has finished initViews. Hosting code
 * wires events with setListener, passes resume through onResume and clears view state with
 * releaseViews, while the enums name the options the forwarding methods accept.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.InteractionListener;
import com.jalvilix.androidsdk.util.UICallback;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.util.ArrayList;

public class JalvilixPlayerUI extends RelativeLayout {
    /**
     * Child views taken from the inflated layout; they are assigned once, in initViews, which
     * every constructor runs before returning.
     */
    protected JalvilixVideoUI videoView;
    protected JalvilixControlBarUI controlBarView;
    protected JalvilixCCUI ccView;
    protected JalvilixVpaidView vpaidView;

    /**
     * Public entry points that hold no state of their own and reach the child views through the
     * enclosing instance, so one set serves the whole player.
     */
    public CCAPI cc = new CCAPI();
    public ControlBarAPI controlBar = new ControlBarAPI();
    public PlayerAPI player = new PlayerAPI();

    /**
     * Edge style choices passed together with a color string to CCAPI.setClosedCaptionEdgeStyle.
     */
    public enum ClosedCaptionEdgeType {
        NONE,
        DROP_SHADOW,
        UNIFORM
    }

    /**
     * Where the video title sits, passed through ControlBarAPI.setVideoTitlePosition.
     */
    public enum TitleBarPosition {
        BOTTOM,
        TOP
    }

    /**
     * Corner used for the channel logo in PlayerAPI.setChannelLogo.
     */
    public enum LogoPosition {
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_RIGHT
    }

    /**
     * Keys for control-bar elements used by the active-state, text color, visibility and ordering
     * calls of ControlBarAPI.
     */
    public enum ControlBarButtons {
        CC,
        CHANNEL_TITLE,
        FULLSCREEN,
        GO_LIVE,
        PLAY,
        SEEKBAR,
        TOTAL_TIME,
        MEDIA_ROUTE
    }

    /**
     * Keys naming which control-bar icon ControlBarAPI.setButtonIcon replaces; paired states such
     * as CC_OFF and CC_ON are set by separate calls.
     */
    public enum ControlBarButtonIcons {
        BITRATE,
        BITRATE_ON,
        CC_OFF,
        CC_ON,
        FULLSCREEN_OFF,
        FULLSCREEN_ON,
        PAUSE,
        PLAY,
        SEEKBAR_PROGRESS,
        SEEKBAR_THUMB
    }

    /**
     * Overlay buttons on the video surface, used by the icon, visibility and showing-state calls
     * in PlayerAPI.
     */
    public enum OverlayButtonTypes {
        PLAY,
        PAUSE,
        ERROR
    }

    /**
     * Caption facade: public methods style and position captions, while protected ones let code in
     * this package feed caption data and read caption state.
     */
    public class CCAPI {
        public void getClosedCaptionPosition(float x, float y) {
            ccView.getClosedCaptionPosition(x, y);
        }

        public float getClosedCaptionX() {
            return ccView.getClosedCaptionX();
        }

        public void setClosedCaptionX(float x) {
            ccView.setClosedCaptionX(x);
        }

        public float getClosedCaptionY() {
            return ccView.getClosedCaptionY();
        }

        public void setClosedCaptionY(float y) {
            ccView.setClosedCaptionY(y);
        }

        public void setClosedCaptionBackgroundColor(String colorString) {
            ccView.setClosedCaptionBackgroundColor(colorString);
        }
        public void setClosedCaptionBackgroundOpacity(int backgroundOpacity) {
            ccView.setClosedCaptionBackgroundOpacity(backgroundOpacity);
        }

        public void setClosedCaptionEdgeStyle(ClosedCaptionEdgeType edgeType, String colorString) {
            ccView.setClosedCaptionEdgeStyle(edgeType, colorString);
        }

        public void setClosedCaptionHighlightColor(String colorString) {
            ccView.setClosedCaptionHighlightColor(colorString);
        }

        public void setClosedCaptionHighlightOpacity(int highlightOpacity) {
            ccView.setClosedCaptionHighlightOpacity(highlightOpacity);
        }

        public void setClosedCaptionTextColor(String colorString) {
            ccView.setClosedCaptionTextColor(colorString);
        }

        public void setClosedCaptionTextOpacity(int textOpacity) {
            ccView.setClosedCaptionTextOpacity(textOpacity);
        }

        public void setClosedCaptionTextSize(int fontSize) {
            ccView.setClosedCaptionTextSize(fontSize);
        }

        public void setClosedCaptionTypeFace(Typeface typeface) {
            ccView.setClosedCaptionTypeFace(typeface);
        }

        public void setClosedCaptionVisibitility(int visibility) {
            // Visibility is changed first, then the caption view is cleared, so every visibility
            // change leaves the view with no caption text from before.
            ccView.setClosedCaptionVisibitility(visibility);
            ccView.clearCaptions();
        }

        public void toggle() {
            ccView.toggle();
        }

        protected void refreshClosedCaptions() {
            ccView.clearCaptions();
        }

        protected boolean isClosedCaptionVisible() {
            return ccView.isCaptionVisible();
        }

        protected void setClosedCaptionLanguage(String language) {
            ccView.showText(language);
        }

        protected void processClosedCaptionData(byte[] data){
            // Raw caption bytes go to the caption view unchanged; this facade does no parsing of
            // its own.
            ccView.setRawData(data);
        }

        /**
         * This returns the result of ccView.isCaptionVisible(), so calling it only reports caption
         * state.
         */
        protected boolean isClosedCaptionEnabled(){
            return ccView.isCaptionVisible();
        }
    }



    /**
     * Control-bar facade: public methods style and arrange the bar, while protected ones let
     * package code push playback state such as time, mode, ad markers and the playing flag.
     */
    public class ControlBarAPI {
        public boolean isButtonActive(ControlBarButtons button) {
            return controlBarView.isButtonActive(button);
        }

        public void setAutoTitle(boolean autoTitle) {
            controlBarView.setAutoTitle(autoTitle);
        }

        public void setBackgroundColor(String colorString, float alpha) {
            controlBarView.setBackgroundColor(colorString, alpha);
        }

        public  void setButtonActive(ControlBarButtons button, boolean isActive) {
            controlBarView.setButtonActive(button, isActive);
        }

        public void setButtonIcon(ControlBarButtonIcons icon, Drawable iconDrawable) {
            controlBarView.setButtonIcon(icon, iconDrawable);
        }

        public void setButtonOrder(ArrayList<ControlBarButtons> leftButtons, ArrayList<ControlBarButtons> rightButtons) {
            controlBarView.setButtonOrder(leftButtons, rightButtons);
        }

        public boolean setButtonTextColor(ControlBarButtons button, String colorString) {
            return controlBarView.setButtonTextColor(button, colorString);
        }

        public void setButtonVisibility(ControlBarButtons controlBarButton, int visibility) {
            controlBarView.setButtonVisibility(controlBarButton, visibility);
        }

        // Hides the control bar when the visibility is INVISIBLE.
        public void setVisibility(int visibility){
            // Only View.INVISIBLE hides the bar; VISIBLE and GONE both pass false, so GONE shows
            // the bar again instead of removing it.
            controlBarView.setHidden(visibility == View.INVISIBLE);
        }

        public void setChannelTitle(String title) {
            controlBarView.setChannelTitle(title);
        }

        public void setInteractionListener(InteractionListener interactionListener) {
            controlBarView.setInteractionListener(interactionListener);
        }

        public void setLiveIndicatorSettings(String liveText, String liveColor, String nonLiveText, String nonLiveColor) {
            controlBarView.setLiveIndicatorSettings(liveText, liveColor, nonLiveText, nonLiveColor);
        }

        public void setTitleTextStyle(String colorString, int style) {
            controlBarView.setTitleTextStyle(colorString, style);
        }

        public void setVideoTime(long currentTime, long totalTime) {
            controlBarView.setVideoTime(currentTime, totalTime);
        }

        public void setVideoTitle(String title, boolean fromStream) {
            controlBarView.setVideoTitle(title, fromStream);
        }

        public void setVideoTitlePosition(TitleBarPosition position) {
            controlBarView.setVideoTitlePosition(position);
        }

        protected boolean isAutoHide(){
            return controlBarView.getAutoHide();
        }

        /**
         * Turns automatic hiding of the bar on or off; the delay it waits is set separately
         * through setHideTimeoutDur.
         */
        public void setAutoHide(boolean autoHide) {
            controlBarView.setAutoHide(autoHide);
        }

        protected int getHideTimeout(){
            return controlBarView.getHideTimeoutDur();
        }

        /**
         * The delay is in milliseconds and can be read back through getHideTimeout.
         */
        public void setHideTimeoutDur(int valInMs){
            controlBarView.setHideTimeoutDur(valInMs);
        }

        protected MediaRouteButton getMediaRouteButton(){
            return controlBarView.getMediaRouteButton();
        }

        /**
         * Lets the host hand its own MediaRouteButton to the control bar, readable again through
         * getMediaRouteButton.
         */
        public void setMediaRouteButton(MediaRouteButton mediaRouteButton){
            controlBarView.setMediaRouteButton(mediaRouteButton);
        }

        protected boolean isLive(){
            return controlBarView.hasControlBar();
        }

        protected void setAdMarkers(double []markers){
            controlBarView.setAdMarkers(markers);
        }

        protected void setDelayedLive(boolean delayedLive) {
            controlBarView.setDelayedLive(delayedLive);
        }

        protected void setPlaybackMode(JalvilixControlBarUI.Mode mode) {
            controlBarView.setPlaybackMode(mode);
        }

        protected void setPlaying(boolean playing){
            controlBarView.setPlaying(playing);
        }

        protected void setSeekProgress(int progress) { controlBarView.setSeekProgress(progress);
        }

        public void showDefaultCCButton(boolean isShow) {
            controlBarView.showDefaultCCButton(isShow);
        }

        public View getBottomView(){
            return controlBarView.getBottomView();
        }
        public View getTopView(){
            return controlBarView.getTopView();
        }

    }



    /**
     * Video facade: forwards sizing, overlay, logo, debug and dialog calls to the video view and
     * exposes its rendering surfaces.
     */
    public class PlayerAPI {
        protected VrVideoView getVrView() {
            return videoView.getVrView();
        }
        public JalvilixSurfaceView getSurfaceView() {
            return videoView.getSurfaceView();
        }

        /**
         * Both size getters report the video view's laid-out size, so they return 0 until it has
         * been measured and laid out; they are final so a subclass cannot change what they report.
         */
        public final int getHeightVideo() {
            return videoView.getHeight();
        }

        public final int getWidthVideo() {
            return videoView.getWidth();
        }

        protected void hideOverlay() {
            videoView.clearSurfaceBackgroundDelayed();
        }

        protected void showOverlay() {
            videoView.hideLoadingSpinner();
        }

        protected boolean isOverlayButtonShown(OverlayButtonTypes type) {
            return videoView.isOverlayShowing(type);
        }

        protected void setOverlayButtonVisibility(OverlayButtonTypes type, int visibility) {
            videoView.showOverlayButton(type, visibility);
        }

        protected void pausePlayback() {
            videoView.setSurfaceBlack();
        }

        protected void resumePlayback() {
            videoView.showLoadingSpinner();
        }

        protected void setControlsEnabled(boolean enabled) {
            videoView.setFullScreenIcon(enabled);
        }

        public void setAdFullScreenButtonEnabled(boolean isShow){
            videoView.setAdFullScreenButtonEnabled(isShow);
        }

        public void setAdFullScreenButtonVisibility(int iconVisibility){
            videoView.setAdFullScreenButtonVisibility(iconVisibility);
        }

        public void setChannelLogo(Bitmap bitmap, LogoPosition position, float scale) {
            videoView.setChannelLogo(bitmap, position, scale);
        }

        public void setChannelLogoVisibility(int visibility) {
            videoView.setChannelLogoVisibility(visibility);
        }

        public void addDebugMessage(String message) {
            videoView.addDebugMessage(message);
        }

        /**
         * Replaces the default cap of 30 that initViews puts on the video view's debug messages.
         */
        public void setMaxNumDebugMessages(int maxMsg) {
            videoView.setMaxNumDebugMessages(maxMsg);
        }

        public void isErrorScreenEnabled(boolean isEnabled) {
            videoView.isErrorScreenEnabled(isEnabled);
        }

        public void setOverlayButtonIcon(OverlayButtonTypes iconType, Drawable buttonDrawable) {
            videoView.setOverlayButtonIcon(iconType, buttonDrawable);
        }

        public void setProgressBarIcon(Drawable progressDrawable) {
             videoView.setProgressBarIcon(progressDrawable);
        }

        public void setSelectedTextTrack(int index) {
            videoView.setSelectedTextTrack(index);
        }

        public void setCCMode(){

        }

        // method to set width and height   of videoview
        public void setVideoViewSize(int width, int height){
            videoView.setVideoViewSize(width, height);
        }

        // method to show dialog
        public void showMessageDialog(String message, String buttonText, Bundle arguments){
            videoView.showMessageDialog(message, buttonText, arguments);
        }

        // method to show Yes/No dialog
        public void showYesNoDialog(String message, Bundle arguments){
            videoView.showYesNoDialog(message, arguments);
        }

        // method to enable or disable DebugMenu
        public void toggleDebugMenu(){
            videoView.toggleDebugMenu();
        }

    }

    /**
     * Each constructor passes its arguments to RelativeLayout and then builds the child views, so
     * facade calls are usable as soon as construction returns.
     */
    public JalvilixPlayerUI(Context context) {
        super(context);
        initViews(context);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs) {
        super(context,attrs);
        initViews(context);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Resume goes to the video view first and then the caption view; the control bar gets no
     * resume call here.
     */
    public void onResume() {
        videoView.onResume();
        ccView.onResume();
    }

    // Communicate Callback Listener Pass to Subcomponents
    protected void setListener(UICallback listener){
        // Connect to JalvilixVideoUI
        videoView.setListener(listener);
        // Connect to ccView
        ccView.setListener(listener);
        // Connect to JalvilixControlBarUI
        controlBarView.setListener(listener);
    }

    /**
     * Clears per-playback state in the video, control-bar and caption views without removing any
     * of them, so the same layout stays attached for later use.
     */
    protected void releaseViews(){
        videoView.hideErrorAndTrackFragment();
        controlBarView.reset();
        ccView.resetCaptions();
    }

    /**
     * Inflating with a null root means the layout's own root parameters are ignored and addView
     * gives the container RelativeLayout's default parameters; each cast throws ClassCastException
     * if its id maps to a view of another type.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout viewContainer = (RelativeLayout) inflater.inflate(R.layout.player_ui, null);
        videoView = (JalvilixVideoUI) viewContainer.findViewById(R.id.jalvilixVideo);
        // Default length of the debug message history, which PlayerAPI.setMaxNumDebugMessages can
        // change later.
        videoView.setMaxNumDebugMessages(30);
        controlBarView = (JalvilixControlBarUI) viewContainer.findViewById(R.id.jalvilixControlBar);
        ccView= (JalvilixCCUI) viewContainer.findViewById(R.id.jalvilixCC);
        vpaidView= (JalvilixVpaidView) viewContainer.findViewById(R.id.adVpaidView);

        addView(viewContainer);
    }

}
