/*
 * Shows a seek bar that snaps to a fixed number of equal steps, with a dot image placed at each
 * step position. Construction inflates the layout, sets up a 0 to 100 seek bar and registers a
 * one-shot global layout listener that calls init with the stored numberOfSteps once the bar has a
 * measured width. init derives the progress per step and the pixel spacing of the dots. The change
 * listener rounds user drags to the nearest step, notifies the listener only when the step
 * differs, and pins the thumb to that step's progress. setCurrentStep moves the thumb from code
 * without notifying the listener.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.jalvilix.androidsdk.R;

public class JalvilixSteppedSeekBarUI extends RelativeLayout {

    public interface OnStepChangeListener {
        void onStepChanged(JalvilixSteppedSeekBarUI bar, int step);
    }

    private RelativeLayout layout;
    private SeekBar        seekBar;
    private Context        context;
    private RelativeLayout.LayoutParams layoutParams;
    private OnStepChangeListener        stepChangeListener;
    private int     numberOfSteps;
    /**
     * Pixel distance between adjacent step dots, set by init.
     */
    private float   stepWidth;
    private int     currentStep = 0;
    /**
     * Progress units per step on the 0 to 100 scale; for example, 4 steps gives 25.0.
     */
    private double  stepSize;

    public JalvilixSteppedSeekBarUI(Context context) {
        super(context);
        setupViews(context);
    }

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;

        // Configure the layout params which will be used when we create the image view each time.
        layoutParams = new RelativeLayout.LayoutParams(32, 32);
        // A single params object is shared by every dot; -1 is the value RelativeLayout treats as
        // TRUE for the rule.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        // Inflate the layout.
        layout = (RelativeLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_stepped_seekbar, null);
        // Deferred until layout because seekBar.getWidth() is 0 before then, which would make init
        // return before adding any dots.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Setup the seekbar init to happen after the view has be drawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes init run on the first layout pass only; the else
                    // branch uses the older method name for pre-Jelly Bean devices.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                init(numberOfSteps);
            }
        });

        // Bind to the seekbar and add the change listener.
        seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(100);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    // Nearest step by rounding: with stepSize 25, progress 60 gives 2.4, so step
                    // 2, and progress 63 gives 2.52, so step 3.
                    int steppedProgress = (int) Math.round(progress / stepSize);
                    if (currentStep != steppedProgress) {
                        currentStep = steppedProgress;
                        if (stepChangeListener != null)
                            stepChangeListener.onStepChanged(JalvilixSteppedSeekBarUI.this, currentStep);
                    }
                    // Snaps the thumb onto the step. The resulting progress callback has fromUser
                    // false, so it does not re-enter this branch.
                    seekBar.setProgress((int) Math.round(currentStep * stepSize));
                }
            }
        });

        addView(layout);
    }

    public void init(int numberOfSteps) {
        this.numberOfSteps = numberOfSteps;

        // Calculate how much progress will be needed per step.
        stepSize = 100d / numberOfSteps;

        // Calculate how many logical pixels wide that gives the seekbar.
        stepWidth = (float) ((seekBar.getWidth() - (seekBar.getPaddingLeft()*2)) / (numberOfSteps * 1.0));

        // If the step width is not positive the seekbar has no usable width yet, so bail out.
        if (stepWidth <= 0)
            return;

        // Add dots for each step to the seekbar.
        for (int i = 0; i <= numberOfSteps; i++) {
            addStepMarker(i);
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep)
    {
        this.currentStep = currentStep;
        // Truncates rather than rounds, so step 2 of 3 gives progress 66, where a drag to that
        // step pins 67; no listener is notified here.
        double percent = (1d * currentStep/numberOfSteps);
        int progress = (int)(100*percent);
        seekBar.setProgress(progress);
    }

    public void setOnStepChangeListener(OnStepChangeListener listener) {
        this.stepChangeListener = listener;
    }

    private void addStepMarker(int position) {
        ImageView dot = new ImageView(context);
        dot.setLayoutParams(layoutParams);
        dot.setImageResource(R.drawable.circle_blue_light);
        // Each dot sits one stepWidth further along, shifted 16 px.
        dot.setX(position * stepWidth + 16); // +16 for the circle radius
        layout.addView(dot);
    }
}
