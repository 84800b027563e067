package com.xk72.charles.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of a WebSocket as it passed the proxy: its payload unmasked, its fragments joined and
 * inflated where the connection compressed it.
 */
public class WebSocketMessage implements Serializable {

    /**
     * Fixed, so saved messages stay readable while the serialized fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public static final int TEXT = 1;

    private final boolean sent;
    private final Date time;
    private final int opcode;
    private final byte[] payload;

    /**
     * @param sent true for a message from the client to the remote
     */
    public WebSocketMessage(boolean sent, Date time, int opcode, byte[] payload) {
        this.sent = sent;
        this.time = time;
        this.opcode = opcode;
        this.payload = payload;
    }

    public boolean isSent() { return sent; }
    public Date getTime() { return time; }
    public int getOpcode() { return opcode; }
    /**
     * Returns the stored array itself, so changes by the caller change this message.
     */
    public byte[] getPayload() { return payload; }

    /**
     * The type of the message as a person reads it, such as "Text".
     */
    public String getType() {
        // Values other than these five are shown by number; for example, 3 gives "Opcode 3".
        switch (opcode) {
            case TEXT: return "Text";
            case 2: return "Binary";
            case 8: return "Close";
            case 9: return "Ping";
            case 10: return "Pong";
            default: return "Opcode " + opcode;
        }
    }
}
