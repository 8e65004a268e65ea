/*
 * Settings panel whose spinners, radio groups and seek bars send closed-caption style choices to a
 * caption view. setPlayerUI must run before any control fires, because every listener dereferences
 * the weak reference it stores. A spinner's selected position indexes directly into its color
 * array. Radio checks map to typefaces, edge styles or fixed text sizes. Seek bar values are sent
 * only when the user releases the thumb. ColorAdapter shows each spinner entry as a color swatch
 * instead of text.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class JalvilixCCConfigUI extends LinearLayout
        implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{
    private static final String TAG = JalvilixCCConfigUI.class.getSimpleName();
    /**
     * Weak, so this panel alone does not keep the caption view reachable.
     */
    private WeakReference<JalvilixCCUI> playerUI;
    /**
     * Opaque ARGB colors for the text spinner, in spinner order; the selected position picks the
     * entry.
     */
    private int[] textColors = new int[]{
            0xffffffff,
            0xff0000ff,
            0xffff0000,
            0xff444444,
            0xff00ffff,
            0xffff00ff,
    };
    /**
     * Opaque ARGB colors for the background spinner, paired by position with its entries.
     */
    private int[] backgroundColors = new int[]{
            0xff000000,
            0xffff0000,
            0xff0000ff,
            0xff00ff00,
            0xffffff00,
            0xffff00ff,
    };
    private RadioGroup fontGroup;
    private RadioGroup edgeGroup;
    private RadioGroup fontSizeGroup;
    private SeekBar opacitySeekBar;
    private SeekBar backgroundOpacitySeekBar;

    public JalvilixCCConfigUI(Context context) {
        super(context);
        initViews(context);
    }

    public JalvilixCCConfigUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JalvilixCCConfigUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @TargetApi(21)
    public JalvilixCCConfigUI(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added to this view, so the findViewById calls below
        // search it through this view.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.cc_settings, null);
        addView(layout);
        Spinner backgroundColorSpinner = (Spinner) findViewById(R.id.bgSpinner);
        // One empty label per color makes the adapter's item count equal the color count, so each
        // entry shows only its swatch.
        List<String> top = new ArrayList<String>();
        for(int i = 0; i < backgroundColors.length; i++) {
            top.add("");
        }
        ColorAdapter colorAdapter = new ColorAdapter(context, android.R.layout.simple_spinner_item, top, backgroundColors);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backgroundColorSpinner.setAdapter(colorAdapter);
        backgroundColorSpinner.setOnItemSelectedListener(this);
        List<String> bottom = new ArrayList<String>();
        for(int i = 0; i < textColors.length; i++) {
            bottom.add("");
        }
        Spinner textColorSpinner = (Spinner) findViewById(R.id.txtSpinner);
        ColorAdapter adapter = new ColorAdapter(context, android.R.layout.simple_spinner_item, bottom, textColors);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        textColorSpinner.setAdapter(adapter);
        textColorSpinner.setOnItemSelectedListener(this);

        fontGroup = (RadioGroup) layout.findViewById(R.id.fontSelection);
        fontGroup.setOnCheckedChangeListener(this);
        edgeGroup = (RadioGroup) layout.findViewById(R.id.edgeSelection);
        edgeGroup.setOnCheckedChangeListener(this);
        fontSizeGroup = (RadioGroup) layout.findViewById(R.id.fontSizeSelection);
        fontSizeGroup.setOnCheckedChangeListener(this);


        opacitySeekBar = (SeekBar) layout.findViewById(R.id.opacitySeekbar);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        backgroundOpacitySeekBar = (SeekBar) layout.findViewById(R.id.backgroundOpacitySeeker);
        backgroundOpacitySeekBar.setOnSeekBarChangeListener(this);
    }

    public void setPlayerUI(JalvilixPlayerUI playerUI) {
        // Keeps only the player UI's caption view, not the player UI itself.
        this.playerUI = new WeakReference<JalvilixCCUI>(playerUI.ccView);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getId() == R.id.txtSpinner) {
            // The colors are all opaque, so Integer.toHexString always gives eight digits. For
            // example, 0xffffffff becomes "#ffffffff", an ARGB string.
            playerUI.get().setClosedCaptionTextColor("#"+Integer.toHexString(textColors[position]));
        } else if(parent.getId() == R.id.bgSpinner) {
            playerUI.get().setClosedCaptionBackgroundColor("#"+ Integer.toHexString(backgroundColors[position]));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Routes by group id, then by checked button id. An id matching none of the buttons, such
        // as -1 when a group is cleared, sends nothing.
        if(group.getId() == fontGroup.getId()){
            if(checkedId == R.id.Serif) {
                playerUI.get().setClosedCaptionTypeFace(Typeface.SERIF);
            }
            if(checkedId == R.id.SansSerif) {
                playerUI.get().setClosedCaptionTypeFace(Typeface.SANS_SERIF);
            }
            if(checkedId == R.id.Monospace) {
                playerUI.get().setClosedCaptionTypeFace(Typeface.MONOSPACE);
            }
        } else if (group.getId() == edgeGroup.getId()) {
            if(checkedId == R.id.None) {
                // All three edge choices pass black as the edge color.
                playerUI.get().setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.NONE, "black");
            }
            if(checkedId == R.id.Uniform) {
                playerUI.get().setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.UNIFORM, "black");
            }
            if(checkedId == R.id.Shadow) {
                playerUI.get().setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.DROP_SHADOW, "black");
            }
        } else if (group.getId() == fontSizeGroup.getId()) {
            if(checkedId == R.id.small_font) {
                // The three sizes 10, 20 and 30 are passed through unchanged.
                playerUI.get().setClosedCaptionTextSize(10);
            }
            if(checkedId == R.id.medium_font) {
                playerUI.get().setClosedCaptionTextSize(20);
            }
            if(checkedId == R.id.largefont) {
                playerUI.get().setClosedCaptionTextSize(30);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Opacity is applied once per drag, on release, using the bar's raw progress.
     * onProgressChanged is empty, so the caption does not follow the thumb while it moves.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar.getId() == opacitySeekBar.getId()) {
            AnvtLog.e("caoni", "setting highlight Opacity");
            playerUI.get().setClosedCaptionTextOpacity(opacitySeekBar.getProgress());

        } else if (seekBar.getId() == backgroundOpacitySeekBar.getId()) {
            AnvtLog.e("caoni", "setting background Opacity");
            playerUI.get().setClosedCaptionBackgroundOpacity(backgroundOpacitySeekBar.getProgress());
        }
    }

    /**
     * Spinner adapter that draws each position as its empty label over a background taken from the
     * same index of colors.
     */
    private class ColorAdapter extends ArrayAdapter<String> {
        int[] colors = null;

        public ColorAdapter(Context context, int resource, List<String> objects, int[] colors) {
            super(context, resource, objects);
            this.colors = colors;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // super may reuse convertView, so the background is set on every call rather than once
            // per view.
            View view = super.getDropDownView(position, convertView, parent);

            // Positions beyond the end of colors keep the default row background.
            if(colors != null & colors.length > position) {

                view.setBackgroundColor(colors[position]);
                view.invalidate();
            }
            return view;
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            View view = super.getView(pos, cnvtView, prnt);

            if(colors != null & colors.length > pos) {
                view.setBackgroundColor(colors[pos]);
                view.invalidate();
            }

            return view;
        }
    }
}
