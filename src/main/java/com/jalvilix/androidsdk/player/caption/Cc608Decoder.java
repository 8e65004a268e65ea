/*
 * Turns a byte stream of three-byte groups, each a channel marker followed by two data bytes, into
 * caption text for two channels, acting only on groups whose marker matches the active channel.
 * decode finds the groups. processPair strips each byte's top bit and sorts the pair into
 * printable, blank or special characters, a preamble address that sets the cursor row and indent,
 * a tab offset, or a control code that changes the channel's mode and clears, scrolls or swaps its
 * buffers. Writes go to the back buffer in PAINT_ON_MODE and to the front buffer otherwise, and
 * only the active channel's rows are shown.
 */
package com.jalvilix.androidsdk.player.caption;

import android.app.Activity;

import com.jalvilix.androidsdk.player.JalvilixCC608UI;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.util.HashMap;

public class Cc608Decoder {
    public static final String TAG = Cc608Decoder.class.getSimpleName();

    /**
     * Marker bytes that come before each data pair; they also serve as channel ids and as
     * channelMap keys.
     */
    public static final int CHANNEL1_CODE = 0xFC;
    public static final int CHANNEL2_CODE = 0xFD;

    public static final int COLUMN_COUNT = 64;
    /**
     * Rows per screen; row indexes run from 0 to 14, with 14 at the bottom.
     */
    public static final int ROW_COUNT = 15;
    /**
     * Cells per row buffer; writeText drops anything past this length.
     */
    public static final int ROW_BUFFER_LENGTH = 129;

    public static final int POP_ON_MODE = 0;
    public static final int ROLL_UP_MODE = 1;
    public static final int PAINT_ON_MODE = 2;
    public static final int TEXT_MODE = 3;
    public static final int MODE_COUNT = 4;

    public static final int CONTROL_ROW_OFFSET = 0x10;

    public static final int ROW_SLOT_0 = 0;
    public static final int ROW_SLOT_1 = 1;
    public static final int ROW_SLOT_2 = 2;
    public static final int ROW_SLOT_3 = 3;
    public static final int ROW_SLOT_4 = 4;
    public static final int ROW_SLOT_5 = 5;
    public static final int ROW_SLOT_6 = 6;
    public static final int ROW_SLOT_7 = 7;
    public static final int ROW_SLOT_8 = 8;
    public static final int ROW_SLOT_9 = 9;
    public static final int ROW_SLOT_10 = 10;
    public static final int ROW_SLOT_11 = 11;
    public static final int ROW_SLOT_12 = 12;
    public static final int ROW_SLOT_13 = 13;
    public static final int ROW_SLOT_14 = 14;
    public static final int ROW_SLOT_15 = 15;
    public static final int ROW_SLOT_16 = 16;

    /**
     * Indexed by three bits of the first byte and one bit of the second, as traced in
     * handlePreambleAddress. Values are one-based rows, and -1 becomes row 0 after the clamp.
     */
    private final int[] ROW_FOR_CODE = {
            11, -1, 1, 2, 3, 4, 12, 13, 14, 15, 5, 6, 7, 8, 9, 10
    };

