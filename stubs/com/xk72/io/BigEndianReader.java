/*
 * Stand-in for a third-party big-endian stream reader, which no registry serves. Only the reads
 * the FLV reader needs: unsigned 8, 24 and 32-bit values and raw bytes. The end of the stream
 * gives EOFException.
 */
package com.xk72.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BigEndianReader {

    private final DataInputStream in;

    public BigEndianReader(InputStream in) {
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
    public long readUI32() throws IOException {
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
