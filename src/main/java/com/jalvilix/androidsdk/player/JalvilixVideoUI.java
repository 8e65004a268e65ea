/*
 * Builds the player's video screen: it inflates one layout holding the video surface, channel
 * logo, ad fullscreen button, overlay button, loading spinner, error text, a slide-in debug log
 * and a container for a track selection fragment, and can add a VR video view on top. Touches,
 * swipes, button clicks, the Enter key, dialog answers and track choices are turned into
 * UICallback events, each with an optional Bundle, and sent to the listener given to setListener.
 * Many methods post their view work to the main looper, so they can be called from other threads.
 * Others touch views directly and must run on the UI thread. The context is held weakly, and the
 * dialog and fragment paths stop early once it is freed.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UICallback;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A View that organizes UI elements for video streams, e.g. the video/VR view,
 * channel logo, ad fullscreen button, and icons overlay.
 */
@SuppressLint("NewApi")
public class JalvilixVideoUI extends RelativeLayout {

    /**
     * Used as the tag for every AnvtLog call in this class.
     */
    private static final String TAG = JalvilixVideoUI.class.getSimpleName();

    /**
     * The ordinal of these constants is what onSwipe sends under "dir", so reordering them changes
     * the numbers the listener receives.
     */
    public enum SwipeDirection {
        SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT, SWIPE_UP
    }

    // widgets
    private ImageButton adFullScreenButton;
    private RelativeLayout iconOverlayLayout;
    private ImageButton overlayButton;
    private TextView errorText;
    private ProgressBar loadingSpinner;
    private ImageView channelLogo;
    private JalvilixSurfaceView surfaceView;
    private View vrView;

    // error screen and debug area
    private boolean errorScreenEnabled = true;
    private RelativeLayout debugArea;
    private TextView debugText;
    private ImageButton debugCloseButton;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP over the debug text. While it is true,
     * addDebugMessage does not auto-scroll, so the text the user is reading does not jump.
     */
    protected boolean debugTouched = false;

    // root layout
    RelativeLayout rootLayout;

    // members
    private UICallback listener;
    /**
     * Holds the last type passed to showOverlayButton and stays null until the first call.
     * isOverlayShowing compares against it.
     */
    private JalvilixPlayerUI.OverlayButtonTypes currentOverlayType;
    /**
     * Held weakly so this view does not keep the context alive. Each dialog and fragment path
     * checks get() for null before use.
     */
    private WeakReference<Context> contextRef;
    /**
     * Indexed by OverlayButtonTypes ordinal. A null slot makes showOverlayButton ignore that type
     * entirely.
     */
    private Drawable[] overlayButtonIcons;
    /**
     * Gates setAdFullScreenButtonVisibility. initView sets it to false, so the button cannot be
     * shown until it is enabled.
     */
    private boolean adFullScreenEnabled;

    // resources
    private int fullscreenNoneIconRes = -1;
    /**
     * Stays -1 until initView stores the drawable ids. setFullScreenIcon chooses between this and
     * fullscreenNoneIconRes.
     */
    private int fullscreenIconRes = -1;

    // dialogs and debug messages
    private AlertDialog.Builder messageDialogBuilder;
    /**
     * Replaced by a fresh dialog each time showMessageDialog's posted runnable runs.
     */
    private Dialog messageDialog; // message dialog
    /**
     * Cap applied by addDebugMessage, which drops the oldest entries first. A value of 0 leaves
     * the list empty after every add, so nothing is shown.
     */
    private int maxDebugMessages = 10;
    /**
     * Accessed under synchronized blocks in addDebugMessage and clearDebugMessages.
     */
    private ArrayList<String> debugMessages;

    /**
     * The FrameLayout with id containerCont that hosts the track selection fragment. It is shown
     * by showTrackSelectionFragment and hidden by hideTrackSelectionDialog.
     */
    FrameLayout containerLayout;
    /**
     * Null means no fragment has been added. It is created once by showTrackSelectionFragment and
     * removed and nulled by hideErrorAndTrackFragment.
     */
    TrackSelectionFragment trackSelectionFragment = null;

