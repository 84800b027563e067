/*
 * Stand-in for a relocated third-party SWF reader (the obfuscated package org.QShW.OdZz, which
 * has no Maven coordinates). Only the parts the SWF viewer calls: the tag list of a movie and the
 * font tags (DefineFont, DefineFont2, DefineFont3).
 */
package org.QShW.OdZz;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a SWF file: the header, then the tags up to the End tag. A truncated file gives
 * EOFException.
 */
public class tQIC {

    private final Movie movie = new Movie();

    public void wHZk(InputStream stream) throws IOException {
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
            cTQd tag;
            if (code == 10) {
                tag = new tgTV(body);
            } else if (code == 48 || code == 75) {
                tag = new XOsm(code, body);
            } else {
                tag = new cTQd(code);
            }
            tag.size = headerSize + length;
            movie.tags.add(tag);
        }
    }

    public Movie wHZk() {
        return movie;
    }
}
