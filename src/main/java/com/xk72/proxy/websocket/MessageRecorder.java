package com.xk72.proxy.websocket;

import com.xk72.charles.model.WebSocketMessage;
import com.xk72.proxy.ProxyEvent;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the frames of one direction of a WebSocket as its bytes are relayed, and records each
 * message on the event: unmasked, its fragments joined, and inflated where permessage-deflate was
 * agreed. A frame that is not yet whole waits for the rest of its bytes.
 */
class MessageRecorder {

    private final ProxyEvent event;
    private final boolean sent;
    private final Inflater inflater;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /**
     * This holds the bytes of a frame that is not yet whole; they are put before the next chunk.
     */
    private byte[] pending = new byte[0];
    /**
     * The opcode and the compressed flag come from a message's first frame; continuation frames
     * (opcode 0) keep them.
     */
    private int opcode;
    private boolean compressed;

    MessageRecorder(ProxyEvent event, boolean sent, com.xk72.charles.ssl.WebSocketExtension[] extensions) {
        this.event = event;
        this.sent = sent;
        // A raw inflater (no zlib header), one for the direction, so the window carries over from
        // message to message.
        this.inflater = Arrays.stream(extensions).anyMatch(e -> e.getName().equals("permessage-deflate")) ? new Inflater(true) : null;
    }

    void read(byte[] buffer, int length) {
        byte[] b = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(buffer, 0, b, pending.length, length);
        int pos = 0;
        while (b.length - pos >= 2) {
            // A length of 126 adds 2 length bytes and 127 adds 8; a mask adds 4. For example, a
            // second byte of 0xFE means masked with length 126, a header of 8.
            long size = b[pos + 1] & 0x7f;
            int extra = size == 126 ? 2 : size == 127 ? 8 : 0;
            int header = 2 + extra + ((b[pos + 1] & 0x80) != 0 ? 4 : 0);
            if (b.length - pos < header) {
                break;
            }
            for (int i = 0; i < extra; i++) {
                // The extended length is big-endian.
                size = (i == 0 ? 0 : size << 8) | (b[pos + 2 + i] & 0xff);
            }
            if (b.length - pos - header < size) {
                break;
            }
            byte[] payload = Arrays.copyOfRange(b, pos + header, pos + header + (int) size);
            if ((b[pos + 1] & 0x80) != 0) {
                for (int i = 0; i < payload.length; i++) {
                    // The mask key is the 4 bytes just before the payload, and byte i is XORed
                    // with key byte i % 4.
                    payload[i] ^= b[pos + header - 4 + (i & 3)];
                }
            }
            frame(b[pos], payload);
            pos += header + (int) size;
        }
        // Whatever is left after the last whole frame waits for the next chunk.
        pending = Arrays.copyOfRange(b, pos, b.length);
    }

    private void frame(byte first, byte[] payload) {
        int op = first & 0x0f;
        // control frames may come between the fragments of a message
        if (op >= 8) {
            record(op, payload);
            return;
        }
        if (op != 0) {
            opcode = op;
            // RSV1 (0x40) marks the message as compressed, and only its first frame carries it.
            compressed = inflater != null && (first & 0x40) != 0;
            message.reset();
        }
        message.writeBytes(payload);
        // The FIN bit ends the message.
        if ((first & 0x80) != 0) {
            record(opcode, compressed ? inflate() : message.toByteArray());
        }
    }

    /**
     * Inflates the message with the window of the messages before it (RFC 7692), or leaves it as
     * it came if it can't be inflated.
     */
    private byte[] inflate() {
        // The sender strips the 00 00 FF FF tail from each message, and it is put back so the
        // inflater sees the flush block whole.
        message.writeBytes(new byte[] { 0, 0, (byte) 0xff, (byte) 0xff });
        inflater.setInput(message.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.needsInput() && !inflater.finished()) {
                out.write(chunk, 0, inflater.inflate(chunk));
            }
        } catch (DataFormatException e) {
            // A message that won't inflate is recorded as received, with the added tail.
            return message.toByteArray();
        }
        if (inflater.finished()) {
            // The inflater is reset only when the stream ended, so otherwise the window of earlier
            // messages is kept for the next one.
            inflater.reset();
        }
        return out.toByteArray();
    }

    private void record(int op, byte[] payload) {
        event.getWebSocketMessages().add(new WebSocketMessage(sent, new Date(), op, payload));
        event.fireChanged();
    }
}
