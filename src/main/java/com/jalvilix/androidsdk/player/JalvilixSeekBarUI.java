/*
 * Draws a custom seek bar from one inflated layout whose progress, secondary-progress, thumb and
 * ad-marker views are kept in an array indexed by SeekBarPart. Progress is a percentage; the
 * progress view is scaled horizontally from its left edge to that fraction and the thumb is moved
 * to the matching x. Touches on the container drive the value and report start, change and stop to
 * a SeekBarUIListener, while setProgress from outside is ignored during a drag. Ad markers are
 * laid out as image views at percentage positions, and both progress and markers are applied again
 * shortly after each size change.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;

public class JalvilixSeekBarUI extends RelativeLayout implements SeekBarView {

    private static final String TAG = "JalvilixSeekBarUI";

    /**
     * Ordinals double as indices into partViews, whose length comes from count(), so a new part
     * needs an enum entry and a lookup in initViews.
     */
    private enum SeekBarPart {
        PROGRESS,
        SECONDARY_PROGRESS,
        THUMB,
        MARKER_HOLDER,;

        public static int count() {
            return SeekBarPart.values().length;
        }
    }

    /**
     * Held weakly so the bar does not keep its context alive; setAdMarkers and onSizeChanged log
     * and return once it has been cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * Current value in percent, clamped to 0 to 100 by setProgressValue.
     */
    private float progress = 0;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, external setProgress
     * calls are dropped.
     */
    private boolean tracking = false;
    private SeekBarUIListener listener;
    private View[] partViews = new View[SeekBarPart.count()];  // Holding all components in seekbar.
    /**
     * One instance shared by every marker image, created on first use.
     */
    private LayoutParams markerLayoutParams = null;
    /**
     * Last non-null marker array, kept so onSizeChanged can lay the markers out again at the new
     * width.
     */
    private double [] adMarkers ;

    public JalvilixSeekBarUI(Context context) {
        super(context);
        initViews(context);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Set listener to handle seek bar UI events.
     */
    @Override
    public void setJalvilixSeekBarUIListener(SeekBarUIListener jalvilixSeekBarUIListener) {
        listener = jalvilixSeekBarUIListener;
    }

    private void initViews(Context context) {
        contextRef = new WeakReference<>(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout viewContainer = (RelativeLayout) inflater.inflate(R.layout.seekbar, null);

        //--- Init views
        partViews[SeekBarPart.PROGRESS.ordinal()] = viewContainer.findViewById(R.id.progress);
        partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()] = viewContainer.findViewById(R.id.secondaryProgress);
        partViews[SeekBarPart.THUMB.ordinal()] = viewContainer.findViewById(R.id.thumb);
        partViews[SeekBarPart.MARKER_HOLDER.ordinal()] = viewContainer.findViewById(R.id.markerHolder);

        //--- Set anchors(top-left) of parts
        View vProgress = partViews[SeekBarPart.PROGRESS.ordinal()];
        // Pivot at the left edge so scaling makes the progress views grow rightwards from the
        // start of the bar instead of from their centre.
        vProgress.setPivotX(0);
        vProgress.setPivotY(0);

        View vSecProgress = partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()];
        vSecProgress.setPivotX(0);
        vSecProgress.setPivotY(0);

        //--- Subscribe touch events
        viewContainer.setOnTouchListener(this);

        this.addView(viewContainer); // Make the container view under this seekbar ui component.
    }

    @Override
    public void setProgress(float progress) {
        // notifyChange is false, so external updates never reach the listener's change callback.
        updateProgress(progress, false);
    }

    private void updateProgress(float progress, boolean notifyChange) {
        if (tracking && !notifyChange) {
            return; // User's interaction has priority over setting progress from outside.
        }

        if (setProgressValue(progress)) {
            applyProgress(SeekBarPart.PROGRESS, this.progress, notifyChange);
        }
    }

    /*
     * Return true if progress value is changed. false otherwise.
     */
    private boolean setProgressValue(float progress) {
        // Restrict progress value into a valid range.
        if (progress < 0) progress = 0;
        // For example, 120 becomes 100 and -5 becomes 0; a value equal to the current one returns
        // false so nothing is redrawn or reported.
        if (progress > 100) progress = 100;

        // If it is different from the old one, it is changed.
        if (progress != this.progress) {
            this.progress = progress;
            return true;
        }

        return false;
    }

    private synchronized void applyProgress(SeekBarPart part, float progress, boolean notifyChange) {
        View vPart = partViews[part.ordinal()];
        if (vPart != null) {
            // getWidth returns the unscaled layout width, so the thumb goes to a fraction of the
            // full bar: width 400 at progress 25 gives scale 0.25 and thumb x 100.
            float ratio = progress / 100.0f;
            vPart.setScaleX(ratio);

            if (part == SeekBarPart.PROGRESS) {
                int fullWidth = vPart.getWidth();
                positionPart(fullWidth, SeekBarPart.THUMB, ratio);
            }

            if (notifyChange) {
                onProgressChangeEvent(this.progress);
            }
        }
    }

    private void positionPart(int fullWidth, SeekBarPart part, float ratio) {
        View vPart = partViews[part.ordinal()];
        if (vPart != null) {
            // Sets the thumb's left edge at this point, so at 100 percent the thumb begins at the
            // bar's right end.
            float newX = fullWidth * ratio;
            vPart.setX(newX);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Start touch event
            tracking = true;
            // The start callback fires before the first seek, so the listener sees the drag begin
            // before its first change event.
            onStartTrackTouchEvent();
            handleTouchSeek(event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            // Check motion event to determine seek. Notify progress change event if the value is changed.
            handleTouchSeek(event);

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Stop touch event
            if (tracking && action == MotionEvent.ACTION_UP) {
                // Calling performClick on a real release keeps accessibility click handling
                // working with a custom touch listener; cancelled gestures skip it.
                v.performClick();
            }
            // The final value is reported while tracking is still set, and tracking is cleared
            // only afterwards.
            onStopTrackTouchEvent(progress);
            tracking = false;
        }
        // Consuming every event keeps the later MOVE and UP events of the same gesture coming to
        // this listener.
        return true;
    }

    private void handleTouchSeek(MotionEvent event) {
        int fullWidth = partViews[SeekBarPart.PROGRESS.ordinal()].getWidth();
        // Touch x as a share of the bar: x 150 on a 600-pixel bar gives 25, and positions past
        // either end are clamped to 0 or 100.
        float newProgress = 100 * (event.getX() / fullWidth);
        if (setProgressValue(newProgress)) {
            applyProgress(SeekBarPart.PROGRESS, this.progress, true);
        }
    }

    @Override
    public void onStartTrackTouchEvent() {
        if (listener != null) {
            listener.onStartTrackTouchEvent();
        }
    }

    @Override
    public void onStopTrackTouchEvent(float progress) {
        if (listener != null) {
            listener.onStopTrackTouchEvent(progress);
        }
    }

    @Override
    public void onProgressChangeEvent(float progress) {
        if (listener != null) {
            listener.onProgressChangeEvent(progress);
        }
    }

    /*
     * Set progress drawable.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void setProgressDrawable(Drawable drawable) {
        // API level 16 and below use the deprecated setBackgroundDrawable, later levels
        // setBackground; the annotations silence lint for the two branches.
        if (Build.VERSION.SDK_INT <= 16) {
            partViews[SeekBarPart.PROGRESS.ordinal()].setBackgroundDrawable(drawable);
        } else {
            partViews[SeekBarPart.PROGRESS.ordinal()].setBackground(drawable);
        }
    }

    /*
     * Set secondary progress drawable.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void setSecondaryProgressDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT <= 16) {
            partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()].setBackgroundDrawable(drawable);
        } else {
            partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()].setBackground(drawable);
        }
    }

    /*
     * Set drawable of thumb that marks the currently playing position.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void setThumbDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT <= 16) {
            partViews[SeekBarPart.THUMB.ordinal()].setBackgroundDrawable(drawable);
        } else {
            partViews[SeekBarPart.THUMB.ordinal()].setBackground(drawable);
        }
    }

    /*
     * Adding ad marks based on current bar width.
     */
    @Override
    public void setAdMarkers(double [] adMarkers)  {
        Context context = contextRef.get();
        if (context == null) {
            AnvtLog.e(TAG, "Context is released. setAdMarkers() fails. ");
            return;
        }

        // A null array keeps both the stored markers and the ones already shown.
        if (null == adMarkers) {
            return;
        }

        this.adMarkers = adMarkers;

        RelativeLayout markerHolder = (RelativeLayout) partViews[SeekBarPart.MARKER_HOLDER.ordinal()];
        // Old markers are removed first so repeated calls, including the one after each resize, do
        // not stack images.
        markerHolder.removeAllViews();

        // Markers are percentages of the bar width: width 500 gives a factor of 5, so a marker at
        // 30 lands at x 150; before layout the width is 0 and every marker sits at x 0 until a
        // resize lays them out again.
        float barCoefficient = (float) (partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()].getWidth() / 100.0);
        if(markerLayoutParams == null)
        {
            markerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // -1 is RelativeLayout.TRUE, which turns the vertical-centre rule on.
            markerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        }
        for (double marker : adMarkers) {
            ImageView temp = new ImageView(context);
            temp.setLayoutParams(markerLayoutParams);
            temp.setImageResource(R.drawable.ad_marker);
            // base on ad marker position, put new image on it
            temp.setX((float) (barCoefficient * marker));
            markerHolder.addView(temp);
        }
    }

    /*
     * When layout size is changed, all parts should be re-positioned.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Context context = contextRef.get();
        if (context == null) {
            AnvtLog.e(TAG, "Context is released. onSizeChanged() fails. ");
            return;
        }

        // Re-apply progress and ad markers after a short delay.
        Handler handler = new Handler(context.getMainLooper());
        // The 50 ms post on the main looper lets the new layout pass finish, so the widths read by
        // applyProgress and setAdMarkers match the new size.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Applied with notifyChange false, so a resize redraws without reporting a change;
                // setAdMarkers returns early if no markers were ever set.
                applyProgress(SeekBarPart.PROGRESS, progress, false);
                // Need to reposition ad markers if layout is changed.
                setAdMarkers(adMarkers);
            }
        }, 50);
    }
}
