/*
 * Holds the payload of a google.protobuf.Any as a fixed pair: the descriptor resolved for it and
 * the message decoded with that descriptor. The constructor sets both, and the getters return them
 * unchanged.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

/**
 * The message inside a google.protobuf.Any, decoded with the type its type_url names.
 */
public class ResolvedAnyType {

    private final Descriptors.Descriptor messageType;
    private final Message message;

    public ResolvedAnyType(Descriptors.Descriptor messageType, Message message) {
        this.messageType = messageType;
        this.message = message;
    }

    public Descriptors.Descriptor getMessageType() {
        return messageType;
    }

    public Message getMessage() {
        return message;
    }
}
