package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI.ControlBarButtonIcons;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI.ControlBarButtons;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.InteractionListener;
import com.jalvilix.androidsdk.util.UICallback;
import com.jalvilix.androidsdk.util.UtilityDateFunctions;

import java.util.ArrayList;
import java.util.Date;

/**
 * Control bar view of the player UI, holding the top (title) bar and the bottom bar with the player buttons.
 */
public class JalvilixControlBarUI extends RelativeLayout implements View.OnClickListener, SeekBarView.SeekBarUIListener {
    private static final String LOG_TAG = "JalvilixControlBar";
    private static final int MAX_TITLE_LENGTH = 50;

    private String liveIndicatorColor = "#FFFFFF";
    private String nonLiveIndicatorColor = "#FFFFFF";
    private String liveIndicatorText = "LIVE";
    private String nonLiveIndicatorText = "Go LIVE";

    private RelativeLayout topBarHolder;

    private long lastGoLiveRequestTime = -1;

    protected boolean tracking = false;
    private boolean autoHide;
    private boolean autoTitle;
    private Context context;
    private RelativeLayout controlBarLayout;
    private RelativeLayout bottomBarHolder;
    private JalvilixPlayerUI.TitleBarPosition titlePosition = JalvilixPlayerUI.TitleBarPosition.TOP;

    private Drawable[] buttonIcons;
    private View[] buttonViews;

    private boolean[] buttonActive;
    private boolean playing = false;
    private long totalTime;
    private TextView videoTitleView;
    private View topBarBackground;
    private View bottomBarBackground;

    private ArrayList<ControlBarButtons> leftButtons;
    private ArrayList<ControlBarButtons> rightButtons;

    private int hideTimeoutDur = 2500;
    private boolean hidden = false;

    private UICallback callback;
    private InteractionListener interactionListener;

    private boolean ccButtonShown = true;

    public JalvilixControlBarUI(Context context) {
        super(context);
        this.init(context);
    }

    public JalvilixControlBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public JalvilixControlBarUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    protected boolean getAutoHide() {
        return autoHide;
    }