    /**
     * Every constructor ends in initView, which assigns all widget fields, so no other method
     * works before it has run.
     */
    public JalvilixVideoUI(Context context) {
        super(context);
        initView(context);
    }

    public JalvilixVideoUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public JalvilixVideoUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The swipe, Yes/No answer, track callbacks and setSelectedTextTrack paths call the listener
     * without a null check. Set it before those can fire.
     */
    protected void setListener(UICallback listener) {
        this.listener = listener;
    }

    /**
     * Prefixes the message with the US-locale time and "> ", for example "14:03:07> buffering". It
     * appends the entry, trims to maxDebugMessages and joins all entries with a blank line between
     * them. The text view update is posted to the main looper, so any thread may call this. With
     * the default cap of 10, the 11th message pushes out the first.
     */
    public void addDebugMessage(String debugMessage) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date date = new Date();
        debugMessage = formatter.format(date) + "> " + debugMessage;
        StringBuilder text = new StringBuilder();
        // The lock covers adding, trimming and joining, so the joined text is a consistent
        // snapshot even with concurrent callers.
        synchronized (debugMessages) {
            debugMessages.add(debugMessage);
            while (debugMessages.size() > maxDebugMessages) {
                debugMessages.remove(0);
            }
            for (String line : debugMessages) {
                text.append(line + "\n\n");
            }
        }
        // The text is built before posting so the runnable only needs a final string and does not
        // read the list on the UI thread.
        final String joined = text.toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                debugText.setText(joined);
                debugText.setTextColor(Color.parseColor("#AAAAAA"));

                // Scroll to the bottom unless the user is touching the debug text
                if (!debugTouched && null != debugText.getLayout()) {
                    // The top of the line after the last one equals the full text height.
                    // Subtracting the view height gives the offset that puts the last line at the
                    // bottom. For example, 40 lines of 20px give 800, and with a 300px view the
                    // offset is 500. With 200px of text the offset is -100, which resets the
                    // scroll to 0. getLayout is null before the first layout pass, so no scroll is
                    // attempted then.
                    int scrollAmount = debugText.getLayout().getLineTop(debugText.getLineCount()) - debugText.getHeight();
                    // if there is no need to scroll, scrollAmount will be <=0
                    if (scrollAmount > 0)
                        debugText.scrollTo(0, scrollAmount);
                    else
                        debugText.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Forces a redraw and a new layout pass of this view tree.
     */
    public void onResume() {
        invalidate();
        requestLayout();
    }

    /**
     * enables or disables the ad fullscreen button.
     */
    public void setAdFullScreenButtonEnabled(boolean isEnabled) {
        // Only stores the flag. A button that is already visible is not hidden when this is set to
        // false.
        adFullScreenEnabled = isEnabled;
    }

    /**
     * sets the visibility of the ad fullscreen button if it is enabled.
     */
    public void setAdFullScreenButtonVisibility(int v) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setAdFullScreenButtonVisibility: " + v);
        // While disabled, visibility requests are dropped, not deferred.
        if (adFullScreenEnabled) {
            adFullScreenButton.setVisibility(v);
        }
    }

    /**
     * sets the channel logo, its position and scale
     */
    public void setChannelLogo(Bitmap image, JalvilixPlayerUI.LogoPosition pos, float scale) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setChannelLogo: ");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) channelLogo.getLayoutParams();
        // Passing 0 as the subject removes a rule. All four are cleared first so the new corner
        // does not combine with the old one, for example leaving left and top set when moving to
        // BOTTOM_RIGHT.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

