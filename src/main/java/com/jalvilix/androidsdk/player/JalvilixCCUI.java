/*
 * Displays captions over a player either as plain strings in a draggable text box or as raw CC608
 * bytes decoded into a separate view, with only the view for the current mode shown. initViews
 * builds both views, a Cc608Decoder that draws into the 608 view, and one CaptionStyler that
 * styles both views at once. The public setters turn color strings and 0–100 opacities into ARGB
 * ints and hand them to the styler, which reapplies every style property on each change. showText
 * and setRawData flip rawMode; on a flip they run onCCTypeChanged by name on the UI thread, which
 * clears captions and swaps the visible view.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.player.caption.Cc608Decoder;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.EnhancedTextView;
import com.jalvilix.androidsdk.util.UICallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Jalvilix Closed Caption UI class.  Used to display either raw CC608 or CC Strings depending on mode.
 */
public class JalvilixCCUI extends RelativeLayout {
    /**
     * Box that holds captionText; it is the view dragged by touchListener, and its visibility
     * stands for text mode being shown.
     */
    private RelativeLayout captionLayout;
    private EnhancedTextView captionText;
    private JalvilixCC608UI cc608View;
    private Cc608Decoder renderer;
    /**
     * True after raw 608 data arrives, false after a text string or resetCaptions; every
     * visibility method uses it to pick which of the two views to show.
     */
    private boolean rawMode = false;
    /**
     * Weak reference so this view does not keep its context alive; invokeOnUiThread casts the
     * context to Activity, so the context must be one.
     */
    private WeakReference<Context> contextRef;
    private CaptionStyler captionStyler;
    private static final String logTag = JalvilixCCUI.class.getSimpleName();
    private JalvilixCCSettingsUI settingsUI;
    private UICallback callback;

