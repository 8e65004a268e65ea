/*
 * Holds the caption state for one channel: a decoding mode, a cursor row, memory of the last
 * control pair, and two row buffers that both draw into the same row layouts and text views. The
 * decoder writes characters into a CaptionRow's char grid. A visible row then rebuilds its trimmed
 * text and posts it to the UI thread, where empty rows are hidden and shown rows sit at their
 * content height. Only one buffer is visible at a time, so which buffer is front and which rows
 * are visible decide what the views display.
 */
package com.jalvilix.androidsdk.player.caption;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionChannel {
    private static final String TAG = CaptionChannel.class.getSimpleName();

    /**
     * The stream marker value this channel answers to; it is also the channel's key in the
     * decoder's channel map.
     */
    private int channelId;
    /**
     * Starts as POP_ON_MODE, in which the decoder writes no printable text, so text only appears
     * after a control code changes the mode.
     */
    protected int mode = Cc608Decoder.POP_ON_MODE;

    protected boolean textActive;
    /**
     * With lastControlByte2, holds the last control pair seen, so the decoder can drop an
     * immediate repeat of that same pair.
     */
    protected int lastControlByte1;
    protected int lastControlByte2;
    /**
     * Number of rows that move on a carriage return in roll-up; the decoder sets it to 2, 3 or 4.
     */
    protected int rollUpRows;
    /**
     * Starts at 14, the bottom row index: the row that text is written into.
     */
    protected int cursorRow = 14;

    /**
     * Both buffers of this channel share it; refreshRow empties it and builds the whole row string
     * before posting, so reusing it does not carry text from one row into another.
     */
    private StringBuilder scratchBuilder;

    protected CaptionRow backBuffer;
    protected CaptionRow frontBuffer;

    /**
     * Each views array must hold at least ROW_COUNT entries, since both buffers index them from 0
     * to 14; the front buffer starts visible and the back buffer starts hidden.
     */
    public CaptionChannel(Activity activity, int channelId, LinearLayout layout, RelativeLayout[] rowLayouts, TextView[] textViews) {
        this.channelId = channelId;
        this.frontBuffer = new CaptionRow(activity, layout, rowLayouts, textViews, true);
        this.backBuffer = new CaptionRow(activity, layout, rowLayouts, textViews, false);
        this.scratchBuilder = new StringBuilder();
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * The back buffer is always hidden here, so showing a channel only draws its front buffer, and
     * hiding it blanks the shared views through resetUi.
     */
    public void setRowsVisible(boolean visible) {
        backBuffer.setVisible(false);
        frontBuffer.setVisible(visible);
    }

    /**
     * One screen of caption rows: a zero-filled char grid per row, the text of each row at its
     * last refresh, and per-row layout weights. A zero marks an unused cell, and writeText appends
     * at the first zero.
     */
    protected class CaptionRow {
        private final String TAG = CaptionRow.class.getSimpleName();

        private Activity activity;
        private LinearLayout layout;
        private TextView[] textViews;
        private RelativeLayout[] rowLayouts;

        private float[] rowWeights = new float[Cc608Decoder.ROW_COUNT];
        private char[][] rowChars = new char[Cc608Decoder.ROW_COUNT][Cc608Decoder.ROW_BUFFER_LENGTH];
        private String[] rowTexts = new String[Cc608Decoder.ROW_COUNT];
        private boolean visible;

        /**
         * Rows start hidden with weight 2, and the weights are applied at once, so an empty screen
         * splits the parent evenly.
         */
        protected CaptionRow(Activity activity, LinearLayout layout, RelativeLayout[] rowLayouts, TextView[] textViews, boolean visible) {
            this.activity = activity;
            this.layout = layout;
            this.textViews = textViews;
            this.rowLayouts = rowLayouts;
            this.visible = visible;
            for (int i = 0; i < Cc608Decoder.ROW_COUNT; i++) {
                rowTexts[i] = "";
                rowLayouts[i].setVisibility(View.INVISIBLE);
                rowWeights[i] = 2.0f;
            }
            updateWeights();
        }

        protected void clearAllRows() {
            for (int i = 0; i < Cc608Decoder.ROW_COUNT; i++) {
                clearRow(i);
            }
        }

        /**
         * Zeroes every cell so that the next writeText starts at column 0.
         */
        protected void clearRow(int row) {
            char[] rowBuffer = rowChars[row];
            for (int i = 0; i < rowBuffer.length; i++) {
                rowBuffer[i] = 0;
            }
            rowTexts[row] = "";
            if (visible) {
                refreshRow(row);
            }
        }

        /**
         * Blanks every shared text view and hides every row layout on the UI thread; the char grid
         * and rowTexts keep their content, so showing this buffer again can redraw it.
         */
        private void resetUi() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < Cc608Decoder.ROW_COUNT; i++) {
                        textViews[i].setText("");
                        rowLayouts[i].setVisibility(View.INVISIBLE);
                        rowWeights[i] = 2.0f;
                    }
                    updateWeights();
                }
            });
        }

        /**
         * Writes text from the first zero cell onward, and characters past the buffer end are
         * dropped. If the row has no zero cell, nothing is written. Example: a row holding "HI"
         * followed by zeros, given "!", ends as "HI!".
         */
        protected void writeText(int row, String text) {
            char[] rowBuffer = rowChars[row];
            int start;
            for (start = 0; start < rowBuffer.length; start++) {
                if (rowBuffer[start] != 0) {
                    continue;
                }
                for (int i = 0; i < text.length(); i++) {
                    if (start + i < rowBuffer.length) {
                        rowBuffer[start + i] = text.charAt(i);
                    }
                }
                text = "";
                break;
            }
            if (visible) {
                refreshRow(row);
            }
        }

        /**
         * Writes one cell directly, zero included; the preamble code uses a zero to set where the
         * next write starts.
         */
        protected void setChar(int row, int column, char ch) {
            rowChars[row][column] = ch;
            if (visible) {
                refreshRow(row);
            }
        }

        /**
         * Replaces row - 1 with the text recorded for row at its last refresh or clear, so row
         * must be at least 1.
         */
        protected void scrollRow(int row) {
            int targetRow = row - 1;
            clearRow(targetRow);
            writeText(targetRow, rowTexts[row]);
        }

        /**
         * Turning a buffer on redraws all 15 rows from its grid; turning it off blanks the shared
         * views.
         */
        protected void setVisible(boolean visible) {
            this.visible = visible;
            if (visible) {
                for (int i = 0; i < Cc608Decoder.ROW_COUNT; i++) {
                    refreshRow(i);
                }
            } else {
                resetUi();
            }
        }

        /**
         * Zero cells are appended as char 0, and String.trim removes chars up to the space
         * character at both ends, so trailing unused cells and blanks are stripped while zeros
         * between text stay. The UI step only recalculates weights when a row changes between
         * empty and non-empty.
         */
        private void refreshRow(final int row) {
            if (scratchBuilder.length() > 0) {
                scratchBuilder.delete(0, scratchBuilder.length());
            }
            char[] rowBuffer = rowChars[row];
            for (int i = 0; i < rowBuffer.length; i++) {
                if (rowBuffer[i] == 0) {
                    scratchBuilder.append((char) 0);
                } else {
                    scratchBuilder.append(rowBuffer[i]);
                }
            }
            final String text = scratchBuilder.toString().trim();
            rowTexts[row] = text;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViews[row].setText(text);
                    if (text.length() == 0 && rowLayouts[row].getVisibility() != View.INVISIBLE) {
                        rowLayouts[row].setVisibility(View.INVISIBLE);
                        rowWeights[row] = 2.0f;
                    } else if (text.length() != 0 && rowLayouts[row].getVisibility() != View.VISIBLE) {
                        rowLayouts[row].setVisibility(View.VISIBLE);
                        rowWeights[row] = 0.0f;
                    } else {
                        return;
                    }
                    updateWeights();
                }
            });
        }

        /**
         * Shown rows get weight 0 and wrap their content, while hidden rows get weight 2 and
         * height 0, so the hidden rows split the leftover space evenly. Example: with 2 rows
         * shown, the weight sum is 13 × 2 = 26.
         */
        private void updateWeights() {
            float sum = 0.0f;
            for (int i = 0; i < Cc608Decoder.ROW_COUNT; i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowLayouts[i].getLayoutParams();
                params.height = 0;
                params.weight = rowWeights[i];
                if (rowWeights[i] == 0.0f) {
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                sum += rowWeights[i];
                rowLayouts[i].setLayoutParams(params);
            }
            layout.setWeightSum(sum);
            layout.invalidate();
        }
    }
}
