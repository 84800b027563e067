/*
 * Stand-in for a relocated third-party big-endian stream reader (the obfuscated package
 * org.QShW.DnjX.DnjX, which has no Maven coordinates). Only the reads the FLV reader needs:
 * unsigned 8, 24 and 32-bit values and raw bytes. The end of the stream gives EOFException.
 */
package org.QShW.DnjX.DnjX;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class tfwl {

    private final DataInputStream in;

    public tfwl(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public int readUI8() throws IOException {
        return in.readUnsignedByte();
    }

    public int readUI24() throws IOException {
        return (in.readUnsignedShort() << 8) | in.readUnsignedByte();
    }

    /**
     * Reads a UI32.
     */
    public long zINA() throws IOException {
        return in.readInt() & 0xFFFFFFFFL;
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    public void close() throws IOException {
        in.close();
    }
}