    /**
     * Toggle whether the control bar automatically hides.
     *
     * @param autoHide <code>true</code> if the control bar must automatically hide, <code>false</code> if it must always be displayed.
     */
    public void setAutoHide(boolean autoHide) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setAutoHide: " + autoHide);
        this.autoHide = autoHide;
        dispatchUIEvent(UICallback.UIEvent.CONTROL_BAR_AUTO_HIDE_CHANGED, null);
    }

    /**
     * This method returns the View of the bottom portion of the control bar.
     *
     * @return The bottom bar View
     */
    public View getBottomView() {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::getBottomView: " + (this.bottomBarHolder == null));
        return this.bottomBarHolder;
    }

    /**
     * This method returns the View of the top portion of the control bar.
     *
     * @return The title bar View
     */
    public View getTopView() {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::getTopView: " + (this.topBarHolder == null));
        return this.topBarHolder;
    }

    @Override
    public void onClick(View v) {
        UICallback.UIEvent uiEvent = null;
        Bundle userData = null;
        if (v == this.buttonViews[ControlBarButtons.PLAY.ordinal()]) {
            uiEvent = UICallback.UIEvent.PLAY_BUTTON_CLICK;
        } else if (v == this.buttonViews[ControlBarButtons.GO_LIVE.ordinal()]) {
            // A GO_LIVE click dispatches GO_LIVE_REQUEST at most once every 4000 ms; clicks within
            // that window are logged and dropped. The first click always passes because
            // lastGoLiveRequestTime starts at -1.
            if (new Date().getTime() - lastGoLiveRequestTime > 4000) {
                uiEvent = UICallback.UIEvent.GO_LIVE_REQUEST;
                // The window is measured from the last accepted request, not from the last click,
                // so ignored clicks do not extend it.
                lastGoLiveRequestTime = new Date().getTime();
            } else {
                AnvtLog.d(LOG_TAG, "Go live request ignored.");
            }
        } else if (v == this.buttonViews[ControlBarButtons.CC.ordinal()]) {
            userData = new Bundle();
            userData.putBoolean("fromUser", true);
            uiEvent = UICallback.UIEvent.CC_BUTTON_CLICK;
        } else if (v == this.buttonViews[ControlBarButtons.FULLSCREEN.ordinal()]) {
            uiEvent = UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK;
        }

        // The interaction listener is told about the touch even when no event was dispatched, such
        // as a throttled GO_LIVE click.
        dispatchUIEvent(uiEvent, userData);

        if (this.interactionListener != null) {
            this.interactionListener.onTouchUp();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        /* Override for the hidden functionality. */
        super.setVisibility(hidden ? INVISIBLE : visibility);
    }

    @Override
    public void startAnimation(Animation animation) {
        // Animations are suppressed while hidden so that a show animation cannot briefly reveal a
        // bar that must stay invisible.
        if (hidden)
            return;
        super.startAnimation(animation);
    }

    @Override
    public void onStartTrackTouchEvent() {
        tracking = true;
        dispatchUIEvent(UICallback.UIEvent.UI_INTERRACT, null);
    }

    @Override
    public void onStopTrackTouchEvent(float value) {
        // The seek target is capped at 99.5 percent of the duration, so a drag to the very end
        // never asks to seek exactly to totalTime. Example: totalTime 600000 ms with value 100
        // seeks to 597000 ms.
        if (value >= 99.5)
            value = 99.5f;
        tracking = false;
        Bundle bundle = new Bundle();
        // The percentage becomes milliseconds: totalTime 120000 and value 25 give seekPosition
        // 30000.
        bundle.putLong("seekPosition", (long) (this.totalTime * (value / 100.0f)));
        dispatchUIEvent(UICallback.UIEvent.SEEK_REQUEST, bundle);
    }

    @Override
    public void onProgressChangeEvent(float value) {
        // The cast applies to value before the multiplication, so the percentage is truncated to a
        // whole number first. Example: value 42.9 with totalTime 100000 shows 42000 ms.
        this.setVideoTime((int) value * this.totalTime / 100, this.totalTime);
        dispatchUIEvent(UICallback.UIEvent.UI_INTERRACT, null);
    }

    /**
     * Toggle the automatic video title display.
     *
     * @param val <code>true</code> if titles coming from the stream should be displayed, <code>false</code> if they should be ignored.
     */
    public void setAutoTitle(boolean val) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setAutoTitle: " + val);
        this.autoTitle = val;
    }

    /**
     * Set the background color and transparency of the control bar. The color is a string coded in this
     * format #RRGGBB or #AARRGGBB.
     *
     * @param color The color String
     * @param alpha The transparency, from 0 ( transparent ) to 1 ( opaque ).
     */
    public void setBackgroundColor(String color, float alpha) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setBackgroundColor: " + color + "|" + alpha);
        this.bottomBarBackground.setBackgroundColor(Color.parseColor(color));
        this.topBarBackground.setBackgroundColor(Color.parseColor(color));
        this.bottomBarBackground.setAlpha(alpha);
        this.topBarBackground.setAlpha(alpha);
    }


    /**
     * Set the drawable for this ControlBarButton's icon.
     *
     * @param buttonIcon The button icon constant; use {@link ControlBarButtonIcons} instances
     * @param drawable   The drawable.
     * @see ControlBarButtonIcons
     */
    public void setButtonIcon(ControlBarButtonIcons buttonIcon, Drawable drawable) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setButtonIcon: " + buttonIcon + "|" + (drawable == null));
        this.buttonIcons[buttonIcon.ordinal()] = drawable;
        this.updateButtonIcons();
    }

    /**
     * Set the order of the buttons on both sides of the control bar.
     *
     * @param left  The order of the buttons set on the left side.
     * @param right The order of the buttons set on the right side.
     */
    public void setButtonOrder(ArrayList<ControlBarButtons> left, ArrayList<ControlBarButtons> right) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setButtonOrder: ");
        this.leftButtons = left;
        this.rightButtons = right;

        this.layoutButtons();
    }

    /**
     * Change the text color of a button from the control bar. The color is a string coded in this
     * format #RRGGBB or #AARRGGBB.
     *
     * @param button The buttons. Must be either TOTAL_TIME, CHANNEL_TITLE or GO_LIVE
     * @param color  the text color's String.
     * @return true if the button parameter represents a button with editable TextView
     */
    public boolean setButtonTextColor(ControlBarButtons button, String color) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setButtonTextColor: ");
        // A button whose view is missing or is not a TextView leads to the false result instead of
        // an exception; parseColor failing on a bad color string also returns false.
        try {
            View buttonView = this.buttonViews[button.ordinal()];
            TextView textView = (TextView) buttonView;
            textView.setTextColor(Color.parseColor(color));
            return true;
        } catch (Exception ex) {
            AnvtLog.d(LOG_TAG, "Unable to set the text color for this button: " + button);
            return false;
        }
    }

    /**
     * Set the visibility of a button on the controlbar's corresponding view
     *
     * @param button     represents the specific view on the control bar which will be modified
     * @param visibility can be either View.VISBLE or View.GONE
     */
    public void setButtonVisibility(ControlBarButtons button, int visibility) {

        View buttonView = this.buttonViews[button.ordinal()];

        // Buttons with no view, such as MEDIA_ROUTE before one is created or set, are ignored
        // without any error.
        if (buttonView != null) {
            // INVISIBLE is turned into GONE so the hidden button takes no space. layoutButtons
            // then skips it, because only VISIBLE views are chained.
            int viz = visibility != INVISIBLE ? visibility : GONE;
            buttonView.setVisibility(viz);
            this.layoutButtons();
        }
    }

    /**
     * Indicate that the control bar is hidden permanently. Once this is called, calling
     * 'setVisibility' has no effect.
     *
     * @param val Set to <code>true</code> if should always be hidden.
     */
    public void setHidden(boolean val) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setHidden: ");
        this.hidden = val;
        if (this.hidden) {
            this.setVisibility(INVISIBLE);
        }
    }

    /**
     * Set the channel title text that appears on the controlBar.
     *
     * @param title The title of the channel that is playing.
     */
    public void setChannelTitle(String title) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setChannelTitle: " + title);
        TextView channelTitle = (TextView) this.buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()];
        channelTitle.setText(title);
        // An empty or null channel title hides the view with INVISIBLE, so it keeps its slot in
        // the button chain.
        if (title == null || title.length() <= 0) {
            this.buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()].setVisibility(INVISIBLE);
        } else {
            this.buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()].setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the callback to notify the Listener whenever the user interracts with the controlBar.
     *
     * @param interactionListener The interactionListener to add
     */
    public void setInteractionListener(InteractionListener interactionListener) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setInteractionListener: " + (interactionListener == null));
        this.interactionListener = interactionListener;
    }

    /**
     * Makes a button on the controlBar as active ( pressed state for the user ). This only applies for
     * the following buttons:
     * FULLSCREEN, CC
     *
     * @param buttonIndex The index of the button to update
     * @param val         Set to <code>true</code> to indicate that this specific button is active, else <code>false</code>
     */
    public void setButtonActive(ControlBarButtons buttonIndex, boolean val) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setButtonActive: " + buttonIndex + " | " + val);
        this.buttonActive[buttonIndex.ordinal()] = val;
        this.updateButtonIcons();
    }

    /**
     * Returns if a button on the controlBar is currently active. This only applies for:
     * FULLSCREEN, CC.
     *
     * @param buttonIndex The button to check if it is active.
     * @return True if this button is active, else <code>false</code>
     */
    public boolean isButtonActive(ControlBarButtons buttonIndex) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::isButtonActive: " + buttonIndex);
        return this.buttonActive[buttonIndex.ordinal()];
    }

    /**
     * Set the string and color for the live indicator.
     *
     * @param liveString         The text shown when the stream is at the live edge
     * @param liveStringColor    The color of the live text
     * @param nonLiveString      The text shown when the live stream is delayed
     * @param nonLiveStringColor The color of the delayed text
     */
    public void setLiveIndicatorSettings(String liveString, String liveStringColor, String nonLiveString, String nonLiveStringColor) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setLiveIndicatorSettings: " + liveString);
        this.liveIndicatorText = liveString;
        this.liveIndicatorColor = liveStringColor;
        this.nonLiveIndicatorText = nonLiveString;
        this.nonLiveIndicatorColor = nonLiveStringColor;
    }

    /**
     * Set text color for the title text to display.
     *
     * @param color     String of the color in the following format #RRGGBB or #AARRGGBB.
     * @param textStyle The text type of the title, from the Typeface constants.
     */
    public void setTitleTextStyle(String color, int textStyle) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setTitleTextStyle: " + color + "|" + textStyle);
        this.videoTitleView.setTextColor(Color.parseColor(color));
        this.videoTitleView.setTypeface(null, textStyle);
    }

    /**
     * Sets the title bar position.
     *
     * @param pos The title position. Can either be TitleBarPosition.TOP or TitleBarPosition.BOTTOM.
     */
    public void setVideoTitlePosition(JalvilixPlayerUI.TitleBarPosition pos) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setVideoTitlePosition: " + pos);
        this.titlePosition = pos;
        // Only the rules for the top and bottom anchors are switched. In the BOTTOM position the
        // title background is hidden so that it does not double up with the bottom bar's
        // background.
        RelativeLayout.LayoutParams materialLayout = (RelativeLayout.LayoutParams) this.topBarHolder.getLayoutParams();
        if (pos == JalvilixPlayerUI.TitleBarPosition.TOP) {
            materialLayout.addRule(ALIGN_PARENT_BOTTOM, 0);
            materialLayout.addRule(ALIGN_PARENT_TOP, 1);
            this.topBarBackground.setVisibility(View.VISIBLE);
        } else if (pos == JalvilixPlayerUI.TitleBarPosition.BOTTOM) {
            materialLayout.addRule(ALIGN_PARENT_BOTTOM, 1);
            materialLayout.addRule(ALIGN_PARENT_TOP, 0);
            this.topBarBackground.setVisibility(View.INVISIBLE);
        }
        topBarHolder.setLayoutParams(materialLayout);
    }

    protected boolean hasControlBar() {
        return controlBarLayout != null;
    }

    /**
     * reset hides the CC button through setButtonVisibility, which makes it GONE and runs the
     * layout again.
     */
    protected void reset() {
        setDelayedLive(false);
        videoTitleView.setText("");

        //reset cc button
        setButtonVisibility(ControlBarButtons.CC, INVISIBLE);


    }

    protected void setAdMarkers(double[] times) {
        ((SeekBarView) this.buttonViews[ControlBarButtons.SEEKBAR.ordinal()]).setAdMarkers(times);
    }

    /**
     * Returns the number of milliseconds at which the controlBar automatically hide if no interractions
     * are performed.
     *
     * @return The timeout in milliseconds.
     */
    protected int getHideTimeoutDur() {
        return hideTimeoutDur;
    }

    /**
     * Set the timeout at which the controlBar automatically hide after a user interaction.
     * In milliseconds.
     *
     * @param valInMs The number of milliseconds before the controlBar automatically hide.
     */
    public void setHideTimeoutDur(int valInMs) {
        AnvtLog.d(LOG_TAG, "JalvilixControlBarUI::setHideTimeoutDur: " + valInMs);
        this.hideTimeoutDur = valInMs;
    }

    /**
     * Internally used by the SDK. Update the live indicator depending on whether the live stream is delayed.
     *
     * @param val whether the stream is currently live and delayed.
     */
    protected void setDelayedLive(boolean val) {
        // Both color strings are parsed on every call, so an invalid color passed to
        // setLiveIndicatorSettings only fails here with IllegalArgumentException.
        if (val) {
            this.updateGoLiveButton(nonLiveIndicatorText, Color.parseColor(nonLiveIndicatorColor));
        } else {
            this.updateGoLiveButton(liveIndicatorText, Color.parseColor(liveIndicatorColor));
        }
    }

    /**
     * Internal use only. Set the listener callback of the view.
     *
     * @param callback The callback to notify of UI events.
     */
    protected void setListener(UICallback callback) {
        this.callback = callback;
    }

    /**
     * Internal use only. Set the current mode of playback and update the visible buttons.
     *
     * @param mode VOD or LIVE
     */
    protected void setPlaybackMode(Mode mode) {
        // Any mode other than VOD is treated as live: the seek bar and time are removed and
        // GO_LIVE is shown. PLAY is made visible in both modes.
        if (mode == Mode.VOD) {
            this.setButtonVisibility(ControlBarButtons.GO_LIVE, INVISIBLE);
            this.setButtonVisibility(ControlBarButtons.SEEKBAR, VISIBLE);
            this.setButtonVisibility(ControlBarButtons.TOTAL_TIME, VISIBLE);
        } else {
            this.setButtonVisibility(ControlBarButtons.GO_LIVE, VISIBLE);
            this.setButtonVisibility(ControlBarButtons.SEEKBAR, INVISIBLE);
            this.setButtonVisibility(ControlBarButtons.TOTAL_TIME, INVISIBLE);
        }


        this.setButtonVisibility(ControlBarButtons.PLAY, VISIBLE);
    }

    /**
     * Set the playback state of the controlBar. This changes the play button icon to a play or pause icon depending
     * on the playback state of the player
     *
     * @param playing <code>true</code> if the player is currently playing, else <code>false</code>
     */
    protected void setPlaying(boolean playing) {
        this.playing = playing;
        this.updateButtonIcons();
    }

    /**
     * Set the value of the SeekBar progress.
     *
     * @param value the progress to set on the SeekBar
     */
    protected void setSeekProgress(int value) {
        SeekBarView seekBar = (SeekBarView) this.buttonViews[ControlBarButtons.SEEKBAR.ordinal()];
        seekBar.setProgress(value);
    }

    /**
     * This method sets the current video time to display on the videoTime TextView.
     *
     * @param position The current video playback position to display. If the total time is -1,
     *                 this will be the only value displayed. Else, the current total time will be displayed.
     * @param total    The total time ( time and duration ) to display on the videoTime String. If -1, then
     *                 only the current video position will be displayed.
     */
    public void setVideoTime(long position, long total) {
        // totalTime is stored here and later used for seek conversions, so it must be updated
        // before any seek callback happens.
        this.totalTime = total;
        String text = "";

        // Any total of -1 or below marks a live stream, so only the position is shown. Otherwise
        // the text reads "position/total".
        if (total <= -1) {
            // live
            text = UtilityDateFunctions.getTimeString(position);
            ((TextView) this.buttonViews[ControlBarButtons.TOTAL_TIME.ordinal()]).setText(text);
        } else {
            text = UtilityDateFunctions.getTimeString(position) + "/" + UtilityDateFunctions.getTimeString(total);
            ((TextView) this.buttonViews[ControlBarButtons.TOTAL_TIME.ordinal()]).setText(text);
        }

    }

    /**
     * Set the title of the video. This title is shown on the title bar.
     *
     * @param title       The title of the video.
     * @param isAutoTitle <code>true</code> if the title comes from the stream; ignored when auto title is off.
     */
    public void setVideoTitle(String title, boolean isAutoTitle) {
        // A title coming from the stream is dropped when auto title is off, while an explicitly
        // set title is always applied. A null title throws only when the bar is at the BOTTOM,
        // where its length is read.
        if (!this.autoTitle && isAutoTitle) {
            return;
        }

        String titleString = title;
        // Titles are only shortened in the BOTTOM position, where they share the bar with the
        // buttons. Example: a 60-character title becomes its first 50 characters followed by
        // "...".
        if (this.titlePosition == JalvilixPlayerUI.TitleBarPosition.BOTTOM && titleString.length() > MAX_TITLE_LENGTH) {
            titleString = titleString.substring(0, MAX_TITLE_LENGTH) + "...";
        }

        videoTitleView.setText(titleString);
    }

    /**
     * Builds the bar from R.layout.control_bar. The icon and view arrays are indexed by enum
     * ordinal, so both arrays must be sized from the values() of their enums.
     */
    private void init(Context context) {
        this.context = context;

        View v = LayoutInflater.from(context).inflate(R.layout.control_bar, null);
        controlBarLayout = (RelativeLayout) v.findViewById(R.id.controlBar);

        this.topBarHolder = (RelativeLayout) v.findViewById(R.id.topBarHolder);
        this.bottomBarHolder = (RelativeLayout) v.findViewById(R.id.bottomBarHolder);
        this.topBarBackground = v.findViewById(R.id.topBarBackground);
        this.bottomBarBackground = v.findViewById(R.id.bottomBarBackground);
        this.videoTitleView = (TextView) v.findViewById(R.id.videoTitle);
        this.buttonIcons = new Drawable[ControlBarButtonIcons.values().length];

        //play button icon
        this.buttonIcons[ControlBarButtonIcons.PLAY.ordinal()] = this.getResources().getDrawable(R.drawable.play);

        //pause button icon
        this.buttonIcons[ControlBarButtonIcons.PAUSE.ordinal()] = this.getResources().getDrawable(R.drawable.pause);

        //CC on button icon
        this.buttonIcons[ControlBarButtonIcons.CC_ON.ordinal()] = this.getResources().getDrawable(R.drawable.captions_selected);

        //CC off button icon
        this.buttonIcons[ControlBarButtonIcons.CC_OFF.ordinal()] = this.getResources().getDrawable(R.drawable.captions);

        //bitrate off button icon
        this.buttonIcons[ControlBarButtonIcons.BITRATE.ordinal()] = this.getResources().getDrawable(R.drawable.settings);

        //bitrate on button icon
        this.buttonIcons[ControlBarButtonIcons.BITRATE_ON.ordinal()] = this.getResources().getDrawable(R.drawable.settings_selected);

        //fullscreen on button icon
        this.buttonIcons[ControlBarButtonIcons.FULLSCREEN_ON.ordinal()] = this.getResources().getDrawable(R.drawable.fullscreen);

        //fullscreen off button icon
        this.buttonIcons[ControlBarButtonIcons.FULLSCREEN_OFF.ordinal()] = this.getResources().getDrawable(R.drawable.fullscreen_none);

        //seekbar progress drawable
        this.buttonIcons[ControlBarButtonIcons.SEEKBAR_PROGRESS.ordinal()] = null;

        //seekbar thumb drawable
        this.buttonIcons[ControlBarButtonIcons.SEEKBAR_THUMB.ordinal()] = null;

        // Buttons that are not found in the layout, including MEDIA_ROUTE, stay null. Code that
        // reads from this array has to allow for that or cast with care.
        this.buttonViews = new View[ControlBarButtons.values().length];

        this.buttonViews[ControlBarButtons.PLAY.ordinal()] = v.findViewById(R.id.playToggle);

        this.buttonViews[ControlBarButtons.FULLSCREEN.ordinal()] = v.findViewById(R.id.fullscreenButton);

        this.buttonViews[ControlBarButtons.GO_LIVE.ordinal()] = v.findViewById(R.id.liveButton);

        this.buttonViews[ControlBarButtons.CC.ordinal()] = v.findViewById(R.id.closedCaptionButton);

        this.buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()] = v.findViewById(R.id.channelTitle);

        this.buttonViews[ControlBarButtons.TOTAL_TIME.ordinal()] = v.findViewById(R.id.videoTime);

        this.buttonViews[ControlBarButtons.SEEKBAR.ordinal()] = v.findViewById(R.id.seekBar);

        this.buttonActive = new boolean[ControlBarButtons.values().length];

        for (int x = 0; x < this.buttonActive.length; x++) {
            this.buttonActive[x] = false;
        }

        // Fullscreen starts active, so its icon first shows FULLSCREEN_ON; every other button
        // starts inactive.
        this.buttonActive[ControlBarButtons.FULLSCREEN.ordinal()] = true;

        this.autoTitle = true;
        this.autoHide = true;

        // The inflated tree is attached before the seek listener and layout rules are set. Those
        // steps only touch child views, so they do not depend on this order.
        addView(v);

        ((SeekBarView) this.buttonViews[ControlBarButtons.SEEKBAR.ordinal()]).setJalvilixSeekBarUIListener(this);

        this.leftButtons = new ArrayList<ControlBarButtons>();
        this.leftButtons.add(ControlBarButtons.PLAY);

        this.rightButtons = new ArrayList<ControlBarButtons>();
        this.rightButtons.add(ControlBarButtons.FULLSCREEN);
        this.rightButtons.add(ControlBarButtons.GO_LIVE);
        this.rightButtons.add(ControlBarButtons.CC);
        this.rightButtons.add(ControlBarButtons.CHANNEL_TITLE);
        this.rightButtons.add(ControlBarButtons.TOTAL_TIME);


        // Every view that exists gets this class as its click listener and starts VISIBLE. onClick
        // then decides the event by checking which view was clicked.
        for (ControlBarButtons button : ControlBarButtons.values()) {

            View buttonView = this.buttonViews[button.ordinal()];

            if (buttonView != null) {
                buttonView.setOnClickListener(this);
                buttonView.setVisibility(VISIBLE);
            }
        }
        // A long press on the CC button opens the caption settings menu. The bar is brought to the
        // front when shown, so it stays above an open menu: the menu is not opened a second time.
        this.buttonViews[ControlBarButtons.CC.ordinal()].setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (((View) getParent()).findViewById(R.id.background_image) == null) {
                    dispatchUIEvent(UICallback.UIEvent.CC_SETTINGS_OPEN, null);
                }
                return true;
            }
        });

        // The default order puts PLAY alone on the left, with FULLSCREEN nearest the right corner
        // and TOTAL_TIME farthest from it.
        this.layoutButtons();
    }

    /**
     * Internal use only; Update the goLive text indicator.
     *
     * @param text  The string of the text
     * @param color The color of the text
     */
    private void updateGoLiveButton(String text, int color) {
        Button goLive = (Button) this.buttonViews[ControlBarButtons.GO_LIVE.ordinal()];
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        goLive.setText(ss);
        goLive.setTextColor(color);
    }

    /**
     * Chains the visible buttons with RelativeLayout rules. The right list is laid out from the
     * right edge inward and the left list from the left edge inward, so list order means distance
     * from the corner. Every view in either list must be non-null, or getVisibility throws.
     */
    private void layoutButtons() {
        View prev = null;
        for (ControlBarButtons button : this.rightButtons) {
            View buttonView = this.buttonViews[button.ordinal()];

            if (buttonView.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams buttonLayout = (LayoutParams) buttonView.getLayoutParams();
                // Every rule that an earlier pass may have set is cleared first; without this, a
                // button that moved in the order could keep a stale ALIGN_PARENT or RIGHT_OF rule
                // and the layout would conflict.
                buttonLayout.addRule(ALIGN_PARENT_LEFT, 0);
                buttonLayout.addRule(ALIGN_PARENT_RIGHT, 0);
                buttonLayout.addRule(RIGHT_OF, 0);
                buttonLayout.leftMargin = 0;
                // Dividing the dimension by density turns the pixel value back into the dp number.
                // That number is then used directly as a pixel margin.
                buttonLayout.rightMargin = (int) (this.getResources().getDimension(R.dimen.control_bar_margin_between_views) / this.getResources().getDisplayMetrics().density);

                // The first visible button anchors to the parent's right edge with the corner
                // margin; each later one sits LEFT_OF the previous visible button. This means a
                // GONE button leaves no gap in the chain.
                if (prev == null) {
                    buttonLayout.addRule(LEFT_OF, 0); // reset any potential earlier rule set
                    buttonLayout.addRule(ALIGN_PARENT_RIGHT);
                    buttonLayout.rightMargin = (int) (this.getResources().getDimension(R.dimen.control_bar_margin_between_corner) / this.getResources().getDisplayMetrics().density);
                } else {
                    // LEFT_OF needs the neighbour to have a view id. Views inflated from the
                    // layout have one; a view without an id would break the chain.
                    buttonLayout.addRule(LEFT_OF, prev.getId());
                }
                buttonView.setLayoutParams(buttonLayout);
                buttonView.requestLayout();
                prev = buttonView;
            }

        }

        View toRight = null;
        for (ControlBarButtons button : this.leftButtons) {
            View buttonView = this.buttonViews[button.ordinal()];

            if (buttonView.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams buttonLayout = (LayoutParams) buttonView.getLayoutParams();
                buttonLayout.addRule(ALIGN_PARENT_LEFT, 0);
                buttonLayout.addRule(ALIGN_PARENT_RIGHT, 0);
                buttonLayout.addRule(LEFT_OF, 0);
                buttonLayout.rightMargin = 0;
                buttonLayout.leftMargin = (int) (this.getResources().getDimension(R.dimen.control_bar_margin_between_views) / this.getResources().getDisplayMetrics().density);

                // This mirrors the right side: the first visible left button is pinned to the
                // parent's left edge and the others follow RIGHT_OF it.
                if (toRight == null) {
                    buttonLayout.addRule(RIGHT_OF, 0);
                    buttonLayout.addRule(ALIGN_PARENT_LEFT);
                    buttonLayout.leftMargin = (int) (this.getResources().getDimension(R.dimen.control_bar_margin_between_corner) / this.getResources().getDisplayMetrics().density);
                } else {
                    buttonLayout.addRule(RIGHT_OF, toRight.getId());
                }
                buttonView.setLayoutParams(buttonLayout);
                buttonView.requestLayout();
                toRight = buttonView;
            }

        }

        this.controlBarLayout.requestLayout();
    }

    /**
     * Internal use only; Update the button's corresponding view image.
     */
    private void updateButtonIcons() {
        // The play view shows the PAUSE icon while playing and the PLAY icon otherwise, so it
        // always shows the action a tap will take.
        if (this.playing) {
            ((ImageButton) this.buttonViews[ControlBarButtons.PLAY.ordinal()]).setImageDrawable(this.buttonIcons[ControlBarButtonIcons.PAUSE.ordinal()]);
        } else {
            ((ImageButton) this.buttonViews[ControlBarButtons.PLAY.ordinal()]).setImageDrawable(this.buttonIcons[ControlBarButtonIcons.PLAY.ordinal()]);
        }

        if (this.buttonActive[ControlBarButtons.CC.ordinal()]) {
            ((ImageButton) this.buttonViews[ControlBarButtons.CC.ordinal()]).setImageDrawable(this.buttonIcons[ControlBarButtonIcons.CC_ON.ordinal()]);
        } else {
            ((ImageButton) this.buttonViews[ControlBarButtons.CC.ordinal()]).setImageDrawable(this.buttonIcons[ControlBarButtonIcons.CC_OFF.ordinal()]);
        }

        if (this.buttonActive[ControlBarButtons.FULLSCREEN.ordinal()]) {
            ((ImageButton) this.buttonViews[ControlBarButtons.FULLSCREEN.ordinal()]).setImageDrawable(this.buttonIcons[ControlBarButtonIcons.FULLSCREEN_ON.ordinal()]);
        } else {
            ((ImageButton) this.buttonViews[ControlBarButtons.FULLSCREEN.ordinal()]).setImageDrawable(this.buttonIcons[ControlBarButtonIcons.FULLSCREEN_OFF.ordinal()]);
        }

        SeekBarView seekBar = (SeekBarView) this.buttonViews[ControlBarButtons.SEEKBAR.ordinal()];

        // The seek bar drawables are only applied once a caller has supplied them; while null, the
        // seek bar keeps its own default look.
        if (this.buttonIcons[ControlBarButtonIcons.SEEKBAR_PROGRESS.ordinal()] != null) {
            seekBar.setProgressDrawable(this.buttonIcons[ControlBarButtonIcons.SEEKBAR_PROGRESS.ordinal()]);
        }

        if (this.buttonIcons[ControlBarButtonIcons.SEEKBAR_THUMB.ordinal()] != null) {
            seekBar.setThumbDrawable(this.buttonIcons[ControlBarButtonIcons.SEEKBAR_THUMB.ordinal()]);
        }

    }

    /**
     * Send a UI event to the listener.
     *
     * @param type     The type of event to send.
     * @param userData Any userData relevant to the UIEvent. Null if none.
     */
    private void dispatchUIEvent(UICallback.UIEvent type, Bundle userData) {
        // Clicks on views with no mapped event, and ignored go-live clicks, arrive here as null
        // and are dropped.
        if (type == null)
            return;

        if (this.callback != null) {
            this.callback.onUIEvent(type, userData);
        }
    }

    /**
     * When no media route button exists, one is created lazily. It is placed in the top-right of
     * the top bar, starts INVISIBLE and is cached in buttonViews, so later calls return the same
     * instance.
     */
    protected MediaRouteButton getMediaRouteButton() {
        //this can be the same as a button in the default layout, create that button if needed.

        MediaRouteButton mediaRouteButton =
                (MediaRouteButton) this.buttonViews[ControlBarButtons.MEDIA_ROUTE.ordinal()];

        if (mediaRouteButton == null) {
            //we need to create the button.

            mediaRouteButton = new MediaRouteButton(context);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = 10;
            lp.rightMargin = 10;
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.addRule(ALIGN_PARENT_TOP);
            mediaRouteButton.setLayoutParams(lp);
            mediaRouteButton.setVisibility(INVISIBLE);
            mediaRouteButton.setBackgroundColor(Color.WHITE);

            topBarHolder.addView(mediaRouteButton);
            this.buttonViews[ControlBarButtons.MEDIA_ROUTE.ordinal()] = mediaRouteButton;
        }

        return mediaRouteButton;
    }

    public void setMediaRouteButton(MediaRouteButton mediaRouteButton) {
        this.buttonViews[ControlBarButtons.MEDIA_ROUTE.ordinal()] = mediaRouteButton;
    }


    protected enum Mode {
        LIVE, VOD;

        public static Mode getMode(int mode) {
            // The int is an ordinal, so 0 is LIVE and 1 is VOD. Any other value throws
            // ArrayIndexOutOfBoundsException.
            return Mode.values()[mode];
        }
    }

    /**
     * This only stores the flag, which getShouldShowCCButton reports; this class does not change
     * the CC view's visibility based on it.
     */
    public void showDefaultCCButton(boolean isShown) {
        this.ccButtonShown = isShown;
    }

    public boolean getShouldShowCCButton() {
        return this.ccButtonShown;
    }
}
