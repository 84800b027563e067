/*
 * Stand-in for a third-party SWF reader, which has no Maven coordinates. Only the parts the SWF
 * viewer calls: the tag list of a movie and the font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.swf.reader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A DefineFont tag: a font ID, then an offset table whose first entry, halved, is the glyph
 * count.
 */
public class DefineFont extends SWFTag {

    private final int glyphCount;

    DefineFont(byte[] body) {
        super(10);
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        in.getShort();
        glyphCount = in.remaining() >= 2 ? (in.getShort() & 0xFFFF) / 2 : 0;
    }

    public int getGlyphCount() {
        return glyphCount;
    }
}
