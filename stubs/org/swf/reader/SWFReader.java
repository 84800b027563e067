/*
 * Stand-in for a third-party SWF reader, which has no Maven coordinates. Only the parts the SWF
 * viewer calls: the tag list of a movie and the font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.swf.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a SWF file: the header, then the tags up to the End tag. A truncated file gives
 * EOFException.
 */
public class SWFReader {

    private final Movie movie = new Movie();

    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] signature = new byte[8];
        in.readFully(signature);
        if (signature[0] == 'C') {
            in = new DataInputStream(new InflaterInputStream(stream));
        } else if (signature[0] != 'F') {
            throw new IOException("Not a SWF file");
        }
        // The stage RECT is 5 + 4 * n bits, rounded up to whole bytes; then frame rate and count.
        int nbits = in.readUnsignedByte() >>> 3;
        in.readFully(new byte[(5 + 4 * nbits + 7) / 8 - 1 + 4]);
        while (true) {
            int codeAndLength = Short.reverseBytes(in.readShort()) & 0xFFFF;
            int code = codeAndLength >>> 6;
            int length = codeAndLength & 0x3F;
            int headerSize = 2;
            if (length == 0x3F) {
                length = Integer.reverseBytes(in.readInt());
                headerSize = 6;
            }
            byte[] body = new byte[length];
            in.readFully(body);
            if (code == 0) {
                return;
            }
            SWFTag tag;
            if (code == 10) {
                tag = new DefineFont(body);
            } else if (code == 48 || code == 75) {
                tag = new DefineFont2(code, body);
            } else {
                tag = new SWFTag(code);
            }
            tag.size = headerSize + length;
            movie.tags.add(tag);
        }
    }

    public Movie getMovie() {
        return movie;
    }
}
