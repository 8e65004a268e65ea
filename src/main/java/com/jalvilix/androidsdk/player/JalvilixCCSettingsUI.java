/*
 * Caption styling overlay menu, built lazily on the first show and reused after that. show binds a
 * CaptionStyler and sets the typeface group and font scale bar from its current values. Listeners
 * are registered only after that, so the syncing does not write back to the styler. hide
 * unregisters the listeners and removes the menu. User choices return to the styler as typeface
 * and text size calls, and tapping the background image closes the menu.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.R;

import java.util.ArrayList;

public class JalvilixCCSettingsUI extends RelativeLayout implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        JalvilixSteppedSeekBarUI.OnStepChangeListener {

    private final int fontScaleSteps = 2;
    private final int textOpacitySteps = 2;
    private final int backgroundOpacitySteps = 2;
    private final Typeface[] typefaces = new Typeface[]{
            Typeface.DEFAULT,
            Typeface.SERIF,
            Typeface.SANS_SERIF,
            Typeface.MONOSPACE
    };
    private final String[] typefaceNames = new String[]{
            "Default",
            "Serif",
            "Sans Serif",
            "Monospace"
    };
    /**
     * Sizes for font scale steps 0, 1 and 2. They sit on the 18 and 24 thresholds used in
     * updateSelections, so reading a size back gives the same step; for example, 18 maps back to
     * step 1.
     */
    private final int[] fontSizes = new int[]{
            12,
            18,
            24
    };
    /**
     * Radio button ids in the same order as typefaces, so an index found in one list selects the
     * matching entry in the other.
     */
    private final ArrayList<Integer> typefaceIds = new ArrayList<Integer>();

    private Context context;
    private boolean inflated = false;
    private View menuView;
    private JalvilixCCUI.CaptionStyler settingsManager;
    private JalvilixSteppedSeekBarUI fontScaleSeekBar;
    private JalvilixSteppedSeekBarUI textOpacitySeekBar;
    private JalvilixSteppedSeekBarUI backgroundOpacitySeekBar;
    private RadioGroup typefaceGroup;

    public JalvilixCCSettingsUI(Context context) {
        super(context);
        this.context = context;
    }

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void initMenu() {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = layoutInflater.inflate(R.layout.cc_settings_menu, null);
        typefaceGroup = (RadioGroup) menuView.findViewById(R.id.typeface);
        // Added only once, because show calls initMenu only while inflated is false.
        typefaceIds.add(R.id.typeface_0);
        typefaceIds.add(R.id.typeface_1);
        typefaceIds.add(R.id.typeface_2);
        typefaceIds.add(R.id.typeface_3);
        fontScaleSeekBar =
                (JalvilixSteppedSeekBarUI) menuView.findViewById(R.id.font_scale_seekbar);
        fontScaleSeekBar.init(fontScaleSteps);
        textOpacitySeekBar =
                (JalvilixSteppedSeekBarUI) menuView.findViewById(R.id.text_opacity_seekbar);
        textOpacitySeekBar.init(textOpacitySteps);
        backgroundOpacitySeekBar =
                (JalvilixSteppedSeekBarUI) menuView.findViewById(R.id.background_opacity_seekbar);
        backgroundOpacitySeekBar.init(backgroundOpacitySteps);
        ImageView backgroundImage = (ImageView) menuView.findViewById(R.id.background_image);
        backgroundImage.setOnClickListener(this);
        setTypefaceLabels();
        inflated = true;
    }

    private void setTypefaceLabels() {
        // Requires the group's first four children to be RadioButtons in typeface order.
        for(int i = 0; i < typefaces.length; i++) {
            ((RadioButton)typefaceGroup.getChildAt(i)).setText(typefaceNames[i]);
        }
    }

    private void updateSelections() {
        Typeface typeface = settingsManager.getTypeface();
        // A null typeface from the styler selects the Default entry.
        if(typeface == null) {
            int typefaceId = typefaceIds.get(0);
            typefaceGroup.check(typefaceId);
        } else {
            for(int i = 0; i < typefaces.length; i++) {
                // A typeface equal to none of the four leaves the group's current check unchanged.
                if(typefaces[i].equals(typeface)) {
                    int typefaceId = typefaceIds.get(i);
                    typefaceGroup.check(typefaceId);
                }
            }
        }

        // Same thresholds as JalvilixCC608UI.setTextSize: 24 and up is step 2, 18 to 23 is step 1,
        // and anything lower is step 0.
        int i = 0;
        int size = settingsManager.getTextSize();
        if(size >= 24) {
            i = 2;
        } else if(size >= 18) {
            i = 1;
        }
        fontScaleSeekBar.setCurrentStep(i);
    }

    private void registerListeners() {
        typefaceGroup.setOnCheckedChangeListener(this);
        fontScaleSeekBar.setOnStepChangeListener(this);
    }

    private void unregisterListeners() {
        typefaceGroup.setOnCheckedChangeListener(null);
        fontScaleSeekBar.setOnStepChangeListener(null);
    }

    public void show(JalvilixCCUI.CaptionStyler settingsManager) {
        if(!inflated) {
            initMenu();
        }
        this.settingsManager = settingsManager;
        // Runs before registerListeners, so checking a button and setting the step here do not
        // call back into the styler.
        updateSelections();
        registerListeners();
        // ViewGroup.addView throws if menuView already has a parent, so hide must run between two
        // calls to show.
        addView(menuView);
        menuView.bringToFront();
    }

    public void hide() {
        unregisterListeners();
        removeView(menuView);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.background_image) {
            hide();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group.getId() == typefaceGroup.getId()){
            // The returned index lines up with the typefaces array because both lists share one
            // order.
            int index = typefaceIds.indexOf(checkedId);
            settingsManager.setTypeface(typefaces[index]);
        }
    }

    @Override
    public void onStepChanged(JalvilixSteppedSeekBarUI stepSeekBar, int step) {
        if(stepSeekBar.getId() == fontScaleSeekBar.getId()) {
            // The step indexes fontSizes directly; for example, step 1 sets size 18.
            settingsManager.setTextSize(fontSizes[step]);
        }
    }
}
