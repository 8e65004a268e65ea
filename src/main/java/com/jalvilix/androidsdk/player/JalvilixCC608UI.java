/*
 * Shows closed-caption text as a grid of 15 rows, each a text view inside its own relative layout,
 * all inflated from one layout resource. Every styling method loops over the 15 rows and applies
 * the same setting to each. Text settings go to the text views, setBackgroundColor goes to the row
 * containers, and setHighlightColor goes to the text views' own backgrounds. initViews fills the
 * two arrays once. getRows and getLayouts return those same arrays so callers can write caption
 * text into the rows.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.EnhancedTextView;

public class JalvilixCC608UI extends LinearLayout {
    private static final String TAG = JalvilixCC608UI.class.getSimpleName();

    private LinearLayout    layout;
    /**
     * Entry i is the i-th child of the inflated layout. The size 15 matches the loop bound used by
     * every method here.
     */
    private RelativeLayout[] layouts = new RelativeLayout[15];
    private EnhancedTextView[] rows = new EnhancedTextView[15];
    private Context context;

    public JalvilixCC608UI(Context context) {
        super(context);
        initViews(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; addView below makes the rows fill this view, so the row weights
        // place each row on its line of the grid.
        layout = (LinearLayout) inflater.inflate(R.layout.closed_caption_608, null);

        // Requires the inflated layout to have at least 15 RelativeLayout children, each with an
        // EnhancedTextView as its first child; otherwise a cast fails or a null is stored.
        for(int i = 0; i < 15; i++ ) {
            layouts[i] = (RelativeLayout) layout.getChildAt(i);
            rows[i] = (EnhancedTextView) layouts[i].getChildAt(0);
        }
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LinearLayout getParentLayout() {
        return layout;
    }

    public TextView[] getRows() {
        return rows;
    }

    public RelativeLayout[] getLayouts() {
        return layouts;
    }

    public void setTypeface(Typeface typeface) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].setTypeface(typeface);
        }

    }
    /**
     * Maps a numeric size onto one of three text appearances. 24 and up picks the first, 18 to 23
     * the second, and anything smaller, including zero or negatives, the third. For example, 20
     * lands in the middle band. The number itself is never applied as a size; only the chosen
     * appearance is.
     */
    public void setTextSize(int size) {
        if(size >= 24) {
            setTextAppearance(16973890);
        } else if(size >= 18) {
            setTextAppearance(16973892);
        } else {
            setTextAppearance(16973894);
        }
    }

    /**
     * Uses the Context form of TextView.setTextAppearance. Whatever attributes the style defines
     * replace earlier color, size or typeface settings, so reapply those afterwards if they must
     * survive.
     */
    public void setTextAppearance(int textAppearance) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].setTextAppearance(context, textAppearance);
        }
    }

    public void setTextColor(int color) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].setTextColor(color);
        }
    }

    /**
     * Overridden so the color goes to each row container rather than to this view, whose own
     * background is left as it was.
     */
    @Override
    public void setBackgroundColor(int color) {
        for(int i = 0; i < 15; i++ ) {
            layouts[i].setBackgroundColor(color);
        }
    }

    /**
     * Colors only the area behind each text view, unlike setBackgroundColor, which colors the
     * whole row container.
     */
    public void setHighlightColor(int color) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].setBackgroundColor(color);
        }
    }

    public void addOuterShadow(int borderMultiplier, int xOffset, int yOffset, int blurColor) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].addOuterShadow(borderMultiplier, xOffset, yOffset, blurColor);
        }
    }

    public void setStroke(int borderMultiplier, int uniformColor, Paint.Join style, int density) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].setStroke(borderMultiplier, uniformColor, style, density);
        }
    }

    public void setStroke(int borderMultiplier, int uniformColor) {
        for(int i = 0; i < 15; i++ ) {
            rows[i].setStroke(borderMultiplier, uniformColor);
        }
    }

    public void clearOuterShadows() {
        for(int i = 0; i < 15; i++ ) {
            rows[i].clearOuterShadows();
        }
    }
}
