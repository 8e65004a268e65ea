package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface SeekBarView extends View.OnTouchListener {
	
	/**
	 * All progress values use the 0 to 100 range.
	 */
	public static final float MIN_PROGRESS = 0f;
	public static final float MAX_PROGRESS = 100f;
	/**
	 * The default progress is the full bar.
	 */
	public static final float DEFAULT_PROGRESS = MAX_PROGRESS;
	
	/**
	 * set SeekBar progress, progress range MIN_PROGRESS - MAX_PROGRESS
	 * @param p progress
	 */
	public void setProgress(float p);
	
	/**
	 * put adMarker positions on SeekBar
	 * @param markers
	 */
	public void setAdMarkers(double[] markers);

	/**
	 * set seekbar's progress drawable
	 * @param d
	 */
	public void setProgressDrawable(Drawable d);

	/**
	 * set seekbar's secondary (buffer) progress drawable
	 * @param d
	 */
	public void setSecondaryProgressDrawable(Drawable d);

	/**
	 * set seekbar's thumb drawable
	 * @param d
	 */
	public void setThumbDrawable(Drawable d);

	/**
	 * To listening JalvilixSeekBarUI event call back
	 * @param _callback
	 */
	public void setJalvilixSeekBarUIListener(SeekBarUIListener _callback);
	
	/**
	 * Gets the seek bar's touch and progress callbacks.
	 */
	static public interface SeekBarUIListener {
		public void onStartTrackTouchEvent();
		public void onStopTrackTouchEvent(float progress);
		public void onProgressChangeEvent(float progress);
	}

	/**
	 * track touch events on seek bar
	 */
	public void onStartTrackTouchEvent();
	public void onStopTrackTouchEvent(float progress);
	public void onProgressChangeEvent(float progress);
}
