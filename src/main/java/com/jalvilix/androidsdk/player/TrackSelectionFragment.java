/*
 * Builds a caption picker view in code: a dimmed full-screen backdrop holding a centered,
 * scrollable list with a title, a "None" row and one row per track of every text renderer in the
 * selector's current mapped track info. Each row carries the renderer, group and track indexes it
 * stands for, and a tap passes them to selectTrack. selectTrack rewrites the DefaultTrackSelector
 * parameters and only then calls the listener. The selector and listener are set only through
 * newInstance. The rows reflect the tracks known when the view was built.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.util.Locale;

/**
 * Caption track picker. Lists "None" and every text track of the selector's current mapped track
 * info; a pick is applied to the selector itself and then reported to the listener. A tap outside
 * the list dismisses it.
 */
public class TrackSelectionFragment extends Fragment {

    /**
     * Shared with the owner: onCreateView reads its mapped track info and selectTrack writes its
     * parameters.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Gets exactly one callback per row tap or backdrop tap; the calls below make no null check on
     * it.
     */
    private TrackSelectionListener listener;

    public TrackSelectionFragment() {
    }

    /**
     * Stores the selector and listener on the new fragment; both are read later by onCreateView
     * and selectTrack.
     */
    public static TrackSelectionFragment newInstance(DefaultTrackSelector trackSelector, Context context,
                                                     TrackSelectionListener listener) {
        TrackSelectionFragment fragment = new TrackSelectionFragment();
        fragment.trackSelector = trackSelector;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0x99000000);
        // Any tap that reaches the semi-transparent backdrop, that is anywhere outside the list
        // panel, ends the dialog with onDismissed.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismissed();
            }
        });

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xFF212121);
        // Clicks between the rows must not reach the backdrop, which dismisses.
        list.setClickable(true);
        // dp converts 8 dp to pixels for the current screen density, e.g. 16 px at density 2.0,
        // truncated to an int.
        int padding = dp(context, 8);
        list.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText("Closed Captions");
        title.setTextColor(Color.LTGRAY);
        title.setPadding(padding, padding, padding, padding);
        list.addView(title);

        // The -1 indexes mark the "None" row; selectTrack tests only groupIndex < 0 to recognize
        // it.
        addItem(list, "None", -1, -1, -1);

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            // Numbers tracks from 1 across all text renderers and groups, so a fallback name such
            // as "Track 3" is unique in the list; the counter advances even when a label or
            // language name is shown instead.
            int number = 1;
            for (int r = 0; r < mappedTrackInfo.getRendererCount(); r++) {
                // Audio, video and other renderers are skipped; only text renderers feed the list.
                if (mappedTrackInfo.getRendererType(r) != C.TRACK_TYPE_TEXT) {
                    continue;
                }
                TrackGroupArray groups = mappedTrackInfo.getTrackGroups(r);
                for (int g = 0; g < groups.length; g++) {
                    TrackGroup group = groups.get(g);
                    for (int t = 0; t < group.length; t++) {
                        // Each row captures its own renderer, group and track indexes, which
                        // selectTrack later uses to find the same TrackGroup again.
                        addItem(list, trackName(group.getFormat(t), number++), r, g, t);
                    }
                }
            }
        }

        // The ScrollView lets a long track list scroll; WRAP_CONTENT with CENTER gravity keeps the
        // panel centered over the backdrop.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        root.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    private void addItem(LinearLayout list, String name, final int rendererIndex, final int groupIndex,
                         final int trackIndex) {
        Context context = list.getContext();
        TextView item = new TextView(context);
        item.setText(name);
        item.setTextColor(Color.WHITE);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = dp(context, 12);
        // Right padding is three times the others, e.g. 36 dp against 12 dp, leaving extra room
        // after the track name.
        item.setPadding(padding, padding, padding * 3, padding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTrack(rendererIndex, groupIndex, trackIndex);
            }
        });
        list.addView(item);
    }

    /**
     * Applies the pick: a track gets a TrackSelectionOverride with the text renderers enabled;
     * "None" (group -1) disables the text renderers. Renderer-level overrides left by an earlier
     * selection are cleared, since they would win over the new override.
     */
    private void selectTrack(int rendererIndex, int groupIndex, int trackIndex) {
        // The mapped info is read again at tap time, because the TrackGroup object itself is
        // needed to build the override.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        // Drops any earlier type-level text override before a new one is set, so at most one text
        // override remains.
        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        // Re-enables the text track type, which an earlier choice may have disabled.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    builder.clearSelectionOverrides(i);
                    // Disables every text renderer for "None" (group -1) and enables them all for
                    // a real track.
                    builder.setRendererDisabled(i, groupIndex < 0);
                }
            }
        }
        // Without mapped info, a track pick still enables text but sets no override.
        if (groupIndex >= 0 && mappedTrackInfo != null) {
            // rendererIndex is used only here, to look up the group the row was built from.
            TrackGroup group = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex);
            builder.setOverrideForType(new TrackSelectionOverride(group, trackIndex));
        }
        // All builder changes are applied in one call before the listener is told.
        trackSelector.setParameters(builder);

        if (groupIndex >= 0) {
            listener.onTrackSelected();
        } else {
            listener.onNoneTrackSelected();
        }
    }

    private static String trackName(Format format, int number) {
        if (format.label != null && format.label.length() > 0) {
            return format.label;
        }
        if (format.language != null && format.language.length() > 0
                && !C.LANGUAGE_UNDETERMINED.equals(format.language)) {
            return Locale.forLanguageTag(format.language).getDisplayName();
        }
        return "Track " + number;
    }

    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
