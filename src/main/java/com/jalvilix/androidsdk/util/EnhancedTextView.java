/*
 * Draws text several times per frame by calling super.onDraw repeatedly with different paint
 * settings. Shadows are drawn one pass each through setShadowLayer, then an outline pass with the
 * paint in STROKE style and the stroke color, then the plain fill. Those TextView setters would
 * normally invalidate or relayout the view, which would queue another frame from inside onDraw.
 * The frozen flag makes the overridden invalidate and requestLayout ignore those calls while a
 * frame is drawn. Sizes are converted from dp to pixels when they are set, not at draw time.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A TextView that can draw its text with an outline (stroke) and with any number of outer drop
 * shadows, used for caption edge styles. Widths, radii and offsets are given in dp.
 * Each frame draws the shadow passes first, then the outline, then the plain text on top.
 */
public class EnhancedTextView extends TextView {

    /**
     * Values are stored already converted to pixels.
     */
    private static class Shadow {
        final float radius;
        final float dx;
        final float dy;
        final int color;

        Shadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }

    private final ArrayList<Shadow> outerShadows = new ArrayList<Shadow>();
    private float strokeWidth = 0;
    private int strokeColor;
    private Paint.Join strokeJoin = Paint.Join.MITER;
    private float strokeMiter = 10;
    // Set while onDraw changes the paint through TextView setters, so they do not schedule
    // another frame.
    private boolean frozen = false;

    public EnhancedTextView(Context context) {
        super(context);
    }

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addOuterShadow(float radius, float dx, float dy, int color) {
        // A radius of 0 would remove the shadow layer, so the smallest blur is used instead.
        if (radius <= 0) {
            radius = 0.0001f;
        }
        // For example, at density 2 a 3 dp radius becomes 6 px.
        float density = getResources().getDisplayMetrics().density;
        Shadow added = new Shadow(radius * density, dx * density, dy * density, color);
        // Styling code re-adds the same shadow on every restyle; an identical one is kept once.
        for (Shadow shadow : outerShadows) {
            // The exact float comparison works because the same inputs scaled by the same density
            // give identical floats.
            if (shadow.radius == added.radius && shadow.dx == added.dx && shadow.dy == added.dy
                    && shadow.color == added.color) {
                return;
            }
        }
        outerShadows.add(added);
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        invalidate();
    }

    /**
     * A width of 0 or less draws no outline.
     */
    public void setStroke(float width, int color, Paint.Join join, float miter) {
        // Only the width is scaled by density; the miter limit is a ratio and is kept as given.
        this.strokeWidth = width * getResources().getDisplayMetrics().density;
        this.strokeColor = color;
        this.strokeJoin = join;
        this.strokeMiter = miter;
        invalidate();
    }

    public void setStroke(float width, int color) {
        setStroke(width, color, Paint.Join.MITER, 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without shadows or an outline, a single normal draw is enough.
        if (outerShadows.isEmpty() && strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }

        frozen = true;
        // Saved because the outline pass replaces the text colors with strokeColor, and they must
        // be restored for the fill pass.
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();

        for (Shadow shadow : outerShadows) {
            setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
            super.onDraw(canvas);
        }
        // Clears the shadow so that the outline and the fill passes are not shadowed again.
        setShadowLayer(0, 0, 0, 0);

        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(strokeJoin);
            paint.setStrokeMiter(strokeMiter);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            // Back to FILL with width 0, so the final pass draws ordinary text.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            setTextColor(textColors);
        }

        super.onDraw(canvas);
        frozen = false;
    }

    @Override
    public void invalidate() {
        // Skipped while frozen so that setter calls made inside onDraw do not queue another frame.
        if (!frozen) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!frozen) {
            super.requestLayout();
        }
    }
}