    // Lets the user drag the caption box around
    private OnTouchListener touchListener = new OnTouchListener() {
        // Set on ACTION_DOWN so that MOVE events are only acted on inside a gesture that started
        // on this view.
        private boolean isTouching = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    isTouching = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (isTouching) {
                        // event.getX/getY are relative to the view, so adding them moves the box
                        // by the finger's offset from its corner; e.g. box at x=100 touched at 30
                        // moves to x=130.
                        v.setX(v.getX() + event.getX());
                        v.setY(v.getY() + event.getY());
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Only a real lift counts as a click; a cancelled gesture just ends the drag.
                    if (isTouching && action == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    isTouching = false;
                    break;
                }
            }
            // Consumes every event, so the view keeps receiving MOVE and UP after DOWN.
            return true;
        }

    };

    /**
     * Every constructor ends in initViews, so all child views, the decoder and the styler exist
     * once construction returns.
     */
    public JalvilixCCUI(Context context) {
        super(context);
        initViews(context);
    }

    public JalvilixCCUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JalvilixCCUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The callback is dereferenced without a null check in setClosedCaptionVisibitility, so it
     * must be set before that method changes visibility.
     */
    protected void setListener(UICallback callback) {
        this.callback = callback;
    }

    /**
     * The style is reapplied only when text is showing, so an empty caption keeps the transparent
     * background that clearCaptions set instead of drawing an empty box.
     */
    public void onResume() {
        invalidate();
        requestLayout();

        if (captionStyler != null && captionText.getText().length() > 0) {
            captionStyler.applyStyle();
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse; a "#RRGGBB"
     * string yields full alpha, so call this before setClosedCaptionBackgroundOpacity or the
     * opacity is lost.
     */
    public void setClosedCaptionBackgroundColor(String colorString) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionBackgroundColor: " + colorString);
        captionStyler.setBackgroundColor(Color.parseColor(colorString));
    }

    public void setClosedCaptionBackgroundOpacity(int backgroundOpacity) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionBackgroundOpacity: " + backgroundOpacity);

        if (backgroundOpacity > 100) {
            backgroundOpacity = 100;
        } else if (backgroundOpacity < 0) {
            backgroundOpacity = 0;
        }
        // Clamped percent to an alpha byte with integer division: 50 gives 255*50/100 = 127,
        // written as "7F"; 100 gives 255 and 0 gives 0.
        backgroundOpacity = (255 * backgroundOpacity / 100);

        int c = captionStyler.getBackgroundColor();
        // Keeps only the RGB of the current color and prepends the new alpha; e.g. default
        // 0xff000000 at 50% becomes "#7F000000".
        String s = String.format("%06X", (0xFFFFFF & c));
        String s1 = String.format("#%02X", backgroundOpacity);
        captionStyler.setBackgroundColor(Color.parseColor(s1 + s));
    }

    /**
     * NONE ignores the color string; drop shadow and uniform parse it, and a type matched by none
     * of these branches leaves the edge unchanged.
     */
    public void setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType type, String color) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionEdgeStyle: " + color);
        if (type == JalvilixPlayerUI.ClosedCaptionEdgeType.NONE) {
            captionStyler.applyNoEdge();
        } else if (type == JalvilixPlayerUI.ClosedCaptionEdgeType.DROP_SHADOW) {
            captionStyler.setShadowColor(Color.parseColor(color));
        } else if (type == JalvilixPlayerUI.ClosedCaptionEdgeType.UNIFORM) {
            captionStyler.setOutlineColor(Color.parseColor(color));
        }

    }

    public void setClosedCaptionHighlightColor(String colorString) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionHighlightColor: " + colorString);
        captionStyler.setHighlightColor(Color.parseColor(colorString));
    }

    /**
     * Same clamp-and-scale as the background opacity; the highlight starts as 0, so its RGB is
     * 000000 until setClosedCaptionHighlightColor is called.
     */
    public void setClosedCaptionHighlightOpacity(int highlightOpacity) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::highlightOpacity: " + highlightOpacity);

        if (highlightOpacity > 100) {
            highlightOpacity = 100;
        } else if (highlightOpacity < 0) {
            highlightOpacity = 0;
        }
        highlightOpacity = (255 * highlightOpacity / 100);
        int e = captionStyler.getHighlightColor();
        String s = String.format("%06X", (0xFFFFFF & e));
        String s1 = String.format("#%02X", highlightOpacity);
        captionStyler.setHighlightColor(Color.parseColor(s1 + s));
    }

    public float getClosedCaptionX() {
        return captionLayout.getX();
    }

    public void setClosedCaptionX(float x) {
        captionLayout.setX(x);
    }

    public float getClosedCaptionY() {
        return captionLayout.getY();
    }

    public void setClosedCaptionY(float y) {
        captionLayout.setY(y);
    }

    /**
     * Moves the caption box to the given x and y, exactly as calling both position setters would.
     */
    public void getClosedCaptionPosition(float x, float y) {
        captionLayout.setX(x);
        captionLayout.setY(y);
    }

    public void setClosedCaptionTextColor(String colorString) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionTextColor: " + colorString);

        captionStyler.setTextColor(Color.parseColor(colorString));
    }

    /**
     * Same percent-to-alpha conversion; e.g. 100 on default white text keeps "#FFFFFFFF", while 0
     * makes the text fully transparent.
     */
    public void setClosedCaptionTextOpacity(int textOpacity) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionTextOpacity: " + textOpacity);

        if (textOpacity > 100) {
            textOpacity = 100;
        } else if (textOpacity < 0) {
            textOpacity = 0;
        }
        textOpacity = (255 * textOpacity / 100);

        int d = captionStyler.getTextColor();
        String s = String.format("%06X", (0xFFFFFF & d));
        String s1 = String.format("#%02X", textOpacity);
        captionStyler.setTextColor(Color.parseColor(s1 + s));


    }

    /**
     * The size is applied in sp and marks the size as custom, which overrides the system font
     * scale from then on.
     */
    public void setClosedCaptionTextSize(int fontSize) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionTextSize: " + fontSize);
        captionStyler.setTextSize(fontSize);
    }

    public void setClosedCaptionTypeFace(Typeface typeFace) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionTypeFace: ");
        captionStyler.setTypeface(typeFace);
    }

    /**
     * Any value other than VISIBLE hides both views. The callback fires only when the shown state
     * actually changes, with fromUser false to mark it as not a button press; in raw mode the 608
     * view is shown instead of the text box.
     */
    public void setClosedCaptionVisibitility(int visibility) {
        AnvtLog.d(logTag, "JalvilixCCGeneralUI::setClosedCaptionVisibitility: " + visibility);
        if (visibility == View.VISIBLE) {
            if (!isCaptionVisible()) {
                captionLayout.setVisibility(rawMode ? View.INVISIBLE : View.VISIBLE);

                cc608View.setVisibility(rawMode ? View.VISIBLE : View.INVISIBLE);

                Bundle bundle = new Bundle();
                bundle.putBoolean("fromUser", false);
                callback.onUIEvent(UICallback.UIEvent.CC_BUTTON_CLICK, bundle);
            }
        } else {
            if (isCaptionVisible()) {
                captionLayout.setVisibility(View.INVISIBLE);

                cc608View.setVisibility(View.INVISIBLE);

                Bundle bundle = new Bundle();
                bundle.putBoolean("fromUser", false);
                callback.onUIEvent(UICallback.UIEvent.CC_BUTTON_CLICK, bundle);
            }
        }
    }

    /**
     * Switches which caption channel the decoder renders.
     */
    public void toggle() {
        renderer.toggleChannel();
    }

    /**
     * Empties the text, makes both backgrounds transparent and drops the decoder's buffered 608
     * data; the next applyStyle brings the background back.
     */
    protected void clearCaptions() {
        captionText.setText("");
        captionText.setBackgroundColor(Color.TRANSPARENT);
        captionLayout.setBackgroundColor(Color.TRANSPARENT);
        renderer.flushBuffers();
    }

    /**
     * Counts as visible when either view is shown, so the check holds in both modes.
     */
    protected boolean isCaptionVisible() {
        return (captionLayout.getVisibility() == View.VISIBLE) || (cc608View.getVisibility() == View.VISIBLE);
    }

    protected boolean hasCaptionLayout() {
        return captionLayout != null;
    }

    /**
     * Null is ignored. Switching out of raw mode runs onCCTypeChanged through invokeOnUiThread.
     */
    protected void showText(String s) {
        if (s == null) return;

        if (rawMode) {
            rawMode = false;
            invokeOnUiThread("onCCTypeChanged");
        }

        // Strings of length 0 or 1 get a transparent box, so a blank line such as " " draws no
        // background; longer strings get the full style.
        if (s.length() > 1) {
            captionStyler.applyStyle();
        } else {
            captionLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        captionText.setText(s);
    }

    /**
     * Null is ignored; the bytes go to the decoder, which draws into cc608View.
     */
    protected void setRawData(byte[] data) {
        if (data == null) return;

        if (!rawMode) {
            rawMode = true;
            invokeOnUiThread("onCCTypeChanged");
        }

        renderer.decode(data);
    }

    /**
     * After clearing, if either view was shown, only the view for the current mode is made
     * visible, otherwise both are hidden; the result is true in both cases.
     */
    protected boolean refreshVisibility() {
        clearCaptions();
        if (isCaptionVisible()) {
            captionLayout.setVisibility(rawMode ? View.INVISIBLE : View.VISIBLE);
            cc608View.setVisibility(rawMode ? View.VISIBLE : View.INVISIBLE);
            return true;
        } else {
            captionLayout.setVisibility(INVISIBLE);
            cc608View.setVisibility(INVISIBLE);
            return true;
        }
    }

    /**
     * Called by name (invokeOnUiThread) when the caption type switches between text and raw 608
     * data, so the view matching the new mode is the one shown.
     */
    protected void onCCTypeChanged() {
        refreshVisibility();
    }

    /**
     * Flips the shown state and returns the new one: true when captions became visible, false when
     * they were hidden.
     */
    protected boolean toggleVisibility() {
        clearCaptions();
        if (!isCaptionVisible()) {
            captionLayout.setVisibility(rawMode ? View.INVISIBLE : View.VISIBLE);
            cc608View.setVisibility(rawMode ? View.VISIBLE : View.INVISIBLE);

            return true;
        } else {
            captionLayout.setVisibility(View.INVISIBLE);
            cc608View.setVisibility(View.INVISIBLE);
            return false;
        }
    }

    /**
     * Only the text box is changed here; the 608 view keeps its visibility. The result is always
     * true.
     */
    protected boolean setCaptionsShown(boolean shown) {
        clearCaptions();

        if (shown) {
            captionLayout.setVisibility(View.VISIBLE);
        } else {
            captionLayout.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * clearCaptions is skipped when the caption box was never found, since it touches that view
     * directly.
     */
    protected void resetCaptions() {
        rawMode = false;

        if (hasCaptionLayout()) {
            clearCaptions();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The 608 view is inset by 10% of this view's size; e.g. 1920x1080 gives a left margin of
        // 192 and top and bottom margins of 108.
        LayoutParams layoutParams = (LayoutParams) cc608View.getLayoutParams();
        layoutParams.leftMargin = (int) (0.10 * w);
        layoutParams.bottomMargin = (int) (0.10 * h);
        layoutParams.topMargin = (int) (0.10 * h);
        cc608View.setLayoutParams(layoutParams);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The settings UI gets the same styler instance, so its edits restyle both caption views.
     */
    protected void showSettings() {
        settingsUI.show(captionStyler);
    }

    /**
     * Holds the style values plus a "custom" flag for each one. For each property a custom value
     * wins; otherwise the system CaptioningManager style is used when captioning is enabled, and
     * the built-in defaults when it is not.
     */
    protected class CaptionStyler {

        private RelativeLayout layout;
        private Typeface typeface = Typeface.DEFAULT;
        /**
         * Defaults: 20 sp, opaque black background, opaque white text, transparent highlight and
         * no edge colors.
         */
        private int textSize = 20;
        private int backgroundColor = 0xff000000;
        private int shadowColor = 0;
        private int outlineColor = 0;
        private int textColor = 0xffffffff;
        private int highlightColor = 0;
        /**
         * Each flag is set by its setter and never cleared in this class, so once set the property
         * ignores the system style.
         */
        private boolean customTypeface = false;
        private boolean customTextSize = false;
        private boolean customTextColor = false;
        private boolean customBackgroundColor = false;
        private boolean shadowEnabled = false;
        private boolean outlineEnabled = false;
        private boolean customHighlight = false;
        private boolean noEdge = false;
        private EnhancedTextView captionView;
        private JalvilixCC608UI cc608View;
        private Context context;
        private CaptioningManager captioningManager;
        private CaptioningManager.CaptionStyle captionStyle;

        /**
         * The system style is loaded before applyStyle runs, and only on KitKat or later, where
         * CaptioningManager exists. captionView is the layout's first child, so the layout must
         * keep the text view at index 0.
         */
        public CaptionStyler(Context context, RelativeLayout layout, JalvilixCC608UI cc608View) {
            this.context = context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                loadUserStyle();
            }
            this.layout = layout;
            this.captionView = (EnhancedTextView) layout.getChildAt(0);
            this.cc608View = cc608View;

            applyStyle();
        }

        protected Typeface getTypeface() {
            return typeface;
        }

        protected void setTypeface(Typeface typeface) {
            this.typeface = typeface;
            this.customTypeface = true;
            applyStyle();
        }

        protected int getTextSize() {
            return textSize;
        }

        protected void setTextSize(int textSize) {
            this.textSize = textSize;
            this.customTextSize = true;
            applyStyle();
        }

        protected int getBackgroundColor() {
            return backgroundColor;
        }

        protected void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            this.customBackgroundColor = true;
            applyStyle();
        }

        protected int getTextColor() {
            return textColor;
        }

        protected void setTextColor(int textColor) {
            this.textColor = textColor;
            this.customTextColor = true;
            applyStyle();
        }

        protected int getHighlightColor() {
            return highlightColor;
        }

        protected void setHighlightColor(int highlightColor) {
            this.highlightColor = highlightColor;
            this.customHighlight = true;
            applyStyle();
        }

        // Custom values win; otherwise the system caption style is used when captioning is enabled
        private void applyStyle() {
            // Without a custom size, the system font scale picks a text appearance: 1.5 or more is
            // Large, 1 up to 1.5 is Medium, below 1 is Small; e.g. 1.3 gives Medium.
            if (customTextSize || !isCaptioningEnabled()) {
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                cc608View.setTextSize(textSize);
            } else {
                float fontScale = captioningManager.getFontScale();
                if (fontScale >= 1.5) {
                    captionView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                    cc608View.setTextAppearance(android.R.style.TextAppearance_Large);
                } else if (fontScale >= 1) {
                    captionView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    cc608View.setTextAppearance(android.R.style.TextAppearance_Medium);
                } else {
                    captionView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    cc608View.setTextAppearance(android.R.style.TextAppearance_Small);
                }
            }

            if (customTypeface || !isCaptioningEnabled()) {
                captionView.setTypeface(typeface);
                cc608View.setTypeface(typeface);
            } else {
                captionView.setTypeface(captionStyle.getTypeface());
                cc608View.setTypeface(captionStyle.getTypeface());
            }

            if (customTextColor || !isCaptioningEnabled()) {
                captionView.setTextColor(textColor);
                cc608View.setTextColor(textColor);
            } else {
                captionView.setTextColor(captionStyle.foregroundColor);
                cc608View.setTextColor(captionStyle.foregroundColor);
            }

            if (customBackgroundColor || !isCaptioningEnabled()) {
                layout.setBackgroundColor(backgroundColor);
                cc608View.setBackgroundColor(backgroundColor);
            } else {
                layout.setBackgroundColor(captionStyle.backgroundColor);
                cc608View.setBackgroundColor(captionStyle.backgroundColor);
            }

            // There is no system branch for the highlight; with captioning enabled and no custom
            // highlight, the views keep whatever highlight they already had.
            if (customHighlight || !isCaptioningEnabled()) {
                captionView.setBackgroundColor(highlightColor);
                cc608View.setHighlightColor(highlightColor);
            }
            // Edge precedence: a custom shadow, then a custom outline, then an explicit no edge,
            // then no edge when captioning is disabled, and only after that the system edge type.
            if (shadowEnabled) {
                captionView.clearOuterShadows();
                captionView.addOuterShadow(1, 2, -2, shadowColor);
                cc608View.clearOuterShadows();
                cc608View.addOuterShadow(1, 2, -2, shadowColor);
            } else if (outlineEnabled) {
                captionView.setStroke(1, outlineColor, Paint.Join.BEVEL, 0);
                cc608View.setStroke(1, outlineColor, Paint.Join.BEVEL, 0);
            } else if (noEdge) {
                captionView.clearOuterShadows();
                captionView.setStroke(0, getTextColor());
                cc608View.clearOuterShadows();
                cc608View.setStroke(0, getTextColor());
            } else if (!isCaptioningEnabled()) {
                captionView.clearOuterShadows();
                captionView.setStroke(0, getTextColor());
                cc608View.clearOuterShadows();
                cc608View.setStroke(0, getTextColor());
            } else {
                // System edge types other than none, drop shadow and outline leave the edges as
                // they were.
                if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_NONE) {
                    captionView.clearOuterShadows();
                    captionView.setStroke(0, getTextColor());
                    cc608View.clearOuterShadows();
                    cc608View.setStroke(0, getTextColor());
                } else if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW) {
                    captionView.clearOuterShadows();
                    captionView.addOuterShadow(1, 2, -2, captionStyle.edgeColor);
                    cc608View.clearOuterShadows();
                    cc608View.addOuterShadow(1, 2, -2, captionStyle.edgeColor);
                } else if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE) {
                    captionView.setStroke(1, captionStyle.edgeColor, Paint.Join.BEVEL, 0);
                    cc608View.setStroke(1, captionStyle.edgeColor, Paint.Join.BEVEL, 0);
                }
            }
            // The layout, its text child and the 608 view are redrawn so the new style shows at
            // once.
            layout.invalidate();
            layout.getChildAt(0).invalidate();
            cc608View.invalidate();

        }

        /**
         * Clears both custom edge modes so that the noEdge branch of applyStyle is reached.
         */
        protected void applyNoEdge() {
            shadowEnabled = false;
            outlineEnabled = false;
            noEdge = true;
            applyStyle();
        }

        /**
         * The user style is read once here; later changes to the system caption settings reach
         * this styler only when this method runs again.
         */
        protected void loadUserStyle() {
            captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            captionStyle = captioningManager.getUserStyle();
        }

        /**
         * Selecting a shadow turns off outline and no edge, since applyStyle applies one edge mode
         * at a time.
         */
        protected void setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            shadowEnabled = true;
            noEdge = false;
            outlineEnabled = false;
            applyStyle();
        }

        protected void setOutlineColor(int outlineColor) {
            this.outlineColor = outlineColor;
            outlineEnabled = true;
            noEdge = false;
            shadowEnabled = false;
            applyStyle();
        }

        /**
         * The version check comes first so captioningManager, which is only loaded on KitKat or
         * later, is never touched on older versions.
         */
        private boolean isCaptioningEnabled() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && captioningManager.isEnabled();
        }
    }

    /**
     * Looks up a no-argument method declared in this class by name and runs it on the Activity's
     * UI thread. A context that has been collected or a missing method returns without doing
     * anything, and any exception thrown by the invoked method is swallowed.
     */
    private void invokeOnUiThread(final String methodName) {
        final Context context = contextRef.get();

        if (context == null) return;

        final Method method;

        try {
            method = JalvilixCCUI.class.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(JalvilixCCUI.this);
                } catch (Exception e) {
                    // Ignored
                }
            }
        });
    }

    /**
     * The views are looked up before the decoder and styler are built, because both take them as
     * arguments.
     */
    private void initViews(Context context) {
        contextRef = new WeakReference<>(context);

        // Inflated without a parent and added as this layout's only child.
        RelativeLayout ccView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.cc_ui, null);

        captionLayout = (RelativeLayout) ccView.findViewById(R.id.ccText);
        captionText = (EnhancedTextView) ccView.findViewById(R.id.ccRawText);
        captionLayout.setOnTouchListener(touchListener);
        cc608View = (JalvilixCC608UI) ccView.findViewById(R.id.cc608Holder);

        renderer = new Cc608Decoder(cc608View);
        captionStyler = new CaptionStyler(context, captionLayout, cc608View);
        settingsUI = (JalvilixCCSettingsUI) ccView.findViewById(R.id.cc_settings_ui);

        addView(ccView);
    }
    public enum StyleProperty {
        BACKGROUND_COLOR, FONT_SIZE, FOREGROUND_COLOR, TYPE_FACE
    }
}
