/*
 * Two-state lifecycle: READY from construction until close() switches to CLOSED, which no method
 * here reverses, and subclasses check isClosed() to refuse work after closing; onPause and
 * onResume are empty hooks.
 */
package com.jalvilix.androidsdk.player;

public abstract class PlayerLifecycle {
    protected enum LifecycleState {
        READY,
        CLOSED,
    }
    protected LifecycleState lifecycleState;

    public PlayerLifecycle() {
        lifecycleState = LifecycleState.READY;
    }

    protected void close() {
        lifecycleState = LifecycleState.CLOSED;
    }

    protected boolean isClosed() {
        return lifecycleState == LifecycleState.CLOSED;
    }

    protected abstract void reset();

    protected void onPause() {
        // to implement
    }

    protected void onResume() {
        // to implement
    }
}
