/*
 * Converts fling gestures on a view into one of four swipe directions passed to the abstract
 * onSwipe. onTouch forwards each MotionEvent to a GestureDetector; onDown returns true so the
 * detector keeps receiving the gesture and can report a fling. onFling picks the dominant axis,
 * then requires movement over SWIPE_THRESHOLD_DISTANCE pixels and speed over
 * SWIPE_VELOCITY_THRESHOLD pixels per second along it.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private static final int SWIPE_THRESHOLD_DISTANCE = 120;
    private static final int SWIPE_VELOCITY_THRESHOLD = 200;


    public SwipeTouchListener (Context ctx) {
        gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipe(JalvilixVideoUI.SwipeDirection dir);

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Vertical wins only when its distance is strictly larger, so a tie is handled as
                // horizontal. Example: start (100,500), end (130,300) has dy 200 against dx 30,
                // which is a swipe up if the vertical speed exceeds 200.
                if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                    if (e1.getY() - e2.getY() > SWIPE_THRESHOLD_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Swipe up
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_UP);

                    } else if (e2.getY() - e1.getY() > SWIPE_THRESHOLD_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Swipe Down
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_DOWN);
                    }
                } else {
                    // Horizontal Swipe
                    if (e1.getX() - e2.getX() > SWIPE_THRESHOLD_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_LEFT);

                    } else if (e2.getX() - e1.getX() > SWIPE_THRESHOLD_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        //Swipe Right
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_RIGHT);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns false even after onSwipe; any exception, including one from a null start
            // event, is printed and ignored.
            return false;
        }
    }
}
