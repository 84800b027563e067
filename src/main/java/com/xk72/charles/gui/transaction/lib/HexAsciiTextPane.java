/*
 * Formats a byte array as a hex dump and puts it in the text area with the caret at the start.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.lib.BetterTextArea;

/**
 * Shows bytes as lines of 16: the offset, the bytes in hex, and the printable ASCII characters
 * (others as dots).
 */
public class HexAsciiTextPane extends BetterTextArea {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public void setBytes(byte[] bytes) {
        setText(format(bytes));
        select(0, 0);
    }

    static String format(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 4 + 16);
        // Each pass writes one line of 16 bytes, and an empty array gives an empty string.
        for (int line = 0; line < bytes.length; line += 16) {
            // The offset is zero-padded to 8 hex digits, so 32 gives 00000020.
            String offset = Integer.toHexString(line);
            for (int i = offset.length(); i < 8; i++) {
                sb.append('0');
            }
            sb.append(offset).append("  ");
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    // Shift and mask give the high and low nibble, so byte -1 shows as ff.
                    sb.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]).append(' ');
                } else {
                    // Missing bytes on the last line are padded so the ASCII column lines up.
                    sb.append("   ");
                }
                // The extra space after the eighth byte splits the hex into two groups of 8.
                if (i == line + 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = line; i < line + 16 && i < bytes.length; i++) {
                // Only bytes 0x20 to 0x7e print as characters; control bytes and negative bytes
                // become dots.
                sb.append(bytes[i] >= 0x20 && bytes[i] < 0x7f ? (char) bytes[i] : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
