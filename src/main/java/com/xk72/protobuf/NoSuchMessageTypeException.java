package com.xk72.protobuf;

/**
 * No descriptor of the message type asked for is known.
 */
public class NoSuchMessageTypeException extends Exception {

    private final String messageType;

    public NoSuchMessageTypeException(String messageType) {
        super("No such message type: " + messageType);
        // The name is kept as asked for, including any leading dot, apart from the message text.
        this.messageType = messageType;
    }

    public String getMessageType() {
        return messageType;
    }
}
