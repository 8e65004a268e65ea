/*
 * A SurfaceView that forwards its holder's lifecycle callbacks to one listener and sizes itself to
 * the video's aspect ratio. setVideoSize stores the dimensions under a lock and requests a
 * relayout. onMeasure reads them under the same lock and then uses default measurement,
 * crop-to-fill (when the config's isCropToFit flag is set), or fit-inside sizing. The holder from
 * the latest callback is cached, so a listener set later at once gets onSurfaceChanged with it;
 * that holder is null before creation or after destruction.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;

/**
 * This is a {@link SurfaceView} that notifies the receiver for any
 * {@link SurfaceHolder} change such as on {@link Surface} creation on
 * {@link Activity} start, after {@link Activity} orientation change, on
 * {@link View} visibility change, resize etc.
 */
public class JalvilixSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = JalvilixSurfaceView.class.getSimpleName();
    /**
     * Guards videoWidth and videoHeight together, so onMeasure never pairs the width from one
     * setVideoSize call with the height from another.
     */
    private final Object lock = new Object();

    /**
     * Used to notify surface configuration changes
     */
    protected interface SurfaceChangeListener {
        void onSurfaceCreated(SurfaceHolder surfaceHolder);
        void onSurfaceChanged(SurfaceHolder surfaceHolder);
        void onSurfaceDestroyed(SurfaceHolder surfaceHolder);
    }
    /**
     * Held weakly; onMeasure falls back to default measurement once the context is gone.
     */
    private WeakReference<Context> contextRef;
    private int videoWidth;
    private int videoHeight;

    public JalvilixSurfaceView(Context context) {
        super(context);
        initialize(context);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        contextRef = new WeakReference<Context>(context);

        synchronized (lock)
        {
            videoHeight = videoWidth = 0;
        }

        getHolder().addCallback(this);

    }

    /**
     * Null until surfaceCreated and again after surfaceDestroyed.
     */
    private SurfaceHolder          	surfaceHolder		 = null;
    private SurfaceChangeListener	surfaceChangeListener= null;

    protected void setVideoSize(int width, int height) {
        synchronized (lock)
        {
            videoWidth = width;
            videoHeight = height;
        }

        invalidate();
        // Triggers a new onMeasure pass that reads the stored video size.
        requestLayout();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // A RuntimeException from the superclass is logged and swallowed rather than propagated.
        try
        {
            super.onWindowVisibilityChanged(visibility);
        }
        catch (RuntimeException re)
        {
            re.printStackTrace();
            AnvtLog.e(TAG,"Caught(onWindowVisibilityChanged) " + re.getMessage() + " and do nothing");
        }
    }

    @Override
    protected void onMeasure(int varWidthMeasureSpec, int varHeightMeasureSpec) {

        if (null == contextRef || null == contextRef.get()) {

            super.onMeasure(varWidthMeasureSpec, varHeightMeasureSpec);
        } else {
            synchronized (lock){

                // Both stay 0 until setVideoSize receives positive values, so no aspect sizing
                // happens before then.
                if (videoWidth <= 0 || videoHeight <= 0) {

                    super.onMeasure(varWidthMeasureSpec, varHeightMeasureSpec);
                    return;
                }
                int   height = MeasureSpec.getSize(varHeightMeasureSpec);
                int   width  = MeasureSpec.getSize(varWidthMeasureSpec);
                float vSAR   = (float)videoWidth/videoHeight;
                float sSAR   = (float) width/height;
                // sr is the relative mismatch between the video and space ratios; a 16:9 video
                // (1.778) in 1080x1920 (0.5625) gives sr of about 2.16, and a positive sr means
                // the video is wider than the space.
                float sr     = vSAR/sSAR - 1;

                // Ratios within 1% of each other are treated as matching.
                if (Math.abs(sr) <= 0.01f) {
                    super.onMeasure(varWidthMeasureSpec, varHeightMeasureSpec);
                    return;
                }

                if (JalvilixConfig.getInstance().ui.isCropToFit) {
                    float wh = vSAR;  // width to height ratio
                    int   calcWidth  = width;
                    int   calcHeight = height;

                    // Crop keeps the dimension that overflows; in the 16:9 example the height
                    // stays 1920 and the width becomes 3413, beyond the 1080 available.
                    if (sr > 0) {
                        calcWidth  = (int) (wh*calcHeight);
                    } else {
                        calcHeight = (int) (calcWidth/wh);
                    }

                    super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth,  MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(calcHeight, MeasureSpec.EXACTLY));

                    return;
                }

                // Following is the Zoom Out Stretch Fitting Logic
                float wh = vSAR;  // width to height ratio
                // Fit starts from the full height with a width derived from the video ratio.
                int   calcWidth  = (int) (wh*height);
                int   calcHeight = height;
                double resizeFactor = videoHeight/(double)videoWidth;


                // This path sets the measured size directly instead of calling super.onMeasure;
                // for example, 1920x1080 space with a 4:3 video gives 1440x1080.
                if (width > height) {

                    // Width is the greater

                    if (calcWidth <= width) {

                        // Scale on the height
                        super.setMeasuredDimension(calcWidth, calcHeight);

                    } else {

                        // If the derived width overflows, the width is kept and the height is
                        // taken from the inverse ratio.
                        calcHeight = (int)(width*resizeFactor);
                        super.setMeasuredDimension(width, calcHeight);

                    }

                } else {

                    // Height is greater

                    calcHeight = (int)(width*resizeFactor);
                    // Portrait space first tries the full width; a 16:9 video in 1080x1920 gives
                    // 1080x607.
                    if (calcHeight  <= height) {

                        // Scale on the Width
                        super.setMeasuredDimension(width, calcHeight);

                    } else {

                        // Otherwise the full height is kept, with the width from the video ratio.
                        super.setMeasuredDimension(calcWidth, height);
                    }
                }
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        if (null != surfaceChangeListener) {
            JalvilixSurfaceView.this.surfaceChangeListener.onSurfaceCreated(surfaceHolder);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceHolder = holder;
        if (null != surfaceChangeListener) {
            JalvilixSurfaceView.this.surfaceChangeListener.onSurfaceChanged(surfaceHolder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceHolder = null;
        if (null != JalvilixSurfaceView.this.surfaceChangeListener) {
            // The listener receives null here, not the destroyed holder.
            JalvilixSurfaceView.this.surfaceChangeListener.onSurfaceDestroyed(null);
        }
    }
    /**
     * Receiver set this listener to get {@link SurfaceHolder} notified for the
     * surface configuration change.
     */
    protected void setSurfaceChangeListener(
            SurfaceChangeListener listener) {
        this.surfaceChangeListener = listener;
        if (null != listener) {
            // Immediate notification lets a late listener pick up a surface that already exists.
            listener.onSurfaceChanged(this.surfaceHolder);
        }
    }
}
