package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * No message type is given.
 */
public class MessageTypeMissingException extends Exception {

    public MessageTypeMissingException() {
        // A fixed message; this exception carries no cause.
        super("No message type specified");
    }
}
