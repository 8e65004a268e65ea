/*
 * A Robolectric shadow for SurfaceView, installed by HostTestBase's @Config. It makes getHolder
 * and getFakeSurfaceHolder return the same fake holder, whose getSurface always yields one Surface
 * backed by a SurfaceTexture, so players have something to render into.
 */
package com.jalvilix.androidsdk;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder yields a real Surface, as a device's would once the view is shown. */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        // One Surface is created per shadowed view and returned on every call.
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