        channelLogo.setImageBitmap(image);
        // Any other position, including null, leaves no alignment rule, so the logo falls back to
        // RelativeLayout's default top-left placement.
        if(pos == JalvilixPlayerUI.LogoPosition.TOP_LEFT) {
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_TOP);
        } else if(pos == JalvilixPlayerUI.LogoPosition.TOP_RIGHT) {
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(ALIGN_PARENT_TOP);
        } else if(pos == JalvilixPlayerUI.LogoPosition.BOTTOM_LEFT) {
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_BOTTOM);
        } else if(pos == JalvilixPlayerUI.LogoPosition.BOTTOM_RIGHT) {
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(ALIGN_PARENT_BOTTOM);
        }
        // Scaling happens around the view's pivot and does not change the space the logo takes in
        // layout.
        channelLogo.setScaleX(scale);
        channelLogo.setScaleY(scale);
        channelLogo.setLayoutParams(params);
        // Setting a logo always makes it visible.
        setChannelLogoVisibility(VISIBLE);
    }

    /**
     * sets the visibility of the channel logo
     */
    public void setChannelLogoVisibility(int v) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setChannelLogoVisibility: " + v);
        channelLogo.setVisibility(v);
    }

    /**
     * sets the drawable to be used as the indeterminate loading spinner.
     */
    public void setProgressBarIcon(Drawable icon) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setCustomProgress: " + (icon == null));
        // Forces indeterminate mode so the given drawable is the one drawn.
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setIndeterminateDrawable(icon);
    }

    /**
     * sets the maximum number of debug messages to be shown on the screen. The
     * default value is 10
     */
    public void setMaxNumDebugMessages(int num) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setMaxNumDebugMessages: " + num);
        // The new cap takes effect at the next addDebugMessage, which trims the list.
        maxDebugMessages = num;
    }

    /**
     * Sets the icon to use for the given overlay button type.
     */
    public void setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes type, Drawable icon) {
        AnvtLog.d(TAG, "JalvilixVideoUI::setOverlayButtonIcon: ");
        // Takes effect at the next showOverlayButton call for this type. Passing null disables
        // that type's overlay.
        overlayButtonIcons[type.ordinal()] = icon;
    }

    /**
     * Displays a message dialog with a single button.
     */
    public void showMessageDialog(String message, final String btnLabel, final Bundle bundle) {
        // Checks the context, then the bundle, and tags the bundle with id "message". It
        // configures a shared builder that cannot be cancelled, so only the button closes the
        // dialog. Creation and display are posted to the main looper, but the builder is
        // configured on the caller's thread.
        final Context context = contextRef.get();
        if (null == context) {
            AnvtLog.e(TAG, "showMessageDialog() fails as context is freed");
            return;
        }
        AnvtLog.d(TAG, "JalvilixVideoUI::showMessageDialog: " + message);
        if (bundle == null) {
            AnvtLog.e(TAG, "Bundle is null for MessageDialog dialog");
            return;
        }
        // The "id" value lets the listener tell which dialog closed: "message" here and "YesNo" in
        // showYesNoDialog.
        bundle.putString("id", "message");
        // The builder is created once and reused. Each call overwrites its message and positive
        // button.
        if (messageDialogBuilder == null) {
            messageDialogBuilder = new AlertDialog.Builder(context);
            messageDialogBuilder.setCancelable(false);
        }
        messageDialogBuilder.setMessage(message);
        messageDialogBuilder.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no listener, the click only closes the dialog.
                if (listener == null) {
                    return;
                }
                listener.onUIEvent(UICallback.UIEvent.DIALOG_DISMISSED, bundle);
            }
        });

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new Dialog is created from the builder on each call, so earlier dialogs are
                // not reused.
                messageDialog = messageDialogBuilder.create();
                messageDialog.show();
            }
        });
    }

    /**
     * Displays a dialog with a "Yes" and a "No" option. The choice is reported
     * via the {@link UICallback.UIEvent#DIALOG_DISMISSED} event with the
     * "isPositive" flag set in the bundle.
     */
    public void showYesNoDialog(final String message, final Bundle bundle) {
        // All work, including the context and bundle checks, runs inside the posted runnable. The
        // builder is left cancelable, so closing with Back sends no event because neither button's
        // onClick runs.
        AnvtLog.d(TAG, "JalvilixVideoUI::showYesNoDialog: " + message);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Context context = contextRef.get();
                if (null == context) {
                    AnvtLog.e(TAG, "showMessageDialog() fails as context is freed");
                    return;
                }
                if (bundle == null) {
                    AnvtLog.e(TAG, "Bundle is null for YesNoDialog dialog");
                    return;
                }
                bundle.putString("id", "YesNo");
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other button id leaves "isPositive" at whatever value the bundle
                        // already held.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                bundle.putBoolean("isPositive", true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                bundle.putBoolean("isPositive", false);
                                break;
                        }
                        listener.onUIEvent(UICallback.UIEvent.DIALOG_DISMISSED, bundle);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    /**
     * sets size of the video view.
     */
    public void setVideoViewSize(final int width, final int height) {
        // Posted to the main looper so it can be called from playback threads.
        AnvtLog.d(TAG, "JalvilixVideoUI::setVideoViewSize: " + width + " x " + height);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVideoSize(width, height);
            }
        });
    }

    /**
     * toggles the visibility of the debug menu screen which contains text
     * messages logged by the SDK.
     */
    public void toggleDebugMenu() {
        // Chooses by current visibility. Hiding only sets GONE when the slide ends, so during that
        // 500ms the area still counts as visible.
        AnvtLog.d(TAG, "JalvilixVideoUI::toggleDebugMenu: " + debugArea.getVisibility());
        if (debugArea.getVisibility() == RelativeLayout.VISIBLE) {
            hideDebugArea();
        } else {
            showDebugArea();
        }
    }

    /**
     * sets to enable (default) or disable the error screen which is visible to
     * users in the event a playback error occurs.
     */
    public void isErrorScreenEnabled(boolean isErrorScreenEnabled) {
        // Despite its name this is a setter. It is read by showOverlayButton for the ERROR type.
        errorScreenEnabled = isErrorScreenEnabled;
    }

    /**
     * Switches to flat video: it hides the VR view if one exists and shows the surface.
     */
    protected JalvilixSurfaceView getSurfaceView() {
        if (null != vrView) {
            vrView.setVisibility(View.GONE);
        }
        surfaceView.setVisibility(View.VISIBLE);
        return surfaceView;
    }

    /**
     * Switches to VR: it hides the surface and reuses an existing VR view. Otherwise it creates
     * one that fills the parent on a black background.
     */
    protected VrVideoView getVrView() {
        if (null != surfaceView) {
            surfaceView.setVisibility(View.GONE);
        }
        if (null != vrView) {
            vrView.setVisibility(View.VISIBLE);
            return (VrVideoView) vrView;
        }

        vrView = new VrVideoView(contextRef.get());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.END_OF);
        vrView.setLayoutParams(params);
        vrView.setBackgroundColor(android.graphics.Color.BLACK);

        // Added as the last child, so it is drawn above the other children of rootLayout.
        rootLayout.addView(vrView);
        vrView.setVisibility(View.VISIBLE);

        return (VrVideoView) vrView;
    }

    /**
     * Clears the black set by setSurfaceBlack 500ms after the call, on the main looper.
     */
    protected void clearSurfaceBackgroundDelayed() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                surfaceView.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 500);
    }

    protected void hideLoadingSpinner() {
        // INVISIBLE keeps the spinner's layout space, unlike GONE.
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * True only when the button is visible and the last shown type equals the requested one.
     * Before any overlay is shown, currentOverlayType is null and this returns false.
     */
    protected boolean isOverlayShowing(JalvilixPlayerUI.OverlayButtonTypes type) {
        if (overlayButton.getVisibility() != View.VISIBLE) {
            return false;
        }
        return type.equals(currentOverlayType);
    }

    protected void hideErrorAndTrackFragment() {
        // The fragment is removed, so the next show adds a fresh one listing the new stream's tracks.
        errorText.setVisibility(View.INVISIBLE);
        // The context must be an AppCompatActivity for the cast. commitAllowingStateLoss avoids an
        // exception if the activity state has already been saved.
        if (null != trackSelectionFragment) {
            Context context = contextRef.get();
            if (null != context) {
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().remove(trackSelectionFragment).commitAllowingStateLoss();
            }
            // The reference is cleared even when the context is gone, so a later show builds a new
            // fragment.
            trackSelectionFragment = null;
        }
    }

    /**
     * has to run on UI thread
     */
    protected void showOverlayButton(JalvilixPlayerUI.OverlayButtonTypes type, int visibility) {
        // A type with no icon returns before any change, so the error text and button keep their
        // current state.
        if (overlayButtonIcons[type.ordinal()] == null) {
            return;
        }

        // show error screen
        if (type == JalvilixPlayerUI.OverlayButtonTypes.ERROR && visibility == View.VISIBLE
                && errorScreenEnabled) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }

        currentOverlayType = type;
        overlayButton.setImageDrawable(overlayButtonIcons[type.ordinal()]);
        overlayButton.setVisibility(visibility);

        // hide the error button when the error screen is disabled
        if (type == JalvilixPlayerUI.OverlayButtonTypes.ERROR && !errorScreenEnabled) {
            overlayButton.setVisibility(INVISIBLE);
        }
        overlayButton.bringToFront();
    }

    protected void setSurfaceBlack() {
        surfaceView.setBackgroundColor(Color.BLACK);
    }

    /**
     * shows loading progress bar (a.k.a. buffering)
     */
    protected void showLoadingSpinner() {
        // Controlled by the global UI config flag. When it is off, this call does nothing.
        if (JalvilixConfig.getInstance().ui.isLoadingSpinnerActive) {
            loadingSpinner.setIndeterminate(true);
            loadingSpinner.setKeepScreenOn(true);
            loadingSpinner.bringToFront();
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    protected void setFullScreenIcon(boolean isReasonToFullScreen){
        if( isReasonToFullScreen) {
            adFullScreenButton.setImageResource(fullscreenIconRes);
        } else {
            adFullScreenButton.setImageResource(fullscreenNoneIconRes);
        }
    }

    /**
     * removes all debug messages and hides the debug area
     */
    private void clearDebugMessages() {
        // Clears the history, blanks the text and slides the area away. This is called by the
        // debug close button.
        synchronized (debugMessages) {
            debugMessages = new ArrayList<String>();
        }
        debugText.setText("");
        hideDebugArea();
    }

    private void hideDebugArea() {
        float onScreenX = 0;
        // Slides left until only 10px stay on screen. For example, a 300px-wide area moves to
        // -290.
        float hiddenX = -1 * (debugArea.getWidth() - 10);
        TranslateAnimation slide = new TranslateAnimation(onScreenX, hiddenX, 0, 0);

        slide.setDuration(500);
        // fillAfter is false, so the view snaps back when the animation ends. Setting GONE in
        // onAnimationEnd is what keeps it hidden.
        slide.setFillAfter(false);

        debugArea.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                debugArea.setVisibility(RelativeLayout.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Inflates video_ui, looks up every widget, sets their initial states and listeners, and adds
     * the root to this view. Only PLAY, PAUSE and ERROR get default icons, so other overlay types
     * stay null until setOverlayButtonIcon is called.
     */
    private void initView(final Context context) {
        contextRef = new WeakReference<>(context);
        adFullScreenEnabled = false;
        debugMessages = new ArrayList<String>();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params are set explicitly at the end
        // before it fills this view.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.video_ui, null);
        containerLayout = (FrameLayout) rootLayout.findViewById(R.id.containerCont);
        loadingSpinner = (ProgressBar) rootLayout.findViewById(R.id.spinningWheel);
        debugArea = (RelativeLayout) rootLayout.findViewById(R.id.debugArea);
        debugText = (TextView) rootLayout.findViewById(R.id.debugText);
        // A long press copies the whole debug text to the clipboard and shows a toast.
        debugText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Jalvilix Debug Message", debugText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        debugCloseButton = (ImageButton) rootLayout.findViewById(R.id.debugCloseButton);
        channelLogo = (ImageView) rootLayout.findViewById(R.id.channelLogo);
        surfaceView = (JalvilixSurfaceView) rootLayout.findViewById(R.id.surfaceView);
        adFullScreenButton = (ImageButton) rootLayout.findViewById(R.id.adFullScreenButton);
        iconOverlayLayout = (RelativeLayout) rootLayout.findViewById(R.id.iconOverlayLayout);
        overlayButton = (ImageButton) rootLayout.findViewById(R.id.overlayButton);
        // The overlay button and error text start hidden. showOverlayButton reveals them.
        overlayButton.setVisibility(INVISIBLE);
        errorText = (TextView) rootLayout.findViewById(R.id.errorText);
        errorText.setVisibility(INVISIBLE);
        errorText.setTextColor(Color.rgb(255, 255, 255));
        errorText.setTextSize(18);

        // Sized to the enum so every type has a slot, even ones without a default icon.
        overlayButtonIcons = new Drawable[JalvilixPlayerUI.OverlayButtonTypes.values().length];
        overlayButtonIcons[JalvilixPlayerUI.OverlayButtonTypes.PLAY.ordinal()] = getResources().getDrawable(R.drawable.play);
        overlayButtonIcons[JalvilixPlayerUI.OverlayButtonTypes.PAUSE.ordinal()] = getResources().getDrawable(R.drawable.pause);
        overlayButtonIcons[JalvilixPlayerUI.OverlayButtonTypes.ERROR.ordinal()] = getResources().getDrawable(R.drawable.error);
        fullscreenIconRes = R.drawable.fullscreen;
        fullscreenNoneIconRes = R.drawable.fullscreen_none;

        // Touches landing on the root are forwarded to the surface so its click and swipe handling
        // also sees them.
        rootLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return surfaceView.dispatchTouchEvent(event);
            }
        });

        surfaceView.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSwipe(JalvilixVideoUI.SwipeDirection dir) {
                // Sends the swipe direction as its ordinal under "dir".
                Bundle bundle = new Bundle();
                bundle.putInt("dir", dir.ordinal());
                listener.onUIEvent(UICallback.UIEvent.SWIPE, bundle);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is reported, with the event under "motionEvent". Every event
                // still goes to super so swipe detection keeps working.
                if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("motionEvent", event);
                    listener.onUIEvent(UICallback.UIEvent.VIDEO_VIEW_CLICK, bundle);
                    v.performClick();
                }
                return super.onTouch(v, event);
            }
        });

        // Sends FULLSCREEN_BUTTON_CLICK with a null bundle. Clicks are ignored when there is no
        // listener.
        adFullScreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(null != listener) {
                    listener.onUIEvent(UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK, null);
                }
            }
        });

        // Sends OVERLAY_BUTTON_CLICK with no bundle, whatever type is currently shown.
        overlayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onUIEvent(UICallback.UIEvent.OVERLAY_BUTTON_CLICK, null);
                }
            }
        });

        debugCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                clearDebugMessages();
            }
        });

        // Returns false so the scrolling movement method and long click still receive the event.
        debugText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    debugTouched = true;
                } else if (action == MotionEvent.ACTION_UP) {
                    debugTouched = false;
                }
                return false;
            }
        });

        debugText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Jalvilix Debug Message", debugText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // Allows drag scrolling of the debug text. addDebugMessage also drives it through
        // scrollTo.
        debugText.setMovementMethod(new ScrollingMovementMethod());

        this.addView(rootLayout);
        // Makes the inflated root fill this view.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(lParams);
    }

    private void showDebugArea() {
        // Mirrors hideDebugArea. For example, a 300px area slides from -290 to 0, and it is made
        // visible first so it is drawn during the slide.
        float offScreenX = -1 * (debugArea.getWidth() - 10);
        float onScreenX = 0;
        TranslateAnimation slide = new TranslateAnimation(offScreenX, onScreenX, 0, 0);

        slide.setDuration(500);
        slide.setFillAfter(false);

        debugArea.setVisibility(RelativeLayout.VISIBLE);
        debugArea.startAnimation(slide);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Enter key is reported on release. super still runs so default key handling
        // continues.
        if (keyCode==KeyEvent.KEYCODE_ENTER && listener != null) {
            listener.onUIEvent(UICallback.UIEvent.VIDEO_VIEW_ENTER_KEY_PRESS, null);
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Posted to the main looper. The fragment is created and added once, with its callbacks routed
     * to trackSelected, noneTrackSelected and trackSelectionDismissed. Later calls only show the
     * container again, so the fragment built from the first trackSelector stays until
     * hideErrorAndTrackFragment removes it.
     */
    public void showTrackSelectionFragment(final DefaultTrackSelector trackSelector) {
        AnvtLog.d(TAG, "JalvilixVideoUI::showTrackSelectionFragment: ");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                final Context context = contextRef.get();
                if (null == context) {
                    AnvtLog.e(TAG, "showTrackSelectionFragment() fails as context is freed");
                    return;
                }

                if(trackSelectionFragment == null) {
                    trackSelectionFragment = TrackSelectionFragment.newInstance(trackSelector, context, new TrackSelectionListener() {
                        @Override
                        public void onTrackSelected() {
                            trackSelected();
                        }

                        @Override
                        public void onNoneTrackSelected() {
                            noneTrackSelected();
                        }

                        @Override
                        public void onDismissed() {
                            trackSelectionDismissed();
                        }
                    });

                    FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.containerCont, trackSelectionFragment);
                    transaction.commit();
                    containerLayout.setVisibility(View.VISIBLE);
                } else {
                    containerLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Set the selected text track.
     */
    public boolean setSelectedTrackByUser(int index, DefaultTrackSelector trackSelector) {
        boolean enableTrack = true;
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.getParameters().buildUpon();

        boolean trackSelected = false;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (index == -1)
            enableTrack = false;

        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getRendererType(i) != C.TRACK_TYPE_TEXT)
                    continue;

                // An out-of-range index returns false before setParameters, so the changes built
                // so far are never applied.
                if (index >= mappedTrackInfo.getTrackGroups(i).length)
                    return false;

                // Clear the overrides and disable the renderer.
                builder.clearSelectionOverrides(i);
                // Each text renderer is first disabled, then enabled again only when a track is
                // chosen, so -1 leaves it off.
                builder.setRendererDisabled(i, true);

                if (enableTrack) {
                    trackSelected = true;
                    builder.setRendererDisabled(i, false)
                            .setSelectionOverride(i, mappedTrackInfo.getTrackGroups(i),
                                    new DefaultTrackSelector.SelectionOverride(index, 0));

                }
            }
        }
        // Nothing changes in the selector until this point. When mapping info is null, the
        // unchanged parameters are applied and false is returned.
        trackSelector.setParameters(builder);
        return trackSelected;
    }

    // reports the user selected closed caption track index
    public void setSelectedTextTrack(int trackIndex) {
        Bundle bundle = new Bundle();
        bundle.putInt("selectedTextTrackIndex", trackIndex);
        listener.onUIEvent(UICallback.UIEvent.CC_TRACK_SELECTED_BY_USER, bundle);
    }

    /**
     * Reports the choice, then hides the container. The fragment stays attached.
     */
    public void trackSelected() {
        listener.onUIEvent(UICallback.UIEvent.CC_TRACK_SELECTED, new Bundle());
        hideTrackSelectionDialog();
    }

    /**
     * Reports that no track was chosen, then hides the container.
     */
    public void noneTrackSelected() {
        listener.onUIEvent(UICallback.UIEvent.CC_TRACK_SELECTED_NONE, new Bundle());
        hideTrackSelectionDialog();
    }

    /**
     * Dismissal hides the container without sending any event.
     */
    public void trackSelectionDismissed() {
        hideTrackSelectionDialog();
    }

    public void hideTrackSelectionDialog() {
        // GONE only hides the container. The fragment remains, so showTrackSelectionFragment just
        // makes it visible again.
        containerLayout.setVisibility(GONE);
    }
}
