package com.xk72.lib;

import com.xk72.io.BigEndianReader;

import java.io.IOException;

/**
 * The FLV file header: the "FLV" signature, the version, the audio and video flags and the header
 * size. The PreviousTagSize0 that follows it is left to the caller.
 */
public class FLVHeader {

    private int version;
    private boolean audio;
    private boolean video;

    /**
     * True when the bytes start with the "FLV" signature.
     */
    public static boolean hasSignature(byte[] b) {
        // The array must hold at least 3 bytes.
        return b[0] == 'F' && b[1] == 'L' && b[2] == 'V';
    }

    public void read(BigEndianReader source) throws IOException {
        byte[] signature = source.readBytes(3);
        if (!hasSignature(signature)) {
            throw new IOException("Not an FLV stream");
        }
        // The version is kept as read; no value is rejected.
        version = source.readUI8();
        // TypeFlags: bit 2 is audio, bit 0 is video; the other bits are reserved.
        int flags = source.readUI8();
        audio = (flags & 0x04) != 0;
        video = (flags & 0x01) != 0;
        // DataOffset, the header size (9 for version 1).
        source.readUI32();
    }

    /**
     * The version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * True when the file has audio tags.
     */
    public boolean hasAudio() {
        return audio;
    }

    /**
     * True when the file has video tags.
     */
    public boolean hasVideo() {
        return video;
    }
}
