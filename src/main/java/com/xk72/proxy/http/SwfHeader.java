package com.xk72.proxy.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * The header of a SWF (Flash) file: signature ("FWS", or "CWS" when the rest is zlib
 * compressed), version, uncompressed length, stage size in twips, frame rate and frame count.
 */
public class SwfHeader {

    private int version;
    private boolean compressed;
    private long length;
    private Rect size;
    private float frameRate;
    private int frameCount;

    /**
     * True when the stream starts with a SWF signature.
     */
    public static boolean hasSignature(InputStream in) throws IOException {
        byte[] signature = new byte[3];
        // This reads exactly three bytes of the stream, and throws EOFException if fewer remain.
        new DataInputStream(in).readFully(signature);
        return (signature[0] == 'F' || signature[0] == 'C') && signature[1] == 'W' && signature[2] == 'S';
    }

    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] signature = new byte[3];
        in.readFully(signature);
        // The bytes already read are checked again, so the stream isn't read twice.
        if (!hasSignature(new java.io.ByteArrayInputStream(signature))) {
            throw new IOException("Not a SWF file");
        }
        compressed = signature[0] == 'C';
        version = in.readUnsignedByte();
        // The length is a little-endian 32-bit unsigned value. For example, bytes 10 00 00 00 give
        // 16.
        length = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
        // Only the 8-byte header is plain. From the RECT onward the data is inflated, and it is
        // read straight from the source stream.
        if (compressed) {
            in = new DataInputStream(new InflaterInputStream(stream));
        }
        // RECT: a 5-bit field size, then Xmin, Xmax, Ymin and Ymax as signed bit fields.
        int bits = in.readUnsignedByte();
        // The top 5 bits give the field size. The low 3 bits are already the first bits of Xmin.
        int nbits = bits >>> 3;
        long buffer = bits & 0x07;
        int available = 3;
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            // Bytes are appended until nbits bits are held. With nbits at most 31, fewer than 39
            // bits are ever buffered, which fits a long.
            while (available < nbits) {
                buffer = (buffer << 8) | in.readUnsignedByte();
                available += 8;
            }
            // This takes the next nbits bits from the top of what is buffered.
            int value = (int) ((buffer >>> (available - nbits)) & ((1L << nbits) - 1));
            available -= nbits;
            // This sign-extends the field; for example, with nbits 5, the value 0b11111 becomes
            // -1. A size of 0 is handled apart, because Java treats a shift by 32 as a shift by 0.
            values[i] = nbits == 0 ? 0 : (value << (32 - nbits)) >> (32 - nbits);
        }
        // The width is Xmax minus Xmin, and the height is Ymax minus Ymin. Bits left over in the
        // last byte are padding.
        size = new Rect(values[1] - values[0], values[3] - values[2]);
        // The frame rate is an 8.8 fixed-point number, little-endian.
        frameRate = Short.reverseBytes(in.readShort()) / 256f;
        // The frame count is an unsigned 16-bit value, 0 to 65535.
        frameCount = Short.reverseBytes(in.readShort()) & 0xFFFF;
    }

    public int getVersion() {
        return version;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * The length of the whole file once uncompressed.
     */
    public long getLength() {
        return length;
    }

    /**
     * The stage size in twips (1/20 pixel).
     */
    public Rect getSize() {
        return size;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public static class Rect {

        private final int width;
        private final int height;

        Rect(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