    /**
     * Indexed by the low five bits of a preamble address's second byte; entries 16 to 31 give
     * indents in steps of 4, two codes per step.
     */
    private final int[] COLUMN_INDENTS = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 4, 4, 8, 8, 12, 12, 16, 16, 20, 20, 24, 24, 28, 28
    };

    private final String REGISTERED_SIGN = Character.toString((char) 0xae);
    private final String DEGREE_SIGN = Character.toString( (char) 0xb0);
    private final String ONE_HALF = Character.toString((char) 0xbd);
    private final String INVERTED_QUESTION = Character.toString((char) 0xbf);
    private final String TRADEMARK = Character.toString((char) 0x2122);
    private final String CENT_SIGN = Character.toString((char) 0xa2);
    private final String POUND_SIGN = Character.toString((char) 0xa3);
    private final String MUSIC_NOTE = Character.toString((char) 0x266a);
    private final String A_GRAVE = Character.toString((char) 0xe0);
    private final String NON_BREAKING_SPACE = Character.toString((char) 0x20);
    private final String E_GRAVE = Character.toString((char) 0xe8);
    private final String A_CIRCUMFLEX = Character.toString((char) 0xe2);
    private final String E_CIRCUMFLEX = Character.toString((char) 0xea);
    private final String I_CIRCUMFLEX = Character.toString((char) 0xee);
    private final String O_CIRCUMFLEX = Character.toString((char) 0xf4);
    private final String U_CIRCUMFLEX = Character.toString((char) 0xfb);

    /**
     * Ordered to match second bytes 0x30 to 0x3F, so that index = ccByte2 - 0x30.
     */
    private final String[] SPECIAL_CHARS = {
            REGISTERED_SIGN,
            DEGREE_SIGN,
            ONE_HALF,
            INVERTED_QUESTION,
            TRADEMARK,
            CENT_SIGN,
            POUND_SIGN,
            MUSIC_NOTE,
            A_GRAVE,
            NON_BREAKING_SPACE,
            E_GRAVE,
            A_CIRCUMFLEX,
            E_CIRCUMFLEX,
            I_CIRCUMFLEX,
            O_CIRCUMFLEX,
            U_CIRCUMFLEX
    };
    private final int SPECIAL_CHAR_COUNT = SPECIAL_CHARS.length;

    private final String A_ACUTE = Character.toString((char) 0xe1);
    private final String E_ACUTE = Character.toString((char) 0xe9);
    private final String I_ACUTE = Character.toString((char) 0xed);
    private final String O_ACUTE = Character.toString((char) 0xf3);
    private final String U_ACUTE = Character.toString((char) 0xfa);
    private final String U_ACUTE_ALT = Character.toString((char) 0xfa);
    private final String N_TILDE_UPPER = Character.toString((char) 0xd1);
    private final String N_TILDE_LOWER = Character.toString((char) 0xf1);
    private final String DIVISION_SIGN = Character.toString((char) 0xf7);
    private final String FULL_BLOCK = Character.toString((char) 0x2588);

    /**
     * Maps channel names to marker values; channelMap holds the CaptionChannel for each of those
     * values.
     */
    private ChannelTable channels;
    private HashMap<Integer, CaptionChannel> channelMap = new HashMap<>();
    private CaptionChannel activeChannel;

    /**
     * The container's context must be an Activity, or the cast throws ClassCastException. Both
     * channels share the container's views, and the "en" channel ends up selected, so it is the
     * one shown.
     */
    public Cc608Decoder(JalvilixCC608UI container) {
        channels = new ChannelTable();
        channels.addChannel(CHANNEL1_CODE, "en");
        channels.addChannel(CHANNEL2_CODE, "es");

        for (ChannelTable.ChannelEntry entry : channels.getChannels()) {
            channelMap.put(entry.id,
                    new CaptionChannel((Activity) container.getContext(), entry.id, container.getParentLayout(), container.getLayouts(),
                            container.getRows()));
        }

        switchToChannel(channels.getChannelId("en"));

    }

    /**
     * Flips between the two marker channels, and does nothing while no channel is active.
     */
    public void toggleChannel() {
        if (activeChannel != null) {
            if (activeChannel.getChannelId() == CHANNEL1_CODE) {
                switchToChannel(CHANNEL2_CODE);
            } else {
                switchToChannel(CHANNEL1_CODE);
            }
        }
    }

    /**
     * The loop stops at len - 2, so a marker always has two bytes after it. A matched group moves
     * i past its pair, while any other byte moves i by one. Example: {0xFC, 0x94, 0x2C} with
     * channel 1 active decodes one pair, 0x94 then 0x2C. A marker only matches if convertArray
     * gives values in 0 to 255.
     */
    public void decode(byte[] cc608Bytes) {
        int[] intBytes = UtilityFunctions.convertArray(cc608Bytes);

        int len = intBytes.length;
        for (int i = 0; i < len - 2; i++) {
            int ccByte0 = intBytes[i];
            // activeChannel is null after selectChannel with an unknown name; no pair is decoded then.
            if ((ccByte0 == CHANNEL1_CODE || ccByte0 == CHANNEL2_CODE) && activeChannel != null && activeChannel.getChannelId() == ccByte0) {
                int ccByte1 = intBytes[++i];
                int ccByte2 = intBytes[++i];
                processPair(activeChannel, ccByte1, ccByte2);
            }
        }
    }

    /**
     * Masking with 0x7F drops the top bit, so 0x94 0x2C becomes 0x14 0x2C, which reaches
     * handleControlCode as idx 0xC and clears the front buffer.
     */
    private void processPair(CaptionChannel channel, int ccByte1, int ccByte2) {
        ccByte1 = ccByte1 & 0x7F;
        ccByte2 = ccByte2 & 0x7F;

        if (ccByte1 == 0 && ccByte2 == 0) {
            // Ignore extraneous pair
            return;
        }

        // Any first byte in 0x10 to 0x1F clears textActive before dispatch, so an address or
        // control pair also ends output suspended by 0x01 to 0x0E.
        if (ccByte1 >= 0x10 && ccByte1 <= 0x1F) {
            channel.textActive = false;
        }

        // A nonzero result under the 0x60 mask means the masked first byte is 0x20 or above, a
        // printable pair; printable pairs leave the repeat memory untouched.
        if ((ccByte1 & 0x60) != 0) {
            handleExtendedChars(channel, ccByte1, ccByte2);
        }

        else if (channel.lastControlByte1 == ccByte1 && channel.lastControlByte2 == ccByte2) {
            // Ignore extraneous pair
            channel.lastControlByte2 = 0;
            channel.lastControlByte1 = 0;
        }

        else {
            // The pair is remembered so that an identical pair arriving next is skipped by the
            // branch above, which then resets the memory so a third copy is handled again.
            channel.lastControlByte1 = ccByte1;
            channel.lastControlByte2 = ccByte2;

            // Order matters here. 0x11 or 0x19 with a second byte of 0x20 to 0x3F is taken first,
            // and any other first byte from 0x11 to 0x1F with a second byte of 0x40 or more is an
            // address, so the control branch below only sees second bytes under 0x40.
            if ((ccByte1 == 0x11 || ccByte1 == 0x19) && ccByte2 >= 0x20 && ccByte2 <= 0x2F) {
                // Shown as a single space
                handleBlankChar(channel, ccByte1, ccByte2);
            }
            else if ((ccByte1 == 0x11 || ccByte1 == 0x19) && ccByte2 >= 0x30 && ccByte2 <= 0x3F) {
                // Special North American 608 CC char
                handleSpecialChar(channel, ccByte1, ccByte2);
            }
            else if (ccByte1 >= 0x11 && ccByte1 <= 0x1F && ccByte2 >= 0x40 && ccByte2 <= 0x7F) {
                // Preamble address code: selects the row and indent
                handlePreambleAddress(channel, ccByte1, ccByte2);
            }
            else if ((ccByte1 == 0x17 || ccByte1 == 0x1F) && ccByte2 >= 0x21 && ccByte2 <= 0x23) {
                // 17 or 1F, 21-23 = tab offset
                handleTabOffset(channel, ccByte1, ccByte2);
            }
            else if (ccByte1 == 0x14 || ccByte1 == 0x1C || ccByte1 == 0x15 || ccByte1 == 0x1D) {

                // Miscellaneous control codes
                handleControlCode(channel, ccByte1, ccByte2);
            }
            else {
                // 01-0E suspend text output until 0F
                if (ccByte1 >= 0x01 && ccByte1 <= 0x0E) {
                    // While textActive is true, handleExtendedChars writes nothing.
                    channel.textActive = true;
                }
                if (ccByte1 == 0x0F) {
                    channel.textActive = false;

                }
            }
        }
    }

    /**
     * Only second bytes 0x20 to 0x2F map to a command index from 0 to 15; any other is logged and
     * dropped. Example: 0x14 0x2F gives idx 0xF.
     */
    private void handleControlCode(CaptionChannel channel, int ccByte1, int ccByte2) {
        int idx = ccByte2 - 0x20;

        if (idx >= 0x10 || idx < 0) {
            AnvtLog.d(TAG, "%.3f [error-unknown bytes %02x %02x]idx:" + idx + " b1:" + ccByte1 + " b2:" + ccByte2);
            return;
        }

        int beforeMode;
        switch (idx) {
            case 0x0:
                // Entering PAINT_ON_MODE from another mode clears both buffers, while repeating it
                // keeps their content.
                if (channel.mode != Cc608Decoder.PAINT_ON_MODE) {
                    channel.backBuffer.clearAllRows();
                    channel.frontBuffer.clearAllRows();
                }
                channel.mode = Cc608Decoder.PAINT_ON_MODE;
                break;
            case 0x9:
                channel.mode = Cc608Decoder.TEXT_MODE;
                break;
            case 0xA:
            case 0xB:
                // MODE_COUNT is not PAINT_ON_MODE, so writes after this go to the front buffer.
                channel.mode = Cc608Decoder.MODE_COUNT;
                break;
            case 0x5:
            case 0x6:
            case 0x7:
                // Roll up mode
                beforeMode = channel.mode;
                if (beforeMode != Cc608Decoder.ROLL_UP_MODE) {
                    // Entering roll-up clears both buffers
                    channel.backBuffer.clearAllRows();
                    channel.frontBuffer.clearAllRows();
                }

                channel.mode = Cc608Decoder.ROLL_UP_MODE;
                // Second bytes 0x25, 0x26 and 0x27 give 2, 3 and 4 rows.
                channel.rollUpRows = 2;

                if (idx == 0x6) {
                    channel.rollUpRows = 3;
                } else if (idx == 0x7) {
                    channel.rollUpRows = 4;
                }

                break;
            case 0xE:
                beforeMode = channel.mode;
                if (beforeMode == Cc608Decoder.PAINT_ON_MODE) {
                    // Erase the off-screen buffer
                    channel.backBuffer.clearAllRows();
                }
                break;

            // In PAINT_ON_MODE the two buffers are swapped, which shows the back buffer; from any
            // other mode both buffers are cleared instead. Either way, the mode ends as
            // PAINT_ON_MODE.
            case 0xF:
                int r;
                beforeMode = channel.mode;
                if (beforeMode == Cc608Decoder.PAINT_ON_MODE) {
                    swapBuffers(channel);
                } else {
                    channel.backBuffer.clearAllRows();
                    channel.frontBuffer.clearAllRows();
                }

                channel.mode = Cc608Decoder.PAINT_ON_MODE;
                break;
            case 0xD:
                if (channel.mode == Cc608Decoder.ROLL_UP_MODE) {
                    // With 2 roll-up rows, row 14 is copied into 13 and then cleared, freeing the
                    // bottom row for new text.
                    for (r = channel.rollUpRows; r > 1; r--) {
                        // With 3 rows: r = 3 copies row 13 into 12 and clears 13, then r = 2
                        // copies 14 into 13 and clears 14. Outside roll-up this code does nothing.
                        channel.frontBuffer.scrollRow(Cc608Decoder.ROW_COUNT - r + 1);
                        channel.frontBuffer.clearRow(Cc608Decoder.ROW_COUNT - r + 1);
                    }
                }

                break;
            case 0xC:
                // Clears only the front buffer; the back buffer keeps its text.
                channel.frontBuffer.clearAllRows();
                break;
            default:
                AnvtLog.d(TAG, "Unknown mode");
                AnvtLog.d(TAG, "Unknown control code %02x %02x\n b1:" + ccByte1 + " b2:" + ccByte2);
                break;
        }
    }

    /**
     * Writes ccByte2 - 0x20 spaces, which is 1 to 3 for the accepted codes 0x21 to 0x23, at the
     * cursor row's first free cell.
     */
    private void handleTabOffset(CaptionChannel channel, int ccByte1, int ccByte2) {
        int len = ccByte2 - 0x20;
        for (int i = 0; i < len; i++) {
            if (channel.mode == Cc608Decoder.PAINT_ON_MODE ) {
                channel.backBuffer.writeText(channel.cursorRow, " ");
            } else {
                channel.frontBuffer.writeText(channel.cursorRow, " ");
            }
        }
    }

    private void handlePreambleAddress(CaptionChannel channel, int ccByte1, int ccByte2) {
        // Shifts bind before the masks, giving (ccByte1 << 1 & 0xE) | (ccByte2 >> 5 & 1), an index
        // from 0 to 15. Example: 0x14 0x52 gives 8 | 0 = 8, and ROW_FOR_CODE[8] = 14, so the row
        // is 13 after the minus one.
        int row = ROW_FOR_CODE[(ccByte1 << 1 & 0xE | ccByte2 >> 5 & 0x1)];
        row = row - 1;
        if (row < 0) {
            row = 0;
        }

        if (row > 14) {
            row = 14;
        }

        int indent = 0;

        // Either range keeps the index within 0 to 31. Example: 0x52 gives COLUMN_INDENTS[18] = 4.
        if (ccByte2 >= 0x60) {
            indent = COLUMN_INDENTS[ccByte2 - 0x60];
        } else {
            indent = COLUMN_INDENTS[ccByte2 - 0x40];
        }

        // Roll-up always writes on the bottom row, whatever the address says.
        if (channel.mode == Cc608Decoder.ROLL_UP_MODE) {
            row = ROW_COUNT - 1;
        }

        // Cells before the indent become spaces and the cell at the indent becomes zero, so
        // writeText's first-zero search starts there. Example: indent 4 fills columns 0 to 3, and
        // the next character lands in column 4.
        if (channel.mode == Cc608Decoder.PAINT_ON_MODE) {
            for (int i = 0; i < indent; i++) {
                channel.backBuffer.setChar(row, i,  ' ');
            }
            channel.backBuffer.setChar(row, indent, (char) 0);

        } else {
            for (int i = 0; i < indent; i++) {
                channel.frontBuffer.setChar(row, i,  ' ');
            }
            channel.frontBuffer.setChar(row, indent, (char) 0);
        }

        channel.cursorRow = row;
    }

    private void handleSpecialChar(CaptionChannel channel, int ccByte1, int ccByte2) {
        int idx = ccByte2 - 0x30;
        // For the second bytes sent here, 0x30 to 0x3F, idx runs from 0 to 15, within the 16
        // entries. Example: 0x37 selects MUSIC_NOTE.
        if (idx < 0 || idx >= SPECIAL_CHAR_COUNT) {
            return;
        }
        if (channel.mode == Cc608Decoder.PAINT_ON_MODE) {
            channel.backBuffer.writeText(channel.cursorRow, SPECIAL_CHARS[idx]);
        } else {
            channel.frontBuffer.writeText(channel.cursorRow, SPECIAL_CHARS[idx]);
        }

    }

    private void handleBlankChar(CaptionChannel channel, int ccByte1, int ccByte2) {
        if (channel.mode == Cc608Decoder.PAINT_ON_MODE) {
            channel.backBuffer.writeText(channel.cursorRow, " ");
        } else {
            channel.frontBuffer.writeText(channel.cursorRow, " ");
        }
    }

    /**
     * Nothing is written in POP_ON_MODE, the starting mode, or while textActive is set. Otherwise
     * both bytes print in order, and writeBasicChar skips a zero second byte.
     */
    private void handleExtendedChars(CaptionChannel channel, int ccByte1, int ccByte2) {
        int mode = channel.mode;
        if (mode != Cc608Decoder.POP_ON_MODE && !channel.textActive) {
            writeBasicChar(channel, ccByte1);
            writeBasicChar(channel, ccByte2);
            return;
        }
    }

    /**
     * A few codes map to accented letters and symbols, and every other byte is written as the char
     * with that code. Example: 0x41 gives 'A', and 0x2A gives A_ACUTE.
     */
    private void writeBasicChar(CaptionChannel channel, int ccByte) {
        if (ccByte == 0) {
            return;
        }

        String outChar = "";
        if (ccByte == 0x2A)
            outChar = A_ACUTE;
        else if (ccByte == 0x5C)
            outChar = E_ACUTE;
        else if (ccByte == 0x5E)
            outChar = I_ACUTE;
        else if (ccByte == 0x5F)
            outChar = O_ACUTE;
        else if (ccByte == 0x60)
            outChar = U_ACUTE;
        else if (ccByte == 0x7B)
            outChar = U_ACUTE_ALT;
        else if (ccByte == 0x7C)
            outChar = DIVISION_SIGN;
        else if (ccByte == 0x7D)
            outChar = N_TILDE_UPPER;
        else if (ccByte == 0x7E)
            outChar = N_TILDE_LOWER;
        else if (ccByte == 0x7F)
            outChar = FULL_BLOCK;
        else
            outChar = Character.toString((char) ccByte);

        if (channel.mode == Cc608Decoder.PAINT_ON_MODE) {
            channel.backBuffer.writeText(channel.cursorRow, outChar);
        } else {
            channel.frontBuffer.writeText(channel.cursorRow, outChar);
        }
    }

    /**
     * Both buffers draw on the same views, so the new back buffer is hidden first: its resetUi
     * runnable is queued before the front buffer's redraws, which it would otherwise wipe. Only
     * the active channel swaps.
     */
    private void swapBuffers(CaptionChannel channel) {
        if (activeChannel != channel) {
            return;
        }

        CaptionChannel.CaptionRow tempBuffer = channel.backBuffer;
        channel.backBuffer = channel.frontBuffer;
        channel.frontBuffer = tempBuffer;

        channel.backBuffer.setVisible(false);
        channel.frontBuffer.setVisible(true);
    }

    /**
     * Resolves the id to a name and selects by that name; an id with no entry gives a null name.
     */
    private void switchToChannel(int channelId) {
        String name = channels.getChannelName(channelId);
        selectChannel(name);
    }

    /**
     * For an unknown name, getChannelId returns 0, which is not a key in channelMap. The previous
     * channel is then hidden, activeChannel becomes null and false is returned.
     */
    public boolean selectChannel(String channelName) {
        int channelId = channels.getChannelId(channelName);
        if (activeChannel != null) {
            activeChannel.setRowsVisible(false);
        }
        activeChannel = channelMap.get(channelId);
        if (activeChannel != null) {
            activeChannel.setRowsVisible(true);
            return true;
        }
        return false;
    }

    /**
     * Clears both buffers of the active channel; only the visible one updates the views.
     */
    public void flushBuffers() {
        if (activeChannel != null) {
            activeChannel.frontBuffer.clearAllRows();
            activeChannel.backBuffer.clearAllRows();
        }

    }
}
