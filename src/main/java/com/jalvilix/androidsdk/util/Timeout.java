/*
 * Two unrelated helpers. setTimeout runs a callback once on a daemon Timer thread that the
 * returned handle can cancel. waitUntilSuccess blocks the caller in a sleep-and-check loop.
 */
package com.jalvilix.androidsdk.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot delayed calls on a background thread, and polling for a condition with a time limit.
 */
public class Timeout {

    private static final long POLL_INTERVAL_MS = 50;

    private final Timer timer = new Timer("Timeout", true);

    private Timeout() {
    }

    /**
     * Calls callback.call(null) once, delayMs from now, on a background thread.
     */
    public static Timeout setTimeout(long delayMs, final Callback callback) {
        final Timeout timeout = new Timeout();
        timeout.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the Timer after it fires lets its thread end; a cancel() after this
                // point does not stop the callback already running.
                timeout.timer.cancel();
                callback.call(null);
            }
        }, Math.max(0, delayMs));
        return timeout;
    }

    /** Stops the call if it has not run yet. */
    public void cancel() {
        timer.cancel();
    }

    /**
     * Polls condition.call(null) on the calling thread until it returns Boolean.TRUE or
     * timeoutMs has passed.
     *
     * @return true if the condition was met in time
     */
    public static boolean waitUntilSuccess(Callback condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The condition is checked before the deadline, so it runs at least once even for
            // timeoutMs 0. With 120 ms it runs near 0, 50, 100 and 150 ms, the last one past the
            // deadline.
            if (Boolean.TRUE.equals(condition.call(null))) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
