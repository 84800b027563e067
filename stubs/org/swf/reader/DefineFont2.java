/*
 * Stand-in for a third-party SWF reader, which has no Maven coordinates. Only the parts the SWF
 * viewer calls: the tag list of a movie and the font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.swf.reader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A DefineFont2 or DefineFont3 tag: font ID, flags, name, glyph offsets, code table, and with
 * the layout flag the metrics and the kerning table.
 */
public class DefineFont2 extends SWFTag {

    private final int fontId;
    private final int flags;
    private final String name;
    private final int glyphCount;
    private final char[] chars;
    private final int[][] kerning;

    DefineFont2(int code, byte[] body) {
        super(code);
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        fontId = in.getShort() & 0xFFFF;
        flags = in.get() & 0xFF;
        // language code
        in.get();
        byte[] nameBytes = new byte[in.get() & 0xFF];
        in.get(nameBytes);
        int nameLength = nameBytes.length;
        while (nameLength > 0 && nameBytes[nameLength - 1] == 0) {
            nameLength--;
        }
        name = new String(nameBytes, 0, nameLength, StandardCharsets.UTF_8);
        glyphCount = in.getShort() & 0xFFFF;
        boolean wideOffsets = (flags & 0x08) != 0;
        boolean wideCodes = (flags & 0x04) != 0;
        int offsetTable = in.position();
        in.position(offsetTable + glyphCount * (wideOffsets ? 4 : 2));
        int codeTableOffset = wideOffsets ? in.getInt() : in.getShort() & 0xFFFF;
        in.position(offsetTable + codeTableOffset);
        chars = new char[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            chars[i] = (char) (wideCodes ? in.getShort() & 0xFFFF : in.get() & 0xFF);
        }
        if ((flags & 0x80) != 0) {
            // ascent, descent, leading, then one advance per glyph
            in.position(in.position() + 6 + glyphCount * 2);
            for (int i = 0; i < glyphCount; i++) {
                skipRect(in);
            }
            kerning = new int[in.getShort() & 0xFFFF][];
            for (int i = 0; i < kerning.length; i++) {
                int first = wideCodes ? in.getShort() & 0xFFFF : in.get() & 0xFF;
                int second = wideCodes ? in.getShort() & 0xFFFF : in.get() & 0xFF;
                kerning[i] = new int[] { first, second, in.getShort() };
            }
        } else {
            kerning = null;
        }
    }

    private static void skipRect(ByteBuffer in) {
        int nbits = (in.get(in.position()) & 0xFF) >>> 3;
        in.position(in.position() + (5 + 4 * nbits + 7) / 8);
    }

    /**
     * The tag and the font ID, e.g. "DefineFont2 (ID 1)".
     */
    public String getTagTitle() {
        return (code == 75 ? "DefineFont3" : "DefineFont2") + " (ID " + fontId + ")";
    }

    public String getFontName() {
        return name;
    }

    /**
     * "Bold Italic", "Bold", "Italic" or "Plain".
     */
    public String getStyleName() {
        boolean bold = (flags & 0x01) != 0;
        boolean italic = (flags & 0x02) != 0;
        return bold && italic ? "Bold Italic" : bold ? "Bold" : italic ? "Italic" : "Plain";
    }

    /**
     * The other flags that are set, e.g. "HasLayout, WideCodes"; "None" when none is.
     */
    public String getFlagNames() {
        String[] names = { "HasLayout", "ShiftJIS", "SmallText", "ANSI", "WideOffsets", "WideCodes" };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if ((flags & (0x80 >> i)) != 0) {
                sb.append(sb.length() == 0 ? "" : ", ").append(names[i]);
            }
        }
        return sb.length() == 0 ? "None" : sb.toString();
    }

    public int getGlyphCount() {
        return glyphCount;
    }

    /**
     * The characters of the glyphs, from the code table.
     */
    public char[] getChars() {
        return chars;
    }

    /**
     * The kerning records (first code, second code, adjustment); null without the layout flag.
     */
    public int[][] getKerning() {
        return kerning;
    }
}
